/*
 * Part of the school server stand-in: the account services: the login and logout,
 * the campus Wi-Fi login, the MyPU menu and the web pages that the app opens (data/web).
 */
package school.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;
import school.server.SchoolServer.Request;

public class AccountServices {
    private final SchoolServer server;
    /** The accounts logged in to the campus Wi-Fi. */
    public final Set<String> wifiUsers = new LinkedHashSet<String>();
    /** The NFC card numbers swiped on the door page, in order. */
    public final List<String> swipes = new ArrayList<String>();

    AccountServices(SchoolServer server) throws Exception {
        this.server = server;
        // The login: account and password (encrypted with the server's public key); a session's token, role and nfcAuth.
        server.on("verify", request -> {
            JSONObject account = server.accounts.get(request.param("account"));
            if (!checks(account, request.param("password"))) {
                return Reply.json("false", new JSONObject().put("result", false));
            }
            JSONObject login = new JSONObject().put("result", true).put("token", server.login(account.getString("id")));
            login.put("role", account.getString("role")).put("nfcAuth", account.getBoolean("nfcAuth"));
            return Reply.json("true", login);
        });
        // The logout ends the session of the putoken header.
        server.on("outh_logout", request -> {
            boolean ended;
            synchronized (server) {
                ended = server.sessions.remove(request.header("putoken")) != null;
            }
            return Reply.json(String.valueOf(ended), new JSONArray());
        });
        server.on("wifi_login", request -> {
            boolean in = checks(server.accounts.get(request.param("user")), request.param("password"));
            if (in) {
                synchronized (wifiUsers) {
                    wifiUsers.add(request.param("user"));
                }
            }
            return Reply.json(String.valueOf(in), new JSONArray());
        });
        // The MyPU menu: its rows in the "children" of one item, with the NFC rows when isNfc is
        // "true" and the account may use NFC.
        server.on("mypu", request -> {
            JSONObject menu = SchoolServer.data("mypu");
            JSONArray rows = menu.getJSONArray("rows");
            JSONObject account = server.account(request);
            if ("true".equals(request.param("isNfc")) && account != null && account.getBoolean("nfcAuth")) {
                rows.put(menu.getJSONObject("nfc"));
            }
            return Reply.json("true", new JSONArray().put(new JSONObject().put("children", rows.toString())));
        });
        server.on("web", this::web);
    }

    /** Whether the encrypted password (RSA with the server's public key, Base64) is the account's. */
    private boolean checks(JSONObject account, String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, server.key);
            String password = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
            return account != null && account.getString("password").equals(password);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The pages under /web/name: data/web/name.html, and files such as videos by their own name.
     * leave shows the account of id and password (its MD5); nfc_door takes the swipe of cardID.
     */
    private Reply web(Request request) throws Exception {
        String name = request.path.isEmpty() ? "" : request.path.get(0);
        if (name.endsWith(".mp4")) {
            byte[] video = SchoolServer.file("web/" + name);
            return video == null ? Reply.status(404, "no video " + name) : Reply.bytes("video/mp4", video);
        }
        byte[] file = SchoolServer.file("web/" + name + ".html");
        if (file == null) {
            return Reply.status(404, "no page " + name);
        }
        String page = new String(file, StandardCharsets.UTF_8);
        if ("leave".equals(name)) {
            JSONObject account = server.accounts.get(request.param("id"));
            if (account == null || !md5(account.getString("password")).equals(request.param("password"))) {
                return Reply.status(403, "帳號或密碼錯誤");
            }
            page = page.replace("{name}", account.getString("name")).replace("{id}", account.getString("id"));
        } else if ("nfc_door".equals(name)) {
            String card = request.param("cardID");
            int count;
            synchronized (swipes) {
                if (!card.isEmpty()) {
                    swipes.add(card);
                }
                count = swipes.size();
            }
            page = page.replace("{message}", card.isEmpty() ? "請將卡片靠近手機" : "卡號 " + card + " 刷卡成功")
                    .replace("{count}", String.valueOf(count));
        }
        return Reply.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
