// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** Base class of a plug-in's main class; the server calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private URL descriptor;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Called by the server once, after loading.
     *
     * @param descriptor where the plug-in's plugin.yml was read; config.yml is looked up beside it
     */
    public final void init(Server server, String name, URL descriptor, File dataFolder, List<String> commandNames) {
        this.server = server;
        this.name = name;
        this.descriptor = descriptor;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        for (String c : commandNames) commands.put(c, new PluginCommand(c, this));
    }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final File getDataFolder() { return dataFolder; }

    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies the plug-in's own config.yml into the data folder when none is there yet. */
    public void saveDefaultConfig() {
        File out = new File(dataFolder, "config.yml");
        if (out.exists()) return;
        try (InputStream in = new URL(descriptor, "config.yml").openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, out.toPath());
        } catch (IOException e) {
            logger.warning("No default config.yml: " + e.getMessage());
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public void reloadConfig() {
        FileConfiguration fresh = new FileConfiguration();
        try {
            fresh.load(new File(dataFolder, "config.yml"));
        } catch (IOException | RuntimeException e) {
            logger.severe("Cannot read config.yml: " + e.getMessage());
        }
        config = fresh;
    }
}
