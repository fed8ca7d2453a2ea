/*
 * Round-trips a building coordinate through GeoCoordinateUtil on a building rotated by 90 degrees
 * whose level-1 floor has its own millimetre origin. The geo point is checked by its flat distance
 * from the building origin, and the way back must land within 2 mm.
 */
package com.norlavik.shared.geo;

import static org.junit.Assert.assertEquals;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

import java.util.HashMap;

import org.junit.Test;

public class GeoCoordinateUtilTest {

    @Test
    public void buildingCoordinatesConvertToGeoAndBack() {
        Floor floor = new Floor();
        floor.setLevel(1);
        floor.setMmLeftOrigin(-2000);
        floor.setMmTopOrigin(3000);
        HashMap<Integer, Floor> floors = new HashMap<>();
        floors.put(1, floor);
        Building building = new Building();
        building.setLatOrigin(48);
        building.setLonOrigin(11);
        building.setRotation(90f);
        building.setFloors(floors);

        // with rotation 90 the map's x runs east and y south, from the origin shifted by the floor
        GeoCoordinate geo = GeoCoordinateUtil.toGeoCoordinate(new Coordinate(12000, 7000, 1), building);
        assertEquals(1, geo.getAltitude(), 0);
        // 12000 plus the floor's left origin of -2000 gives 10000 mm, which is the 10 east of the
        // building origin.
        assertEquals(10.0, GeoCoordinateUtil.distanceFlat(new GeoCoordinate(48, 11), new GeoCoordinate(48, geo.getLongitude())).getX(), 0.01);
        assertEquals(10.0, GeoCoordinateUtil.distanceFlat(new GeoCoordinate(48, 11), new GeoCoordinate(geo.getLatitude(), 11)).getX(), 0.01);
        // Likewise 7000 plus the top origin of 3000 gives 10 to the south, and y reads 180.
        assertEquals(180.0, GeoCoordinateUtil.distanceFlat(new GeoCoordinate(48, 11), new GeoCoordinate(geo.getLatitude(), 11)).getY(), 0.01);

        Coordinate back = GeoCoordinateUtil.toBuildingCoordinate(geo, building);
        assertEquals(1, back.z);
        assertEquals(12000, back.x, 2);
        assertEquals(7000, back.y, 2);
    }
}
