package com.welvinia.coloredname;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. On enable it writes the default config.yml when absent, creates the
 * manager, and hooks up the commands and the join/quit listener.
 */
public class ColoredName extends JavaPlugin {

    static final Logger logger = Logger.getLogger("Minecraft");
    /**
     * Set by "/coloredname debug". Each save then prints the userdata file's path.
     */
    static boolean debug = false;
    ColoredNameManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        manager = new ColoredNameManager(this, getConfig());
        final ColoredNameCommandExecutor executor = new ColoredNameCommandExecutor(this);
        getCommand("coloredname").setExecutor(executor);
        getCommand("nick").setExecutor(executor);
        Bukkit.getPluginManager().registerEvents(new ColoredNameEventListener(this), this);
    }
}
