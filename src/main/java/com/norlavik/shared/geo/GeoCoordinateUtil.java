/*
 * Converts between local metric offsets and latitude/longitude, and measures distances between
 * geographic points. The vector helpers (rotation, polar/cartesian, distance/bearing) feed the
 * transforms. transformFlat and retransformFlat scale by ellipsoid radii of curvature from
 * getRadiiOfCurvature, while transformSphere, transformCosine and the haversine and cosine
 * distances use the mean sphere radius. toGeoCoordinate and toBuildingCoordinate chain these steps
 * to turn a building point in millimetres into a GeoCoordinate and back: floor origin offsets,
 * then rotation by the building's rotation, then the flat transform.
 */
package com.norlavik.shared.geo;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.coordinates.Vector2D;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

public class GeoCoordinateUtil {
    /**
     * major radius of Earth ellipsoid, m
     */
    public static final double EARTH_MAJOR_RADIUS = 6378137d;

    /**
     * minor radius of Earth ellipsoid, m
     */
    public static final double EARTH_MINOR_RADIUS = 6356752.314245179;

    /**
     * mean radius of Earth sphere, m
     */
    public static final double EARTH_MEAN_RADIUS = 6367444.657122590;

    /**
     * Earth ellipsoid flattening
     */
    public static final double EARTH_FLATTENING = 0.0033528106647474805;

    /**
     * squared eccentricity of Earth ellipsoid
     */
    public static final double EARTH_ECCENTRICITY_SQUARED = 0.0066943799901413165;


    public static final double MILLIMETER_TO_METER = 1d / 1000d;
    public static final double METER_TO_MILLIMETER = 1d / MILLIMETER_TO_METER;

    /**
     * Counterclockwise rotation by theta radians into a new vector, e.g. (1,0) by π/2 gives (0,1)
     * up to rounding.
     */
    public static Vector2D rotate(Vector2D v, double theta) {
        Vector2D r = new Vector2D();
        double s = Math.sin(theta);
        double c = Math.cos(theta);
        r.setX(v.getX() * c - v.getY() * s);
        r.setY(v.getX() * s + v.getY() * c);
        return r;
    }

    /**
     * Result x is the radius and y is the angle in radians from the +x axis, in (-π, π] as given
     * by atan2.
     */
    public static Vector2D toPolarCoordinate(Vector2D c) {
        Vector2D r = new Vector2D();
        r.setX(Math.sqrt(c.getX() * c.getX() + c.getY() * c.getY()));
        r.setY(Math.atan2(c.getY(), c.getX()));
        return r;
    }

    /**
     * Inverse of toPolarCoordinate: expects x as radius and y as angle in radians.
     */
    public static Vector2D toCartesianCoordinate(Vector2D c) {
        Vector2D r = new Vector2D();
        r.setX(c.getX() * Math.cos(c.getY()));
        r.setY(c.getX() * Math.sin(c.getY()));
        return r;
    }


    /**
     * Converts cartesian (east/north) coordinates to distance/bearing coordinates. The bearing angle is compass
     * angle in degrees (origin=[0,1]), distance is in m.
     */
    public static Vector2D toDistanceBearing(Vector2D c) {
        Vector2D a = toPolarCoordinate(c);
        // Turns the counterclockwise-from-east angle into a clockwise-from-north bearing: east (0)
        // gives 90 and north (π/2) gives 0. The range is [-90, 270), so west gives -90 rather than
        // 270.
        a.setY(90 - Math.toDegrees(a.getY()));
        return a;
    }

    public static Vector2D toDeltaEastNorth(Vector2D distanceBearingCoordinate) {
        Vector2D n = new Vector2D(distanceBearingCoordinate);
        // Reverses the bearing mapping back to a math angle in radians; x stays the distance.
        n.setY(Math.toRadians(90 - n.getY()));
        return toCartesianCoordinate(n);
    }

    /**
     * Expects latitude in radians. Result x is the prime-vertical radius N = a/√(1−e²sin²φ) and y
     * the meridian radius M = (1−e²)N/(1−e²sin²φ); at the equator N = 6378137 m and M ≈ 6335439 m.
     */
    public static Vector2D getRadiiOfCurvature(double latitude) {
        double sinLat = Math.sin(latitude);
        double e = 1 - (EARTH_ECCENTRICITY_SQUARED * sinLat * sinLat);
        // radius of curvature in prime vertical
        double vRn = EARTH_MAJOR_RADIUS / Math.sqrt(e);
        double r[] = new double[2];

        // radius of curvature in prime vertical
        r[0] = vRn;
        // radius of curvature in meridian
        r[1] = ((1 - EARTH_ECCENTRICITY_SQUARED) * vRn) / e;
        return new Vector2D(r);
    }

    /**
     * coord is east (x) and north (y) in metres from start. North is divided by the meridian
     * radius and east by the parallel radius N·cos(lat); e.g. 111 m north at the equator adds
     * about 0.001004°.
     */
    public static GeoCoordinate transformFlat(GeoCoordinate start, Vector2D coord) {
        double lat = Math.toRadians(start.getLatitude());
        Vector2D r = getRadiiOfCurvature(lat);
        double toNorth = coord.getY() / r.getY();
        double toEast = coord.getX() / (r.getX() * Math.cos(lat));
        return new GeoCoordinate(start.getLatitude() + Math.toDegrees(toNorth), start.getLongitude()
                + Math.toDegrees(toEast));
    }

    /**
     * Same east/north input as transformFlat, but one mean radius is used for both directions.
     */
    public static GeoCoordinate transformSphere(GeoCoordinate start, Vector2D coord) {
        double lat = Math.toRadians(start.getLatitude());
        double toNorth = coord.getY() / EARTH_MEAN_RADIUS;
        double toEast = coord.getX() / (EARTH_MEAN_RADIUS * Math.cos(lat));
        return new GeoCoordinate(start.getLatitude() + Math.toDegrees(toNorth), start.getLongitude()
                + Math.toDegrees(toEast));
    }

