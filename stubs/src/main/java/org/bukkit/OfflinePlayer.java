// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
