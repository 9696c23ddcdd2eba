/*
 * Part of the school server stand-in: the services of the [account] issue.
 */
package school.server;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;

public class AccountServices {

    AccountServices(SchoolServer server) throws Exception {
        // The MyPU menu: its rows in the "children" of one item, with the NFC rows when isNfc is "true".
        server.on("mypu", request -> {
            JSONObject menu = SchoolServer.data("mypu");
            JSONArray rows = menu.getJSONArray("rows");
            if ("true".equals(request.param("isNfc"))) {
                rows.put(menu.getJSONObject("nfc"));
            }
            return Reply.json("true", new JSONArray().put(new JSONObject().put("children", rows.toString())));
        });
    }
}
