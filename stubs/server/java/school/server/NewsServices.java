/*
 * Part of the school server stand-in: the news services: the news types, the news of a type by
 * page, each news item's page, about the school and the online gallery.
 */
package school.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;

public class NewsServices {

    NewsServices(SchoolServer server) throws Exception {
        final JSONObject news = SchoolServer.data("news");
        server.on("news_type", request -> Reply.json("true", news.getJSONArray("types")));
        // /news/page/size/type: the news of that type, newest first, one page of that size.
        server.on("news", request -> {
            int page = Integer.parseInt(request.path.get(0));
            int size = Integer.parseInt(request.path.get(1));
            List<JSONObject> ofType = new ArrayList<JSONObject>();
            JSONArray all = news.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("type").equals(request.path.get(2))) {
                    ofType.add(all.getJSONObject(i));
                }
            }
            ofType.sort((a, b) -> b.optString("dateTime").compareTo(a.optString("dateTime")));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(ofType.size(), page * size); i++) {
                items.put(ofType.get(i));
            }
            return Reply.json("true", items);
        });
        // /news_page/serialNo: the item's page.
        server.on("news_page", request -> {
            JSONArray all = news.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (item.getString("serialNo").equals(request.path.get(0))) {
                    String page = "<html><body><h3>" + item.getString("title") + "</h3>" + item.getString("content") + "</body></html>";
                    return Reply.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
            }
            return Reply.status(404, "no news item");
        });
        final JSONObject about = SchoolServer.data("about_school");
        server.on("about_school", request -> Reply.json("true", about.getJSONArray("items")));
        final JSONObject gallery = SchoolServer.data("gallery_exhibitions");
        server.on("gallery", request -> Reply.json("true", gallery.getJSONArray("items")));
    }
}
