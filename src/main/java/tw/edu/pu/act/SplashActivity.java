/*
 * Shows the full-screen start page with the app version, writes a default pair of raw resource ids
 * under "cerBKS" and "cer" in the "Data" preferences, then sends one GET request in the
 * background. If that request throws for any reason, the pair is overwritten with the alternative
 * ids, so code that reads those keys afterwards gets that pair. When the task ends, after success
 * or failure, MainPageActivity opens after a one-second delay and the splash finishes. onDestroy
 * detaches drawable callbacks and empties the view tree.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class SplashActivity extends Activity {
	private static final String TAG = SplashActivity.class.getSimpleName();
	protected MyApplication globalVariable;
	private ServerResource serverResource;
	private RelativeLayout root;
	private ArrayList<HashMap<String, String>> serverDataList;
	private boolean isPad;
	private SharedPreferences sharedData;
	private String url = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPadValue();
		sharedData = getSharedPreferences("Data", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedData.edit();
		// The default pair is written on every launch before the request, so an alternative pair
		// saved by an earlier failed launch is replaced and the default is tried again.
		editor.putInt("cerBKS", R.raw.pu_bks_2026);
		editor.putInt("cer", R.raw.pu_cer_2026);
		editor.commit();
		url = getResources().getString(R.string.URL_NEWS_TYPE);
		globalVariable = (MyApplication) getApplication();
		serverResource = ServerResource.getInstance(getApplicationContext());
		// Both window settings come before setContentView, which requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_page);
		root = (RelativeLayout) findViewById(R.id.root);
		TextView version = (TextView) findViewById(R.id.appVersion_info);
		version.setText(globalVariable.getVersionName(SplashActivity.this));
		new GetServerData().execute(1000);
	}

	/**
	 * The Handler is built on the main thread because this runs from onPostExecute. finish() keeps
	 * Back from returning to the splash.
	 */
	private void switchActivity() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent().setClass(SplashActivity.this, MainPageActivity.class);
				startActivity(i);
				finish();
			}
		}, 1000);
	}
	
	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			serverDataList = readServerDataList();
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reached after success or failure alike, since readServerDataList catches every
			// exception.
			switchActivity();
		}
	}
	
	/**
	 * Width in dp decides the flag: 550 or more sets isPad, and 549 clears it. Height is only
	 * logged.
	 */
	private void setPadValue() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = ImageTool.px2dip(this, display.getWidth());
		int height = ImageTool.px2dip(this, display.getHeight());
		Log.d(TAG, "device width dpi is " + width + " and height dpi is " + height);
		if(width >= 550) isPad = true;
		else isPad = false;
		Log.d(TAG, "isPad value is " + isPad);
	}
	/**
	 * The response is not kept and the returned list is always empty, so the call's only effect is
	 * which resource pair stays stored.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("os", "android");
			serverResource.getWebServiceDataUsingGet(url, map);
		} catch (SSLHandshakeException e) {
			Log.d(TAG, "SSLHandshakeException:" + e.toString());
			SharedPreferences.Editor editor = sharedData.edit();
			editor.putInt("cerBKS", R.raw.pu_bks_2025);
			editor.putInt("cer", R.raw.pu_cer_2025);
			editor.commit();
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + Log.getStackTraceString(e));
			SharedPreferences.Editor editor = sharedData.edit();
			editor.putInt("cerBKS", R.raw.pu_bks_2025);
			editor.putInt("cer", R.raw.pu_cer_2025);
			editor.commit();
		}
		return data;
	}
	/**
	 * Children are visited before removeAllViews, so the loop's indices stay valid while it
	 * recurses depth-first.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		unbindDrawables(root);
		root.removeAllViews();
		super.onDestroy();
	}

}
