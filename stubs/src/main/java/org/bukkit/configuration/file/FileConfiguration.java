// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML configuration read with dotted paths ("a.b.c"). */
public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    /** Replaces the contents with the YAML document in the file; a missing file leaves it empty. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws IOException {
        root = new LinkedHashMap<>();
        // A missing file just returns here, unlike Bukkit, whose load throws
        // FileNotFoundException.
        if (!file.isFile()) return;
        Object doc = new Yaml().load(Files.readString(file.toPath()));
        if (doc instanceof Map<?, ?> m) root = (Map<String, Object>) m;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(part);
        }
        return node;
    }

    public boolean contains(String path) { return get(path) != null; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public String getString(String path, String def) {
        // A value that is not a String, such as a number, gives def here, whereas Bukkit returns
        // the value's toString().
        return get(path) instanceof String s ? s : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }
}
