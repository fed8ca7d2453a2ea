/*
 * Holds an immutable integer point with a level and a mutable score. Equality and the hash use
 * only x, y and z, while COMPARATOR_BY_SCORE orders by score first and then by x, y and z. The
 * hash is computed once, in the constructors.
 */
package com.norlavik.shared;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Comparator;

public final class Coordinate implements Serializable {
    private static final long serialVersionUID = 6016897278218835753L;
    private static final DecimalFormat format = new DecimalFormat("#.##");

    public final int x;
    public final int y;
    /** The level of the coordinate. */
    public final int z;
    /** The score used by {@link #COMPARATOR_BY_SCORE}. */
    public transient volatile double score;

    /**
     * For example, (1, 2, 3) gives ((1 + 31) * 31 + 2) * 31 + 3 = 30817.
     */
    public final int hashcode;

    public static final Comparator<Coordinate> COMPARATOR_BY_SCORE = new Comparator<Coordinate>() {

        @Override
        public final int compare(Coordinate o1, Coordinate o2) {
            int comp = Double.compare(o1.score, o2.score);
            if (comp == 0)
                comp = o1.x - o2.x;
            if (comp == 0)
                comp = o1.y - o2.y;
            if (comp == 0)
                comp = o1.z - o2.z;
            // A tie on score and on all three fields means the coordinates are equal, so this
            // throws only if equals disagrees with the field checks.
            if (comp == 0 && !o1.equals(o2))
                throw new AssertionError("Comparison method violates its general contract!");
            return comp;
        }
    };

    public Coordinate(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;

        this.hashcode = ((x + 31) * 31 + y) * 31 + z;
    }

    /**
     * The score isn't copied, so the copy starts with score 0.
     */
    public Coordinate(Coordinate coord) {
        this.x = coord.x;
        this.y = coord.y;
        this.z = coord.z;
        this.hashcode = coord.hashcode;
    }

    /** Constructor including a score addition */
    public Coordinate(int x, int y, int z, double score) {
        this(x, y, z);
        this.score = score;
    }

    @Override
    public final int hashCode() {
        return this.hashcode;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Coordinate other = (Coordinate) obj;
        if (this.x != other.x)
            return false;
        if (this.y != other.y)
            return false;
        if (this.z != other.z)
            return false;
        return true;
    }

    /**
     * This overload is chosen when the argument's static type is Coordinate; the class check is
     * left out because the class is final.
     */
    public final boolean equals(final Coordinate other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (this.x != other.x)
            return false;
        if (this.y != other.y)
            return false;
        if (this.z != other.z)
            return false;
        return true;
    }

    @Override
    public final String toString() {
        // Score is shown with at most two decimals. DecimalFormat is not thread-safe.
        String formatted;
        synchronized (format) {
            // For example, 1.234 prints as 1.23 and 2.0 prints as 2.
            formatted = format.format(score);
        }
        return "Coordinate [x=" + this.x + ", y=" + this.y + ", z=" + this.z + " ,score=" + formatted + "]";
    }
}
