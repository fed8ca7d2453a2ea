package org.a.a.a.c;

import org.apache.commons.math3.linear.ArrayRealVector;

/** Stand-in for commons-math's ArrayRealVector, handing on to commons-math3. */
public class a_2 extends b {
    public a_2(double[] data) {
        super(new ArrayRealVector(data));
    }
}
