package com.norlavik.shared;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * Allows snapping coordinates to a path. The path is made of the segments
 * between consecutive coordinates on the same level. A coordinate lying within
 * the radius specified in the constructor is moved to the closest point on such
 * a segment or to the closest path coordinate on its level.
 *
 */
public class PathSnapper {

    private static final RealVector toVector(final Coordinate p) {
        return new ArrayRealVector(new double[]{p.x, p.y});
    }

    static final class Segment {
        Coordinate start;
        Coordinate end;

        public final RealVector getStartVector() {
            return toVector(start);
        }

        public final RealVector getEndVector() {
            return toVector(end);
        }
    }

    /**
     * Yields a segment for each pair of adjacent coordinates that both lie on the requested level.
     */
    static final class SegmentIterator implements Iterator<Segment> {
        private Segment nextSegment;
        private int index;
        private int level;
        private PathSnapper snapper;

        SegmentIterator(PathSnapper snapper, int level) {
            this.snapper = snapper;
            this.level = level;

        }

        public final Segment next() {
            if (!hasNext()) throw new NoSuchElementException();
            Segment o = this.nextSegment;
            this.nextSegment = null;
            return o;
        }

        public final boolean hasNext() {
            // Calling hasNext repeatedly doesn't skip segments. The pending one is kept until next
            // clears it.
            if (this.nextSegment != null) return true;

            while (this.index < this.snapper.coordinates.length) {
                // A coordinate on another level breaks the path, so no segment spans it. With levels
                // 0,0,1,0,0 and level 0, the segments are indices 0-1 and 3-4.
                if (this.snapper.coordinates[this.index++].z != this.level) continue;
                if (this.index >= this.snapper.coordinates.length) break;
                if (this.snapper.coordinates[this.index].z != this.level) continue;

                this.nextSegment = new Segment();
                this.nextSegment.start = this.snapper.coordinates[this.index - 1];
                this.nextSegment.end = this.snapper.coordinates[this.index];
                return true;
            }
            return false;
        }

        public final void remove() {
            throw new UnsupportedOperationException();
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
        RealVector cVector = toVector(coordinate);

        int level = coordinate.z;

        //snap to the closest point on a segment of this level
        Coordinate newCoordinate = coordinate;
        // Starting at the radius means only candidates at most that far away can replace the
        // input.
        double bestDistance = radius;

        for (Iterator<Segment> iterator = new SegmentIterator(this, level); iterator.hasNext(); ) {
            Segment currentSegment = iterator.next();

            RealVector p1Vector = currentSegment.getStartVector();
            RealVector p2Vector = currentSegment.getEndVector();

            RealVector p1p2 = p2Vector.subtract(p1Vector);

            // project the coordinate onto the segment
            double p1p2Length = p1p2.getNorm();
            RealVector p1p2Unit = p1p2.mapDivide(p1p2Length);
            double coeff = cVector.subtract(p1Vector).dotProduct(p1p2Unit);

            // A projection that falls before the start or past the end is skipped. The coordinate
            // can still snap to that segment's endpoints in the loop below.
            if (coeff < 0 || coeff > p1p2Length) {
                // snap target lies outside the bounds of the track segment
                continue;
            }

            RealVector pVector = p1Vector.add(p1p2Unit.mapMultiply(coeff));
            RealVector distance = pVector.subtract(cVector);

            // Using <= lets a later candidate at equal distance win.
            if (distance.getNorm() <= bestDistance) {
                newCoordinate = new Coordinate(
                        (int) pVector.getEntry(0), (int) pVector.getEntry(1), coordinate.z);
                bestDistance = distance.getNorm();
            }
        }

        // Runs after the segments, so a path coordinate at the same distance as a segment point
        // takes precedence.
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate waypoint = coordinates[i];
            if (waypoint.z == coordinate.z) {
                RealVector waypointVector = toVector(waypoint);

                RealVector distance = cVector.subtract(waypointVector);

                if (distance.getNorm() <= bestDistance) {
                    newCoordinate = waypoint;
                    bestDistance = distance.getNorm();
                }
            }
        }

        return newCoordinate;
    }
}
