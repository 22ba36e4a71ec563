// Stand-in for the Paper API's MetadataValue.
package org.bukkit.metadata;

public final class MetadataValue {
    private final Object value;

    public MetadataValue(Object value) { this.value = value; }

    /**
     * Unlike Paper, nonzero numbers read false.
     */
    public boolean asBoolean() { return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value)); }
}
