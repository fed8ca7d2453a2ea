/*
 * Fills in a coordinate's altitude from one of two web elevation services. set tries the Earth
 * Tools height page first and, on any exception, falls back to the MapQuest elevation profile.
 * Both paths build the request from the coordinate's latitude and longitude, parse the reply, and
 * write the height back into the same GeoCoordinate through setAltitude.
 */
package com.norlavik.shared.geo;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.http.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GeoAltitudeUtil {

    /**
     * Shared template of request parameters; each MapQuest call copies it, so the per-request
     * point never lands in this static map.
     */
    private static final Map<String, String> defaultParams = new HashMap<String, String>();
    static {
        defaultParams.put("key", "YOUR_MAPQUEST_API_KEY");
        defaultParams.put("shapeFormat", "raw");
        defaultParams.put("latLngCollection", null);
    }

    public static void setFromMapquest(GeoCoordinate c) throws IOException {
        Map<String, String> params = new HashMap<String, String>(defaultParams);
        // A single "lat,lng" pair, so the profile holds one point.
        params.put("latLngCollection", c.getLatitude() + "," + c.getLongitude());
        String resp = HttpUtil.get("http://open.mapquestapi.com/elevation/v1/profile", params);
        JsonNode json = new ObjectMapper().readTree(resp);
        // findValue returns the first "height" field found anywhere in the reply tree.
        JsonNode heightNode = json.findValue("height");
        if (heightNode == null) {
            throw new IllegalStateException("height was not found in: " + json);
        }
        c.setAltitude(Double.parseDouble(heightNode.asText()));
    }

    public static void setFromEarthtool(GeoCoordinate c) throws IOException {
        String resp = HttpUtil.get("http://www.earthtools.org/height/" + c.getLatitude() + "/" + c.getLongitude());
        int heightPosIndex = resp.indexOf("<meters>");
        if (heightPosIndex == -1) {
            throw new IllegalStateException("<meters> was not found in: " + resp);
        }
        // Moves past the opening tag so the substring starts at the value itself.
        heightPosIndex += "<meters>".length();
        int endPos = resp.indexOf("</meters>", heightPosIndex);
        if (endPos == -1) {
            throw new IllegalStateException("</meters> was not found in: " + resp);
        }
        c.setAltitude(Double.parseDouble(resp.substring(heightPosIndex, endPos).trim()));
    }

    public static void set(GeoCoordinate c) throws IOException {
        try {
            setFromEarthtool(c);
        }catch (Exception e) {
            setFromMapquest(c);
        }
    }

    private GeoAltitudeUtil(){

    }


}
