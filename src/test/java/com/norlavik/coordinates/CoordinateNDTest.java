/*
 * Exercises the bounds checks, copy constructor and equality of CoordinateND, then the containment
 * test of Polygon on a right triangle with integer and fractional points.
 */
package com.norlavik.coordinates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.norlavik.service.Polygon;

import org.junit.Test;

public class CoordinateNDTest {

    @Test
    public void checksDimensionsAndComponents() {
        CoordinateND c = new CoordinateND(3);
        c.setComponent(2, 5.5);
        assertEquals(5.5, c.getComponent(2), 0);
        // Four values for three dimensions are accepted, and only the first three are kept, as the
        // next assertion shows.
        c.setCoordinateData(new double[]{1, 2, 3, 4});
        assertArrayEquals(new double[]{1, 2, 3}, c.getCoordinateData(), 0);
        try {
            c.getComponent(3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            new CoordinateND(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Too few values throw instead, unlike the extra value above.
            c.setCoordinateData(new double[]{1, 2});
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        CoordinateND copy = new CoordinateND(c);
        assertEquals(c, copy);
        // Changing the copy leaves the original as it was, so the two now differ.
        copy.setComponent(0, 9);
        assertNotEquals(c, copy);
        // Same components but a different type, so they are not equal.
        assertNotEquals(new CoordinateND(1, 2), new Vector2D(1, 2));
    }

    @Test
    public void polygonTellsInsideFromOutside() {
        Polygon triangle = new Polygon(new int[]{0, 10, 0}, new int[]{0, 0, 10}, 3);
        assertEquals(true, triangle.contains(2, 2));
        // (8, 8) lies past the hypotenuse, where x + y = 16 exceeds 10.
        assertEquals(false, triangle.contains(8, 8));
        assertEquals(false, triangle.contains(-1, 1));
        assertEquals(true, triangle.contains(4.5, 4.5));
    }
}
