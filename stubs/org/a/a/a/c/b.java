package org.a.a.a.c;

import org.apache.commons.math3.linear.RealVector;

/** Stand-in for commons-math's RealVector, handing on to commons-math3. */
public class b {
    final RealVector vector;

    b(RealVector vector) {
        this.vector = vector;
    }

    /** getEntry */
    public double a(int index) {
        return vector.getEntry(index);
    }

    /** getNorm */
    public double b() {
        return vector.getNorm();
    }

    /** dotProduct */
    public double c(b other) {
        return vector.dotProduct(other.vector);
    }

    /** mapMultiply */
    public b c(double factor) {
        return new b(vector.mapMultiply(factor));
    }

    /** mapDivide */
    public b d(double divisor) {
        return new b(vector.mapDivide(divisor));
    }

    /** subtract */
    public b e(b other) {
        return new b(vector.subtract(other.vector));
    }

    /** add */
    public b f(b other) {
        return new b(vector.add(other.vector));
    }
}
