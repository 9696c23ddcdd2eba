/*
 * Part of the school server stand-in: the campus places services: the campus points (POI)
 * of poi.json, types 0 to 6 around the school door, whose pictures are served at /image/<name>.
 */
package school.server;

import org.json.JSONArray;

import school.server.SchoolServer.Reply;

public class PlacesServices {
    /** The campus points, each with sn, type, title, description, image, latitude and longitude. */
    public final JSONArray points;

    PlacesServices(SchoolServer server) throws Exception {
        points = SchoolServer.data("poi").getJSONArray("items");
        server.on("poi", request -> Reply.json("true", points));
    }
}
