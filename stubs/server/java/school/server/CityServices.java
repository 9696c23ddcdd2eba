/*
 * Part of the school server stand-in: the city services: the safety list, the
 * lodgings, the traffic list, the partner-store tree, and the buses, whose times at each stop come
 * from the route's timetable and the clock.
 */
package school.server;

import java.time.Clock;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;
import school.server.SchoolServer.Request;

public class CityServices {
    /** The clock that the bus times are read against. */
    public Clock clock = Clock.system(ZoneId.of("Asia/Taipei"));
    /** How long (ms) the bus stops' answer takes, as over a slow line. */
    public long busDelay;
    private final JSONArray routes;

    CityServices(SchoolServer server) throws Exception {
        final JSONObject security = SchoolServer.data("city_security");
        final JSONObject traffic = SchoolServer.data("city_traffic");
        final JSONObject lodging = SchoolServer.data("city_lodging");
        final JSONObject store = SchoolServer.data("city_store");
        routes = SchoolServer.data("city_bus").getJSONArray("routes");
        server.on("security_data", request -> Reply.json("true", security.getJSONArray("items")));
        server.on("traffic_data", request -> Reply.json("true", traffic.getJSONArray("items")));
        server.on("lodging", request -> Reply.json("true", lodging.getJSONArray("items")));
        // The whole tree in the "children" of one item, as the app reads it.
        server.on("store", request -> Reply.json("true", new JSONArray().put(store)));
        server.on("active_bus", request -> Reply.json("true", activeBuses()));
        server.on("bus_stop", request -> {
            Thread.sleep(busDelay);
            return busStops(request);
        });
    }

    /** Each route twice: its way out ("go") and its way back ("bk"). */
    private JSONArray activeBuses() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            for (String goBack : new String[] {"go", "bk"}) {
                items.put(new JSONObject().put("name", route.getString("name")).put("nickname", route.getString("nickname"))
                        .put("cityID", route.getString("cityID")).put("goBack", goBack).put("fromTo", route.getString(goBack)));
            }
        }
        return items;
    }

    /**
     * /bus_stop/name/goBack/cityID: the route's stops in the order of that way, each with the time
     * of the next bus there: "0" while a bus is at the stop, the minutes until it comes while it is
     * on its way, the clock time while it has not left yet, or 末班已過 after the last one.
     */
    private Reply busStops(Request request) throws Exception {
        if (request.path.size() != 3) {
            return Reply.status(404, "no route");
        }
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (!route.getString("name").equals(request.path.get(0)) || !route.getString("cityID").equals(request.path.get(2))) {
                continue;
            }
            boolean back = "bk".equals(request.path.get(1));
            JSONArray stops = route.getJSONArray("stops");
            int total = stops.getJSONObject(stops.length() - 1).getInt("minute");
            LocalTime time = LocalTime.now(clock);
            int now = time.getHour() * 60 + time.getMinute();
            JSONArray items = new JSONArray();
            for (int s = 0; s < stops.length(); s++) {
                JSONObject stop = stops.getJSONObject(back ? stops.length() - 1 - s : s);
                int offset = back ? total - stop.getInt("minute") : stop.getInt("minute");
                items.put(new JSONObject().put("id", stop.getString("id")).put("name", stop.getString("name"))
                        .put("latitude", stop.getString("latitude")).put("longitude", stop.getString("longitude"))
                        .put("time", nextBus(route, offset, now)));
            }
            return Reply.json("true", items);
        }
        return Reply.status(404, "no route");
    }

    private static String nextBus(JSONObject route, int offset, int now) throws Exception {
        int last = minutes(route.getString("last"));
        for (int leave = minutes(route.getString("first")); leave <= last; leave += route.getInt("every")) {
            int arrive = leave + offset;
            if (arrive >= now) {
                return leave > now ? String.format("%02d:%02d", arrive / 60, arrive % 60) : String.valueOf(arrive - now);
            }
        }
        return "末班已過";
    }

    private static int minutes(String clockTime) {
        return Integer.parseInt(clockTime.substring(0, 2)) * 60 + Integer.parseInt(clockTime.substring(3));
    }
}
