package tw.edu.pu.tool;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.resource.ServerResource;

/**
 * Sends params to url, with each of pathParams as a path segment, by "post" or "get", in the
 * background, through the ServerResource that the calling screen has made. A failure is only
 * logged.
 */
public class UploadDataUseRest extends AsyncTask<Integer, Integer, String> {
	private static final String TAG = UploadDataUseRest.class.getSimpleName();
	private String method;
	private String url;
	private HashMap<String, String> params;
	private ArrayList<String> pathParams;

	public UploadDataUseRest(String method, String url, HashMap<String, String> params, ArrayList<String> pathParams) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.pathParams = pathParams;
	}

	@Override
	protected String doInBackground(Integer... values) {
		try {
			HashMap<String, String> sent = new HashMap<String, String>(params);
			sent.put("method", method);
			ServerResource.getInstance(null).readServerData(url, sent, pathParams);
			return sent.get("result");
		} catch (Exception e) {
			Log.d(TAG, "upload error is " + e.toString());
			return null;
		}
	}
}
