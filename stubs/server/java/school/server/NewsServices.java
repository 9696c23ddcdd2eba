/*
 * Part of the school server stand-in: the services of the [news] issue.
 */
package school.server;

import org.json.JSONObject;

import school.server.SchoolServer.Reply;

public class NewsServices {

    NewsServices(SchoolServer server) throws Exception {
        final JSONObject news = SchoolServer.data("news");
        server.on("news_type", request -> Reply.json("true", news.getJSONArray("types")));
    }
}
