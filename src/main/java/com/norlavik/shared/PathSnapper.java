package com.norlavik.shared;

import java.util.Iterator;
import java.util.List;

import org.a.a.a.c.b;

/**
 * Allows snapping coordinates to a path. The path is made of the segments
 * between consecutive coordinates on the same level. A coordinate lying within
 * the radius specified in the constructor is moved to the closest point on such
 * a segment or to the closest path coordinate on its level.
 *
 */
public class PathSnapper {

    private static final b toVector(final Coordinate p) {
        return new org.a.a.a.c.a_2(new double[]{p.x, p.y});
    }

    static final class Segment {
        Coordinate start;
        Coordinate end;

        public final b getStartVector() {
            return toVector(start);
        }

        public final b getEndVector() {
            return toVector(end);
        }
    }

    //instance members
    final Coordinate[] coordinates;
    private final int radius;

    /**
     * Initializer.
     *
     * @param coordinates the locations to snap to later
     */
    public PathSnapper(List<Coordinate> coordinates) {
        // Defaults to a snapping radius of 5000 coordinate units.
        this(coordinates, 5000);
    }

    /**
     * Initializer.
     *
     * @param coordinates the locations to snap to later
     */
    public PathSnapper(Coordinate... coordinates) {
        this(coordinates, 5000);
    }

    /**
     * Initializer.
     *
     * @param coordinates the locations to snap to later
     * @param radius      the snapping radius
     */
    public PathSnapper(List<Coordinate> coordinates, int radius) {
        this.coordinates = coordinates.toArray(new Coordinate[coordinates.size()]);
        this.radius = radius;
    }

    /**
     * Initializer.
     *
     * @param coordinates the locations to snap to later
     * @param radius      the snapping radius
     */
    public PathSnapper(Coordinate[] coordinates, int radius) {
        // do a defensive copy to be sure the caller does not modify the
        // coordinates afterwards
        this.coordinates = coordinates.clone();
        this.radius = radius;
    }

    /**
     * Snaps the coordinate to the closest point on a path segment or to the
     * closest path coordinate on its level, within the snapping radius.
     * @param coordinate a coordinate to be snapped
     * @return the snapped coordinate, or {@code coordinate} itself if nothing
     *         lies within the radius
     */
    public Coordinate snap(Coordinate coordinate) {

        // Snapping is two-dimensional. The level only selects which segments and coordinates
        // count.
        b cVector = toVector(coordinate);

        int level = coordinate.z;

        //snap to the closest point on a segment of this level
        Coordinate newCoordinate = coordinate;
        // Starting at the radius means only candidates at most that far away can replace the
        // input.
        double bestDistance = radius;

        for (Iterator<Segment> iterator = new PathSnapper$1(this, level); iterator.hasNext(); ) {
            Segment currentSegment = iterator.next();

            b p1Vector = currentSegment.getStartVector();
            b p2Vector = currentSegment.getEndVector();

            b p1p2 = p2Vector.e(p1Vector);

            // project the coordinate onto the segment
            double p1p2Length = p1p2.b();
            b p1p2Unit = p1p2.d(p1p2Length);
            double coeff = cVector.e(p1Vector).c(p1p2Unit);

            // A projection that falls before the start or past the end is skipped. The coordinate
            // can still snap to that segment's endpoints in the loop below.
            if (coeff < 0 || coeff > p1p2Length) {
                // snap target lies outside the bounds of the track segment
                continue;
            }

            b pVector = p1Vector.f(p1p2Unit.c(coeff));
            b distance = pVector.e(cVector);

            // Using <= lets a later candidate at equal distance win.
            if (distance.b() <= bestDistance) {
                newCoordinate = new Coordinate(
                        (int) pVector.a(0), (int) pVector.a(1), coordinate.z);
                bestDistance = distance.b();
            }
        }

        // Runs after the segments, so a path coordinate at the same distance as a segment point
        // takes precedence.
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate waypoint = coordinates[i];
            if (waypoint.z == coordinate.z) {
                b waypointVector = toVector(waypoint);

                b distance = cVector.e(waypointVector);

                if (distance.b() <= bestDistance) {
                    newCoordinate = waypoint;
                    bestDistance = distance.b();
                }
            }
        }

        return newCoordinate;
    }
}
