// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    FileConfiguration getConfig();
    void reloadConfig();
    void onEnable();
    void onDisable();
}
