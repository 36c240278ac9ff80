/*
 * Handles two commands: /coloredname, which lists help lines, toggles debug logging or reloads the
 * config, and /nick, which gives a player a coloured copy of their own name. For /nick, the
 * sender's rights are checked first and then the target player is resolved. Next, every colour or
 * format code that the target lacks permission for is removed. The result is accepted only if it
 * still spells the real name, and the manager then stores it, applies it and saves it. Reply texts
 * come from the config through the manager's getMessage.
 */
package com.welvinia.coloredname;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;

public class ColoredNameCommandExecutor implements CommandExecutor {

    /**
     * Plugin instance, used for its config, its version and its shared manager.
     */
    private ColoredName plugin;

    public ColoredNameCommandExecutor(ColoredName plugin) {
        super();
        this.plugin = plugin;
    }

    private static boolean hasPerm(final Permissible p, final String perm) {
        if (p.hasPermission(perm)) return true;
        return false;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        Player player;
        String arg;
        switch (command.getName().toLowerCase()) {
            case "coloredname": {
                // Runs when there are no arguments, or when the single argument is "help" in any
                // case.
                if (args == null || args.length == 0 || args.length == 1 && args[0].equalsIgnoreCase("help")) {
                    plugin.getConfig().addDefault("HelpMessages", null);
                    ConfigurationSection helpSection = plugin.getConfig().getConfigurationSection("HelpMessages");
                    if (helpSection != null) {
                        // Each child key of HelpMessages holds a msg and an optional permission,
                        // and its line is shown only if that permission is absent or the sender
                        // has it.
                        for (String key : helpSection.getKeys(false)) {
                            final String permission = helpSection.getString(key + ".permission", null);
                            if (permission == null || hasPerm(sender, permission)) {
                                // Turns & codes into colours and fills %version%, so
                                // "&aColoredName %version%" prints the version in green.
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', helpSection.getString(key + ".msg")).replace("%version%", plugin.getDescription().getVersion()));
                            }
                        }
                    } else {
                        // Without a HelpMessages section, only this header line is sent.
                        sender.sendMessage("=== " + ChatColor.YELLOW + "[" + ChatColor.GREEN + "ColoredName Commands List (" + plugin.getDescription().getVersion() + ")" + ChatColor.YELLOW + "] " + ChatColor.RESET + "===");
                    }
                    return true;
                }

                switch (args[0].toLowerCase()) {
                    
                    case "debug": 
                        // Only ops and the console may toggle debug, and Boolean.parseBoolean
                        // makes any word except "true" (in any case) switch it off.
                        if (((sender instanceof Player && sender.isOp())||(sender instanceof ConsoleCommandSender)) && args.length>1 && args[0].equalsIgnoreCase("debug")){
                           ColoredName.debug = Boolean.parseBoolean(args[1]);
                           ColoredName.logger.info("[ColoredName] turned the DEBUG mode " + ColoredName.debug);
                        }
                        break;
                    case "reload": {
                        // Reloads the file first so that loadSettings reads the fresh
                        // DefaultColor.
                        if ((sender instanceof Player && hasPerm(sender, "coloredname.reload")) || (sender instanceof ConsoleCommandSender)) {
                            final ColoredNameManager manager = plugin.manager;
                            manager.plugin.reloadConfig();
                            manager.loadSettings(manager.plugin.getConfig());
                            sender.sendMessage(ChatColor.AQUA + "[ColoredName] Success: config file is reloaded.");
                        }
                    }
                    break;
                    default:
                        break;
                }
                break;
            }
            case "nick": {
                // Players need coloredname.use and the console always passes; any other sender
                // type gets no reply.
                if ((sender instanceof Player && hasPerm(sender, "coloredname.use")) || (sender instanceof ConsoleCommandSender)) {

                    String name = "";

                    if (args.length <= 0) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("HelpMessages.nick.msg", "Message was not found")));
                        break;
                    }

                    if (sender instanceof Player)
                        name = ((Player) sender).getName();

                    // With two or more arguments, the first names an online target and the second
                    // is the nickname, which needs coloredname.use.other.
                    if (args.length > 1) {
                        if (hasPerm(sender, "coloredname.use.other")) {
                            player = Bukkit.getPlayer(arg = args[0]);
                            if (player == null) {
                                sender.sendMessage(plugin.manager.getMessage("PlayerOffline").replace("%player%", arg));
                                break;
                            }
                            // The typed target name becomes %player% in the reply.
                            name = arg;
                            arg = args[1];
                        } else {
                            sender.sendMessage(plugin.manager.getMessage("NoPermission"));
                            break;
                        }
                    } else if (sender instanceof Player) {
                        player = (Player) sender;
                        name = player.getName();
                        arg = args[0];
                    } else {
                        // The console must name a target, because it has no name of its own to
                        // change.
                        sender.sendMessage(plugin.manager.getMessage("InGameCommand"));
                        break;
                    }

                    // Codes are checked against the target's permissions, not the sender's.
                    arg = stripUnpermittedCodes(player, arg);
                    // The trailing &r resets formatting after the name.
                    String displayName = ChatColor.translateAlternateColorCodes('&', arg + "&r");
                    // a nickname may only add colours to the real name; otherwise the default colour is used
                    if (!player.getName().equals(ChatColor.stripColor(displayName))) {
                        // For player Bob, "&aBob" becomes "§aBob§r" and is kept, while "&aBobby"
                        // strips to "Bobby", so Bob gets defaultColor + "Bob" instead.
                        displayName = plugin.manager.defaultColor + ChatColor.stripColor(player.getName());
                    }
                    // setName caches the value, sets the display name if the player is online and
                    // queues a save.
                    plugin.manager.setName(player, displayName);
                    sender.sendMessage(plugin.manager.getMessage("NickSet").replace("%player%", name).replace("%name%", displayName));
                }
                break;
            }
            default:

                break;
        }

        // Always reports success, so Bukkit never prints the command's usage text.
        return true;
    }
    
 /**
  * The 22 code letters, each gated by a permission named coloredname.use.<letter>.
  */
 private String[] colorCodes = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "k", "l", "m", "n", "o", "r"};
    
    /**
     * Removes "&x" and "&X" for every code x the player lacks permission for. Without
     * coloredname.use.l, "&l&aBob" becomes "&aBob".
     * Removal repeats until no such code is left, so "&&ll" loses its "&l" too.
     */
    private String stripUnpermittedCodes(Player p, String s) {
        final String before = s;
        final List<String> toStrip = new ArrayList<>();
        for (String c : colorCodes) {
            if (!p.hasPermission("coloredname.use." + c)) {
                toStrip.add(c);
            }
        }
        for (String c : toStrip) {
            // Both cases are removed because translateAlternateColorCodes accepts either case.
            s = s.replace("&"+c, "");
            s = s.replace("&"+c.toUpperCase(), "");
        }
        // Each pass that changes s makes it shorter, so the recursion ends.
        return s.equals(before) ? s : stripUnpermittedCodes(p, s);
    }
}
