/*
 * Names components 0 and 1 of a two-dimensional coordinate x and y; each getter and setter goes
 * through the parent's component methods at those indices, so a change made through either side
 * shows up in the other.
 */
package com.norlavik.coordinates;

/** A two-dimensional vector: x is component 0, y component 1. */
public class Vector2D extends CoordinateND {
    private static final long serialVersionUID = 1L;

    public Vector2D() {
        super(2);
    }

    public Vector2D(double x, double y) {
        super(2, x, y);
    }

    /** Takes the first two values. */
    public Vector2D(double[] xy) {
        super(2, xy);
    }

    public Vector2D(Vector2D v) {
        super(v);
    }

    public double getX() {
        return getComponent(0);
    }

    public void setX(double x) {
        setComponent(0, x);
    }

    public double getY() {
        return getComponent(1);
    }

    public void setY(double y) {
        setComponent(1, y);
    }
}
