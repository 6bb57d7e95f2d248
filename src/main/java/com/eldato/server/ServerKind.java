/*
 * Reports whether the running server's name contains "paper" or "spigot", ignoring case.
 */
package com.eldato.server;

import org.bukkit.Bukkit;

public class ServerKind {
    public static boolean isPaper() {
        return Bukkit.getServer().getName().toLowerCase().contains("paper");
    }

    public static boolean isSpigot() {
        return Bukkit.getServer().getName().toLowerCase().contains("spigot");
    }
}
