/*
 * Registers the device with a server over HTTP GET and reports progress by broadcasting messages
 * through CommonUtilities. register packs device details into an ordered list of path segments,
 * and httpGet appends them to a URL taken from string resources. It sends the request with a token
 * header from MyApplication through a client whose https scheme uses SSLSocketFactoryEx. A failed
 * attempt is retried with growing, randomized sleeps.
 */
package tw.edu.pu.gcm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import tw.edu.pu.act.MyApplication;
import tw.edu.pu.act.R;
import tw.edu.pu.resource.SSLSocketFactoryEx;
import tw.edu.pu.tool.SystemInfoTool;

/**
 * Helper class used to communicate with the demo server.
 */
public final class ServerUtilities {

	/**
	 * Total tries, so at most four sleeps happen between them.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final String TAG = "ServerUtilities";
	private static final Random random = new Random();


	/**
	 * Used for both the connect timeout and the socket read timeout of each request.
	 */
	private static int timeOutPeriod = 10*1000; // 10 seconds

	/**
	 * Register this account/device pair within the server.
	 */
	public static boolean register(final Context context, final String regId,
			final String user) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String serverUrl = context.getResources().getString(
				R.string.URL_UPDATEMACHINE);
		// The order here is the order of the URL path segments, so a receiver can read them by
		// position: regId, platform, OS release, serial, model.
		List<String> orderList = new ArrayList<String>();
		orderList.add(regId);
		orderList.add("android");
		orderList.add(Build.VERSION.RELEASE + "");
		orderList.add(SystemInfoTool.getSerial() + "");
		orderList.add(Build.MODEL + "");

		// The first wait is 2000 ms plus a random 0–999 ms, so devices do not retry in step. For
		// example, a start of 2500 sleeps 2500, 5000, 10000 and then 20000 ms before attempts 2 to
		// 5.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				CommonUtilities.displayMessage(
						context,
						context.getString(R.string.server_registering, i,
								MAX_ATTEMPTS));
				// Success means httpGet returned without throwing. Its response, including a null
				// returned for a 404, is not inspected.
				ServerUtilities.httpGet(serverUrl, orderList,
						user, context);
				CommonUtilities.displayMessage(context,
						context.getString(R.string.server_registered));
				return true;
			} catch (Exception e) {
				// Here we are simplifying and retrying on any error.
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// No sleep after the last failure; the loop exits and the error message is
				// broadcast.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Activity finished before we complete - exit.
					Log.d(TAG,
							"Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that Thread.sleep cleared, so the caller can
					// still see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		String message = context.getString(R.string.server_register_error,
				MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message);
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId,
			final String user) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		context.getResources().getString(R.string.URL_VERIFY);

		Map<String,String> params = new HashMap<String,String>();
            params.put("regId", regId);
            params.put("u", user);

		try {
			CommonUtilities.displayMessage(context,
					context.getString(R.string.server_unregistered));
		} catch (Exception e) {
			String message = context.getString(
					R.string.server_unregister_error, e.getMessage());
			CommonUtilities.displayMessage(context, message);
		}
	}

	/**
	 * @param url
	 *            目的地址
	 * @param paramList
	 *            連接資料序列
	 * @param user
	 *            使用者帳號
	 * @param context
	 *            Application's context.
	 * @return The string response from the url;
	 * @throws Exception
	 *             if the request fails.
	 */
	public static String httpGet(String url, List<String> paramList,
			String user, Context context) throws Exception {
		// The cast requires the application object to be MyApplication, since its token is sent as
		// a header.
		MyApplication app = (MyApplication) context.getApplicationContext();
		String condition = "", response = null;
		Iterator<String> iterator;

		Log.d(TAG, "httpGet is " + url);

		iterator = paramList.iterator();

		while (iterator.hasNext()) {
			String params = iterator.next();
			params = URLEncoder.encode(params, "UTF-8");
			// URLEncoder turns a space into "+", while a literal "+" becomes %2B, so only spaces
			// are affected. For example, "Galaxy S4" becomes "Galaxy+S4", then "Galaxy%20S4", and
			// the segment is "/Galaxy%20S4".
			params = params.replace("+", "%20");
			condition += "/" + params;
		}
		Log.d(TAG, "paramList size is :" + paramList.size() + " condition is :"
				+ condition);
		String fullUrl = url + condition;
		// An empty user omits the query. A null user is not "", so it appends "?u=null". The user
		// is UTF-8 URL-encoded.
		if (!"".equals(user)) {
			fullUrl += "?u=" + URLEncoder.encode(String.valueOf(user), "UTF-8");
		}

		// Without parameters the bare url is requested
		HttpGet httpGet = new HttpGet(((paramList == null)||(paramList
				.size() == 0))? url : fullUrl);
		httpGet.setHeader("putoken", app.token);
		HttpClient client = getNewHttpClient(context);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeOutPeriod);
		HttpConnectionParams.setSoTimeout(params, timeOutPeriod);
		HttpResponse responses = client.execute(httpGet);
		Log.d("測試Web Service:", responses.getStatusLine().getStatusCode() + "");

		// A 404 leaves response null, while any other status, errors included, returns the body
		// text.
		if (responses.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
			HttpEntity entity = responses.getEntity();
			response = EntityUtils.toString(entity);
		}
		Log.d("回傳結果:", response + "");
		return response;
	}
	


	    /**
	     * Builds a client whose https scheme uses SSLSocketFactoryEx, whose trust comes from
	     * MyX509TrustManager. If any step throws, it falls back to a default client with the
	     * platform's own sockets.
	     */
	    private static HttpClient getNewHttpClient(Context context) {
	        
	    	try {
	    	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    	        // Loading with a null stream creates an empty keystore, which satisfies the
	    	        // base SSLSocketFactory constructor.
	    	        trustStore.load(null, null);
	    	        SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore, context);
	    	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    	        HttpParams params = new BasicHttpParams();
	    	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	    	        SchemeRegistry registry = new SchemeRegistry();
	    	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    	        registry.register(new Scheme("https", sf, 443));
	    	        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
	    	        return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	        	Log.d(TAG, "getNewHttpClient error is " + e.toString());
	            return new DefaultHttpClient();
	        }
	    }
	

}
