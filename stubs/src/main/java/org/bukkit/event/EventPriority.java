// Stand-in for Bukkit's EventPriority: handlers run from LOWEST to HIGHEST.
package org.bukkit.event;

/**
 * Bukkit also has LOW, HIGH and MONITOR.
 */
public enum EventPriority { LOWEST, NORMAL, HIGHEST }
