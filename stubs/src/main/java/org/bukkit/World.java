/* Stand-in for Bukkit's org.bukkit.World: only a name; one object per world and server. */
package org.bukkit;

/** A world of the server. */
public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    /** The world's name. */
    public String getName() {
        return name;
    }
}
