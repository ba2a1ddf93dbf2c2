/* Stand-in for Bukkit's org.bukkit.Location: a position in a world. */
package org.bukkit;

/** A point in a world. */
public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The world of the point. */
    public World getWorld() {
        return world;
    }

    /** The squared distance to {@code other}, which must be in the same world. */
    public double distanceSquared(Location other) {
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between " + world + " and " + other.world);
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The distance to {@code other}, which must be in the same world. */
    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public String toString() {
        return world + " " + x + " " + y + " " + z;
    }
}
