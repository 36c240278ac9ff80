// Stand-in for the Bukkit API (see README).
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String permission);

    boolean isOp();
}
