// Stand-in for the Bukkit API (see README): the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private File dataFolder;
    private PluginDescriptionFile description;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(File dataFolder, PluginDescriptionFile description, Iterable<String> commandNames) {
        this.dataFolder = dataFolder;
        this.description = description;
        commandNames.forEach(name -> commands.put(name, new PluginCommand(name)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public PluginCommand getCommand(String name) {
        // Exact, case-sensitive lookup, unlike Bukkit, which lowercases the name and also tries
        // the plugin-prefixed form.
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder; a missing or broken file gives an empty config. */
    public void reloadConfig() {
        config = new YamlConfiguration();
        final File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) {
                // Only the data-folder file is loaded, unlike Bukkit, which also sets the jar's
                // config.yml as defaults.
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            }
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        final File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot save " + file, e);
        }
    }
}
