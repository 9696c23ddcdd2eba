/*
 * Logs into the campus wireless network in the background. The password is RSA-encrypted by
 * EncodeTool and posted with the user id to the Wi-Fi login URL through ServerResource.
 */
package tw.edu.pu.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import tw.edu.pu.act.R;
import tw.edu.pu.resource.ServerResource;

/**
 * 以使用者帳號密碼登入校園無線網路(背景執行)
 */
public class OpenWifi extends AsyncTask<Integer, Integer, String> {
	private static final String TAG = OpenWifi.class.getSimpleName();
	private String userId;
	private String password;
	private Context context;

	public OpenWifi(String userId, String password, Context context) {
		this.userId = userId;
		this.password = password;
		// The application context is kept, so the task does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(Integer... values) {
		// Stays "" when encryption or the request fails, so the task's result is never null.
		String result = "";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("user", userId);
			params.put("password", EncodeTool.encrypt(password, context));
			result = ServerResource.getInstance(context)
					.getWebServiceDataUsingPost(context.getResources().getString(R.string.URL_WIFI_LOGIN), params);
		} catch (Exception e) {
			Log.d(TAG, "OpenWifi error is " + e.toString());
		}
		Log.d(TAG, "OpenWifi result is " + result);
		return result;
	}
}
