/*
 * Keeps the manager's static cache in step with who is online: a join reads the player's stored
 * name data into the cache, and a quit saves the entry and removes it.
 */
package com.welvinia.coloredname;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ColoredNameEventListener implements Listener {

    private ColoredName plugin;

    public ColoredNameEventListener(ColoredName plugin) {
        super();
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent e) {
        final Player player = e.getPlayer();
        final UUID key = player.getUniqueId();
        plugin.manager.loadPlayer(key);
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent e) {
        final Player p = e.getPlayer();
        plugin.manager.saveData(p);
        // Removal comes after saveData, because saveData writes only entries still in the cache.
        ColoredNameManager.playerInfos.remove(p.getUniqueId().toString());
    }
}
