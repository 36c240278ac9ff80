/*
 * Mutable holder for one player's stored name, prefix, suffix and chat colour; each field is null
 * until set.
 */
package com.welvinia.coloredname;

import org.bukkit.ChatColor;

class PlayerInfo {

    String prefix;
    String suffix;
    String name;
    ChatColor chatColor;
}
