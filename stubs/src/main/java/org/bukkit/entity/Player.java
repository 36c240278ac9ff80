// Stand-in for the Bukkit API (see README): a player who joined the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    private final boolean op;
    private final Set<String> permissions;
    private String displayName;

    /** The UUID comes from the name, as on an offline-mode server. */
    public Player(String name, boolean op, Set<String> permissions) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.op = op;
        this.permissions = permissions;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    /** null gives back the plain name. */
    public void setDisplayName(String name) {
        displayName = name;
        System.out.println("[" + getName() + "] display name: " + getDisplayName());
    }
}
