// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML tree read by dotted paths ("discord.enabled"), with an optional tree of defaults. */
public abstract class FileConfiguration {
    Map<String, Object> values = new LinkedHashMap<>();
    private FileConfiguration defaults;
    String header;
    boolean copyDefaults;

    /** The value at the path in this file alone, or def when the path is not set. */
    private Object get(String path, Object def) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(key)) {
                return def;
            }
            node = map.get(key);
        }
        return node;
    }

    private Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path, null);
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, Boolean.TRUE.equals(getDefault(path)));
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            // A key on the path that holds a non-map value throws ClassCastException here, where
            // Bukkit replaces it with a new section.
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        // A null value is kept as a null entry, which isSet reads as unset, whereas Bukkit removes
        // the key.
        node.put(keys[keys.length - 1], value);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** Writes the tree, with the defaults it lacks when copyDefaults is on, under the header's comment lines. */
    public void save(File file) throws IOException {
        if (copyDefaults && defaults != null) {
            copyMissing(defaults.values, values);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String comment = header == null ? "" : "# " + header.replace("\n", "\n# ") + "\n";
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), comment + new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            if (!to.containsKey(key)) {
                to.put(key, value);
            } else if (value instanceof Map && to.get(key) instanceof Map) {
                copyMissing((Map<String, Object>) value, (Map<String, Object>) to.get(key));
            }
        });
    }
}
