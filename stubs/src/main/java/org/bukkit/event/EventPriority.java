// Stand-in for the Paper API's EventPriority.
package org.bukkit.event;

/**
 * Paper also has LOWEST, LOW, HIGH, HIGHEST.
 */
public enum EventPriority { NORMAL, MONITOR }
