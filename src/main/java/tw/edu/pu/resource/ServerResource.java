/*
 * Sends form-encoded GET and POST requests and REST-style path requests to the web services
 * through one shared instance, and turns a JSON reply's "items" array into lists of string maps.
 * Every public call goes through request(), which opens the connection, sets the TLS context from
 * the configured certificate, attaches the app token, writes any body and reads the whole reply as
 * UTF-8. encode() builds the query or body and path() the extra segments. readServerData picks the
 * verb from the params' "method" entry and writes the raw reply back into the caller's map.
 */
package tw.edu.pu.resource;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.act.MyApplication;
import tw.edu.pu.tool.SystemInfoTool;

/**
 * Talks to the school's web services. HTTPS trusts only the certificate that the "cer" int in the
 * "Data" preferences names, and every request carries the login token in the "putoken" header.
 * Each call throws on a network, HTTP or TLS failure.
 */
public class ServerResource {
	private static final String TAG = ServerResource.class.getSimpleName();
	/**
	 * Used as both the connect and the read timeout, in milliseconds: 10 s each.
	 */
	private static final int TIME_OUT = 10 * 1000;
	private static ServerResource instance;
	private Context context;

	private ServerResource(Context context) {
		// Only the application context is kept, so the singleton does not hold on to an activity;
		// request() later casts it to MyApplication to read the token.
		this.context = context.getApplicationContext();
	}

	/**
	 * The one instance, which keeps the latest context that it is given; null keeps the one it has.
	 */
	public static synchronized ServerResource getInstance(Context context) {
		if (instance == null) {
			instance = new ServerResource(context);
		} else if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public String getWebServiceDataUsingGet(String url, Map<String, String> params) throws Exception {
		String query = encode(params);
		// An empty map gives an empty query, so no bare "?" is appended; e.g. {a=1} gives url?a=1.
		return request("GET", query.length() == 0 ? url : url + "?" + query, null);
	}

	public String getWebServiceDataUsingPost(String url, Map<String, String> params) throws Exception {
		// The encoded params become the body, so the URL is sent unchanged.
		return request("POST", url, encode(params));
	}

	/**
	 * Each value becomes one path segment, in the order of the list.
	 */
	public String getWebServiceDataUsingGet4Rest(String url, List<String> pathParams) throws Exception {
		return request("GET", url + path(pathParams), null);
	}

	public ArrayList<HashMap<String, String>> readServerData(String url, Map<String, ? super String> params) throws Exception {
		return readServerData(url, params, new ArrayList<String>());
	}

	/**
	 * Sends with POST when params hold method=post, else with GET, puts the whole reply into
	 * params under "result" and returns the reply's "items" as maps of trimmed strings.
	 */
	public ArrayList<HashMap<String, String>> readServerData(String url, Map<String, ? super String> params,
			List<String> pathParams) throws Exception {
		Map<String, String> sent = new HashMap<String, String>();
		for (Map.Entry<String, ? super String> entry : params.entrySet()) {
			// Values are turned into text with String.valueOf, so a null value is sent as "null".
			// The "method" entry is sent along with the other params.
			sent.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		String fullUrl = url + path(pathParams);
		String reply = "post".equalsIgnoreCase(sent.get("method"))
				? getWebServiceDataUsingPost(fullUrl, sent) : getWebServiceDataUsingGet(fullUrl, sent);
		// The raw reply goes back into the caller's map, which is why params accepts ? super
		// String; UploadDataUseRest reads it from there.
		params.put("result", reply);
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		// Throws if the reply is not a JSON object or has no "items" array; by then params already
		// hold "result".
		JSONArray array = new JSONObject(reply).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			// Null elements are skipped, so the list can be shorter than the array.
			if (array.isNull(i)) {
				continue;
			}
			JSONObject object = array.getJSONObject(i);
			HashMap<String, String> item = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString also turns numbers and booleans into text, and each value is trimmed.
				item.put(key, object.getString(key).trim());
			}
			items.add(item);
		}
		return items;
	}

	public ArrayList<HashMap<String, String>> readEventListData(String url, Map<String, ? super String> params) throws Exception {
		return readServerData(url, params);
	}

	private String request(String method, String url, String body) throws Exception {
		Log.d(TAG, method + " " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// For HTTPS, a TLS context built from the configured certificate replaces the default, and
		// it is rebuilt on each request.
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(SystemInfoTool.prepareSelfSign(context).getSocketFactory());
		}
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		conn.setRequestMethod(method);
		// The token is read from the application object at each call, so a new token applies from
		// the next request.
		conn.setRequestProperty("putoken", ((MyApplication) context).token);
		try {
			if (body != null) {
				// Output is enabled only when there is a body; the GET calls pass null.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any 4xx or 5xx status becomes an IOException, so callers never get an error body
			// back.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
			// across two reads stays whole.
			return bytes.toString("UTF-8");
		} finally {
			// Runs both on success and when any step above throws.
			conn.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return query.toString();
	}

	private static String path(List<String> pathParams) throws Exception {
		StringBuilder path = new StringBuilder();
		for (String value : pathParams) {
			// URLEncoder writes spaces as '+', which is form encoding; in a path a space must be
			// %20, so "a b" becomes "/a%20b".
			path.append('/').append(URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
		}
		return path.toString();
	}
}
