// Stand-in for the game server's API (org.bukkit.util): a 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector normalize() {
        double l = length();
        // Zero stays zero here; Bukkit divides anyway, giving NaN.
        if (l > 0) { x /= l; y /= l; z /= l; }
        return this;
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
