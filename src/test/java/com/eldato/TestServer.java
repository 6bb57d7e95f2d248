package com.eldato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the stand-in server in the test's working directory with PulseRuntime and EldaToCore
 * enabled, ticking on demand on the test thread. The plug-in's config.yml is its shipped one with
 * the given dotted keys set; the watchdog is off unless a test turns it on.
 */
public final class TestServer {
    /** Messages logged by the plug-in's logger ("EldaToCore") in this JVM. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final Logger PLUGIN_LOG = Logger.getLogger("EldaToCore");

    static {
        PLUGIN_LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { LOG.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public final StandInServer server;
    public final EldaToCore plugin;

    private TestServer(StandInServer server) {
        this.server = server;
        this.plugin = (EldaToCore) Bukkit.getPluginManager().getPlugin("EldaToCore");
    }

    /** Keys and values alternate: "governor.interval-ticks", 10, ... */
    public static TestServer start(Object... settings) throws IOException {
        File dir = new File(".").getAbsoluteFile();
        Map<String, Object> config;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config = new Yaml().load(in);
        }
        set(config, "governor.watchdog.enabled", false);
        for (int i = 0; i < settings.length; i += 2) set(config, (String) settings[i], settings[i + 1]);
        File data = new File(dir, "plugins/EldaToCore");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), new Yaml().dump(config));
        return new TestServer(StandInServer.start(dir, TestServer.class.getClassLoader(), false));
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
        }
        node.put(parts[parts.length - 1], value);
    }

    public World world() { return Bukkit.getWorld("world"); }

    /** Runs one console line and returns what the console was sent for it. */
    public List<String> console(String line) {
        server.getConsole().clearMessages();
        server.dispatch(line);
        return new ArrayList<>(server.getConsole().messages());
    }

    /** Ticks (with a short pause for the pools) until the condition holds; false after maxTicks. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            server.tick();
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** From now on, keeps each line printed to System.out that contains the marker. */
    public static List<String> captureOutput(String marker) {
        List<String> lines = new CopyOnWriteArrayList<>();
        System.setOut(new PrintStream(System.out, true) {
            @Override public void println(String line) {
                if (line != null && line.contains(marker)) lines.add(line);
                super.println(line);
            }
        });
        return lines;
    }

    public void stop() { server.stop(); }
}
