// Stand-in for the Bukkit API (see README): only the type is used.
package org.bukkit.util;

public class Vector {
}
