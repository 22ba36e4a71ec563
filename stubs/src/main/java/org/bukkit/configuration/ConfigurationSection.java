// Stand-in for the Paper API's ConfigurationSection: a YAML map read by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    /**
     * The deep flag is ignored and only top-level keys are returned; Paper with true also lists
     * nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return map.keySet(); }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof Map ? def : String.valueOf(v); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> m = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            m = (Map<String, Object>) m.compute(parts[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        m.put(parts[parts.length - 1], value);
    }

    private Object get(String path) {
        Object v = map;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map<?, ?> m)) return null;
            v = m.get(part);
        }
        return v;
    }
}
