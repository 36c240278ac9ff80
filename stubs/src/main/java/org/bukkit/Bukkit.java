// Stand-in for the Bukkit API (see README): the server's players and plug-in manager.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    /** Online players by lower-case name. */
    static final Map<String, Player> players = new LinkedHashMap<>();
    static PluginManager pluginManager = new PluginManager();

    private Bukkit() {
    }

    /** The online player of that name in any case, or null. */
    public static Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        final OfflinePlayer offline = new OfflinePlayer(null, uuid);
        return offline.isOnline() ? offline.getPlayer() : offline;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }
}