    /**
     * Unlike the flat and sphere variants, coord here is distance/bearing: x in metres and y as a
     * compass bearing in degrees, moved along a great circle.
     */
    public static GeoCoordinate transformCosine(GeoCoordinate start, Vector2D coord) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double brng = Math.toRadians(coord.getY());
        double dR = coord.getX() / EARTH_MEAN_RADIUS;

        double sinDR = Math.sin(dR);
        double cosDR = Math.cos(dR);
        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);

        double lat2 = Math.asin((sinLat1 * cosDR) + (cosLat1 * sinDR * Math.cos(brng)));
        double lon2 = lon1
                + Math.atan2(Math.sin(brng) * sinDR * cosLat1, cosDR - sinLat1 * Math.sin(lat2));
        return new GeoCoordinate(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }


    /**
     * Inverse of transformFlat, returning east/north metres. With the flag false the radii are
     * taken at start's latitude, exactly as transformFlat does; with it true they are taken at the
     * mean of both latitudes.
     */
    public static Vector2D retransformFlat(GeoCoordinate start, GeoCoordinate end, boolean useAverageRadiiOfCurvature) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double lon2 = Math.toRadians(end.getLongitude());
        double deltaLat = lat2 - lat1;
        double deltaLon = lon2 - lon1;
        if (useAverageRadiiOfCurvature) {
            // lat1 is reused for the cosine in the east term, so that term also uses the averaged
            // latitude.
            lat1 = 0.5 * (lat1 + lat2);
        }
        Vector2D r = getRadiiOfCurvature(lat1);

        return new Vector2D(r.getX() * Math.cos(lat1) * deltaLon, r.getY() * deltaLat);
    }

    public static Vector2D distanceFlat(GeoCoordinate start, GeoCoordinate end) {
        return distanceFlat(start, end, true);
    }

    public static Vector2D distanceFlat(GeoCoordinate start, GeoCoordinate end, boolean useAverageRadiiOfCurvature) {
        // Result x is the distance in metres and y the compass bearing in degrees.
        return toDistanceBearing(retransformFlat(start, end, useAverageRadiiOfCurvature));
    }

    public static double distanceHaversine(GeoCoordinate start, GeoCoordinate end) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double lon2 = Math.toRadians(end.getLongitude());

        double sinDeltaLatDiv2 = Math.sin((lat2 - lat1) * 0.5);
        double sinDeltaLonDiv2 = Math.sin((lon2 - lon1) * 0.5);
        double a = sinDeltaLatDiv2 * sinDeltaLatDiv2 + Math.cos(lat1) * Math.cos(lat2) * sinDeltaLonDiv2
                * sinDeltaLonDiv2;
        // atan2 form of the haversine central angle, scaled by the mean radius below.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));

        return c * EARTH_MEAN_RADIUS;
    }

    public static double distanceCosine(GeoCoordinate start, GeoCoordinate end) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double lon2 = Math.toRadians(end.getLongitude());

        double prod = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.cos(lon2 - lon1);
        // Math.min caps rounding just above 1, which would otherwise make acos return NaN for
        // identical points.
        return Math.acos(Math.min(1.0, prod)) * EARTH_MEAN_RADIUS;
    }

    /**
     * c.x/c.y are millimetres and c.z is the floor's level, the key of the building's floors. The
     * resulting altitude is the floor level, not metres.
     */
    public static GeoCoordinate toGeoCoordinate(Coordinate c, Building b) {
        GeoCoordinate origin = new GeoCoordinate(b.getLatOrigin(), b.getLonOrigin(), 0);
        // c.z must be a key of the building's floor map.
        Floor f = b.getFloors().get(c.z);
        double x = (c.x + f.getMmLeftOrigin()) * MILLIMETER_TO_METER;
        // Negated so that a growing c.y moves toward −y in the local frame before rotation.
        double y = -(c.y + f.getMmTopOrigin()) * MILLIMETER_TO_METER;

        Vector2D p = new Vector2D(x, y);
        // Rotates by (90 − rotation) degrees: with rotation 90 the building axes already point
        // east/north, and with rotation 0 building +x is turned to north.
        Vector2D r = rotate(p, Math.toRadians(90 - b.getRotation()));

        GeoCoordinate g = transformFlat(origin, r);
        g.setAltitude(f.getLevel());
        return g;
    }

    public static Coordinate toBuildingCoordinate(GeoCoordinate g, Building b) {
        GeoCoordinate origin = new GeoCoordinate(b.getLatOrigin(), b.getLonOrigin(), 0);
        // The altitude is read back as the floor level, truncated by the int cast.
        Floor f = b.getFloors().get((int) g.getAltitude());

        // false mirrors transformFlat's use of the origin latitude, so the round trip matches.
        Vector2D r = retransformFlat(origin, g, false);
        // The opposite angle of toGeoCoordinate's rotation.
        Vector2D p = rotate(r, Math.toRadians(b.getRotation() - 90));

        // The int casts truncate toward zero to whole millimetres before the floor origin is
        // taken off, undoing toGeoCoordinate's y = -(c.y + mmTopOrigin).
        int x = (int) (p.getX() * METER_TO_MILLIMETER) - f.getMmLeftOrigin();
        int y = -((int) (p.getY() * METER_TO_MILLIMETER) + f.getMmTopOrigin());
        return new Coordinate(x, y, f.getLevel());
    }

    private GeoCoordinateUtil() {
      // to not instantiate
    }
}
