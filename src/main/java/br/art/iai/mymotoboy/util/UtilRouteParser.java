/*
 * Turns a directions response into drawable paths. parse walks each route's legs and steps and
 * passes each step's encoded points to decodePoly, which appends the decoded points to that
 * route's list. All steps of a route share one list in order, giving one polyline per route.
 */
package br.art.iai.mymotoboy.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a directions JSON (routes → legs → steps → polyline.points) into one list of points per
 * route. Each point is a map with "lat" and "lng" as decimal strings.
 */
public class UtilRouteParser {

    /**
     * The steps of all legs of a route go into one list, in order. A missing key throws
     * JSONException.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");

        // An empty routes array gives an empty list, not an exception.
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");

            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");

                for (int k = 0; k < jSteps.length(); k++) {
                    decodePoly(jSteps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
                }
            }
            routes.add(path);
        }

        return routes;
    }

    /**
     * Encoded polyline: each point is the change in lat and then lng, times 1e5, zig-zag signed,
     * sent in 5-bit groups (lowest first) plus 63, with 0x20 set on every group but the last.
     * "_p~iF~ps|U" gives (38.5, -120.2).
     */
    private void decodePoly(String encoded, List<HashMap<String, String>> path) {
        // lat and lng are running totals in units of 1e-5 degree. They start from zero on each
        // call, since each step's string is encoded from zero.
        int index = 0, lat = 0, lng = 0;

        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign: odd results are negative, so 3 gives ~1 = -2 and 4 gives 2.
                delta[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];

            HashMap<String, String> point = new HashMap<>();
            // Dividing by 1E5 turns units back into degrees: 3850000 gives "38.5".
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }
}
