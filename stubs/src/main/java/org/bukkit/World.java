// Stand-in for Bukkit's World: the one world of the stand-in server, known by its name.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
