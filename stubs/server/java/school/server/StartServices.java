/*
 * Part of the school server stand-in: the start services: the app's newest version, device
 * registration, the login token check, the role, and the error log.
 */
package school.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;
import school.server.SchoolServer.Request;

public class StartServices {
    /** The newest version of the app. */
    public String version;
    /** The registered devices by push token. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    /** The error logs that the app has posted. */
    public final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();

    StartServices(final SchoolServer server) throws Exception {
        version = SchoolServer.data("start").getString("version");
        server.on("version", request -> Reply.json("true", version));
        server.on("updatemachine", this::updateMachine);
        server.on("outh_checktoken", request -> Reply.json(String.valueOf(server.account(request) != null), new JSONArray()));
        server.on("verify_role", request -> {
            JSONObject account = server.account(request);
            if (account == null) {
                return Reply.json("false", new JSONObject());
            }
            JSONObject role = new JSONObject();
            role.put("result", account.getString("role"));
            role.put("nfcAuth", account.getBoolean("nfcAuth"));
            return Reply.json("true", role);
        });
        server.on("log", request -> {
            synchronized (logs) {
                logs.add(request.params);
            }
            return Reply.json("true", new JSONArray());
        });
    }

    /**
     * The REST form /updatemachine/token/os/release/serial/model registers a device; the form
     * post (t, os, osVersion, deviceID, device, account, isDebug) registers it too and puts it on
     * the test-device list when isDebug is "1", or takes it off when it is empty.
     */
    private synchronized Reply updateMachine(Request request) throws Exception {
        JSONObject device = new JSONObject();
        if (request.path.size() == 5) {
            String[] keys = {"t", "os", "osVersion", "deviceID", "device"};
            for (int i = 0; i < keys.length; i++) {
                device.put(keys[i], request.path.get(i));
            }
        } else if (!request.param("t").isEmpty()) {
            for (String key : new String[] {"t", "os", "osVersion", "deviceID", "device", "account"}) {
                device.put(key, request.param(key));
            }
            device.put("isDebug", "1".equals(request.param("isDebug")));
        } else {
            return Reply.json("false", new JSONArray());
        }
        JSONObject known = devices.get(device.getString("t"));
        if (known != null && !device.has("isDebug")) {
            device.put("isDebug", known.optBoolean("isDebug"));
        }
        devices.put(device.getString("t"), device);
        return Reply.json("true", new JSONArray().put(new JSONObject().put("result", "1")));
    }
}
