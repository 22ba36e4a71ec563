// Stand-in for the Paper API's FileConfiguration (YamlConfiguration): a YAML file with the plugin jar's
// config.yml as its defaults.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends Configuration {
    private final Configuration defaults;

    private FileConfiguration(Map<String, Object> map, Configuration defaults) {
        super(map);
        this.defaults = defaults;
    }

    public Configuration getDefaults() { return defaults; }

    /** A missing or unreadable file reads as empty, as on the real server. */
    public static FileConfiguration load(Path file, InputStream defaults) {
        String text = "";
        try {
            if (Files.exists(file)) text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e);
        }
        // Malformed YAML makes SnakeYAML throw out of this call; Paper's loadConfiguration logs it
        // and returns an empty configuration.
        return new FileConfiguration(parse(new StringReader(text)),
                defaults == null ? null : new Configuration(parse(new InputStreamReader(defaults, StandardCharsets.UTF_8))));
    }

    /**
     * Parent folders are not created here, unlike Paper's save.
     */
    public void save(Path file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file, new Yaml(o).dump(map), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> parse(Reader in) {
        Map<String, Object> m = new Yaml().load(in);
        return m == null ? new LinkedHashMap<>() : m;
    }
}
