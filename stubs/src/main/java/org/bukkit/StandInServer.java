// Stand-in for a Minecraft server (see README): enables the plug-in that plugin.yml on the classpath
// names, then takes console lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    private static final ConsoleCommandSender console = new ConsoleCommandSender();
    private static JavaPlugin plugin;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start(new File("."));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                handle(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        plugin.onDisable();
        System.exit(0);
    }

    /** Enables the plug-in with its data folder in dir/plugins/, and no one online. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin start(File dir) throws Exception {
        Bukkit.players.clear();
        Bukkit.pluginManager = new PluginManager();
        final Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        final Map<String, ?> commands = (Map<String, ?>) yml.getOrDefault("commands", Map.of());
        plugin.init(new File(dir, "plugins/" + yml.get("name")), new PluginDescriptionFile(yml), commands.keySet());
        plugin.onEnable();
        System.out.println("[Server] enabled " + yml.get("name") + " " + yml.get("version"));
        return plugin;
    }

    /**
     * Runs one console line: "join NAME [op] [PERMISSION ...]", "quit NAME", "NAME: COMMAND [ARGS ...]"
     * for a player's command or "COMMAND [ARGS ...]" for the console's.
     */
    public static void handle(String line) throws ReflectiveOperationException {
        final String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length > 1) {
            final boolean op = words.length > 2 && words[2].equals("op");
            final Player player = new Player(words[1], op, Set.copyOf(Arrays.asList(words).subList(op ? 3 : 2, words.length)));
            Bukkit.players.put(words[1].toLowerCase(Locale.ROOT), player);
            Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
            return;
        }
        if (words[0].equals("quit") && words.length > 1) {
            final Player player = online(words[1]);
            if (player != null) {
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                Bukkit.players.values().remove(player);
            }
            return;
        }
        final int at = words[0].endsWith(":") ? 1 : 0;
        final CommandSender sender = at == 1 ? online(words[0].substring(0, words[0].length() - 1)) : console;
        if (sender != null && words.length > at && !words[at].isEmpty()) {
            final String label = words[at].replaceFirst("^/", "");
            final PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            if (command == null) {
                System.out.println("[Server] unknown command: " + label);
            } else {
                // The executor is called directly: the command's permission from plugin.yml is not
                // checked, and a false return sends no usage text, whereas Bukkit's PluginCommand
                // does both before and after calling the executor.
                command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, at + 1, words.length));
            }
        }
    }

    private static Player online(String name) {
        final Player player = Bukkit.getPlayer(name);
        if (player == null) {
            System.out.println("[Server] no player online called " + name);
        }
        return player;
    }
}
