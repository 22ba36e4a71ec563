// Stand-in for the Paper API's Configuration.
package org.bukkit.configuration;

import java.util.Map;

public class Configuration extends ConfigurationSection {
    public Configuration(Map<String, Object> map) { super(map); }
}
