/*
 * Holds per-player name data in a static map keyed by UUID string and mirrors each entry to
 * userdata/<uuid>.yml through YamlFile. loadPlayer reads a file, caches the result and applies the
 * stored name to an online player. setName takes the cached entry, or for an offline player one
 * read from disk, changes its name, applies it if possible and calls saveData. saveData writes
 * only entries present in the map. The class also keeps the translated DefaultColor and resolves
 * reply texts from the plugin config.
 */
package com.welvinia.coloredname;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

final class ColoredNameManager {

    /**
     * Shared with the event listener; keys are UUID.toString() values.
     */
    static Map<String, PlayerInfo> playerInfos = new HashMap<>();
    ColoredName plugin;
    private File userDataFolder;
    String defaultColor;

    ColoredNameManager(ColoredName plugin, FileConfiguration config) {
        this.plugin = plugin;
        // If the folder cannot be created this is logged, and construction still finishes.
        this.userDataFolder = new File(this.plugin.getDataFolder(),
                "userdata");
        if (!this.userDataFolder.exists())
            if (!this.userDataFolder.mkdir())
                ColoredName.logger.severe(ChatColor.RED
                        + "[ColoredName] Could not create userdata folder!");
        this.loadSettings(config);
    }

    final void loadSettings(final FileConfiguration config) {
        // A missing DefaultColor falls back to "&r", which translates to the reset code.
        this.defaultColor = ChatColor.translateAlternateColorCodes('&', config.getString("DefaultColor", "&r"));
    }

    final String getMessage(final String key) {
        final String defaultMsg = "Message was not found.";
        // Looks up Messages.<key>, so getMessage("NickSet") reads Messages.NickSet, and a missing
        // key yields the fallback text.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("Messages." + key, defaultMsg));
    }

    final void setName(final OfflinePlayer p, final String name) {
        final String key = p.getUniqueId().toString();
        // Online players use the cached entry, while offline ones are read fresh from their file.
        PlayerInfo pinfo = p.isOnline() ? playerInfos.get(key) : readPlayerInfo(p.getUniqueId());
        // If nothing was found, a new empty entry is created and cached.
        if (pinfo == null) {
            pinfo = new PlayerInfo();
            playerInfos.put(key, pinfo);
        }
        pinfo.name = name;
        if (p.isOnline()) {
            applyDisplayName(p.getPlayer(), pinfo);
        }
        saveData(p);
    }

    final void saveData(final OfflinePlayer p) {
        final String playerKey = p.getUniqueId().toString();
        if (playerInfos.containsKey(playerKey)) {
            try {
                final File file = new File(this.userDataFolder, playerKey + ".yml");
                if (ColoredName.debug) System.out.println("userfile = " + file);
                // The YamlFile is never loaded, so the saved file holds only the keys set below.
                final YamlFile yaml = new YamlFile(file);
                final PlayerInfo info = playerInfos.get(playerKey);
                yaml.set("name", info.name);
                yaml.set("prefix", info.prefix);
                yaml.set("suffix", info.suffix);
                // The colour is stored by enum name, for example "GREEN", and read back with
                // ChatColor.valueOf.
                if (info.chatColor != null) {
                    yaml.set("chat_color", info.chatColor.name());
                }
                // saveFile only queues the write on YamlFile's background thread.
                yaml.saveFile();
            } catch (final Exception error) {
                error.printStackTrace();
            }
        }
    }

    private static void applyDisplayName(final Player p, final PlayerInfo pinfo) {
        p.setDisplayName(pinfo.name);
    }

    final void loadPlayer(final UUID uuid) {
        OfflinePlayer offp = Bukkit.getOfflinePlayer(uuid);
        PlayerInfo pinfo;
        // A missing or unreadable file gives null, so nothing is cached or applied.
        if ((pinfo = readPlayerInfo(uuid)) != null) {
            if (offp.isOnline()) {
                applyDisplayName(offp.getPlayer(), pinfo);
            }
            playerInfos.put(uuid.toString(), pinfo);
        }
    }

    private PlayerInfo readPlayerInfo(final UUID uuid) {
        return readPlayerInfo(uuid.toString());
    }

    private PlayerInfo readPlayerInfo(final String id) {
        try {
            final File userfile = new File(userDataFolder, id + ".yml");
            if (!userfile.exists()) return null;
            final YamlFile udata = new YamlFile(userfile);
            udata.load();
            final PlayerInfo pinfo = new PlayerInfo();
            if (udata.isSet("name")) {
                pinfo.name = ChatColor.translateAlternateColorCodes('&', udata.getString("name"));
            }
            if (udata.isSet("prefix")) {
                pinfo.prefix = ChatColor.translateAlternateColorCodes('&', udata.getString("prefix"));
            }
            if (udata.isSet("suffix")) {
                pinfo.suffix = ChatColor.translateAlternateColorCodes('&', udata.getString("suffix"));
            }
            if (udata.isSet("chat_color")) {
                // An unknown enum name makes valueOf throw, and the catch below then drops the
                // whole entry.
                pinfo.chatColor = ChatColor.valueOf(udata.getString("chat_color"));
            }
            return pinfo;
        } catch (final Exception error) {
            error.printStackTrace();
            return null;
        }
    }
}
