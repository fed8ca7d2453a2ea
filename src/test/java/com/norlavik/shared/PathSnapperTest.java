/*
 * Checks PathSnapper on a path of three level-0 corners 10000 apart plus one point on level 1. A
 * point moves to its projection on the nearest segment, or to a path point when no projection
 * falls inside a segment. Far points and points on another level come back as the same instance.
 * Coordinate's score ordering is checked too.
 */
package com.norlavik.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PathSnapperTest {

    private final PathSnapper snapper = new PathSnapper(new Coordinate(0, 0, 0), new Coordinate(10000, 0, 0),
            new Coordinate(10000, 10000, 0), new Coordinate(0, 10000, 1));

    @Test
    public void snapsOntoTheClosestSegment() {
        assertEquals(new Coordinate(5000, 0, 0), snapper.snap(new Coordinate(5000, 1000, 0)));
        assertEquals(new Coordinate(10000, 4000, 0), snapper.snap(new Coordinate(9000, 4000, 0)));
    }

    @Test
    public void snapsToAPathPointWhenNoSegmentProjectionFits() {
        // (10500,-500) projects past the end of the first segment and before the start of the
        // second, so the shared corner (10000,0) is chosen.
        assertEquals(new Coordinate(10000, 0, 0), snapper.snap(new Coordinate(10500, -500, 0)));
    }

    @Test
    public void leavesFarCoordinatesAndOtherLevelsAlone() {
        Coordinate far = new Coordinate(50000, 50000, 0);
        assertSame(far, snapper.snap(far));
        // the level 1 point is no segment with its level 0 neighbour, and lies beyond the radius
        Coordinate upstairs = new Coordinate(6000, 10000, 1);
        assertSame(upstairs, snapper.snap(upstairs));
    }

    @Test
    public void coordinatesOrderByScoreThenPosition() {
        Coordinate best = new Coordinate(9, 9, 0, 0.5);
        Coordinate tieLeft = new Coordinate(1, 5, 0, 2.0);
        Coordinate tieRight = new Coordinate(2, 0, 0, 2.0);
        List<Coordinate> list = new ArrayList<>(Arrays.asList(tieRight, best, tieLeft));
        Collections.sort(list, Coordinate.COMPARATOR_BY_SCORE);
        // Lowest score comes first; the 2.0 tie goes to (1,5) over (2,0), so x decides before y.
        assertEquals(Arrays.asList(best, tieLeft, tieRight), list);
    }
}
