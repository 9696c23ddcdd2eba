/*
 * Shows a tree of store entries as a drill-down list. The top level fetches from the store URL in
 * the background, with the JSON cached in the "Data" preferences as fallback, takes the first
 * item's "children", and lists their titles. Tapping an entry either opens a new StoreActivity
 * with its parsed children passed as serverDataList, so nested levels send no request, or opens
 * WebActivity with its "info" URL. Results reach the main thread as handler messages:
 * CLOSE_PROGRESSBAR builds the list and 3000 offers a retry.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class StoreActivity extends BasicActivity {
	private static final String TAG = StoreActivity.class.getSimpleName();
	private SharedPreferences sharedData;
	private ArrayList<HashMap<String, String>> serverDataList;
	private SimpleAdapter adapter;
	private ListView lv;
	private Bundle bundle; 
	private String url;
	private final int CLOSE_PROGRESSBAR = 10;
	/**
	 * Starts empty, which selects the Chinese dialog strings; only "en" selects the English ones.
	 */
	private String currentLocale = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		sharedData = getSharedPreferences("Data", MODE_PRIVATE);
		display = getWindowManager().getDefaultDisplay();
		// The intent must carry extras with a "title", or bundle is null and this line fails.
		setTitle(bundle.getString("title"));
		lv = (ListView) findViewById(R.id.listView);
		url = getResources().getString(R.string.URL_STORE);
		// A lower level shows the children that the level above handed on as serverDataList.
		if (bundle.containsKey("serverDataList")) {
			serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
			showList();
		} else {
			progressDialog.show();
			new GetServerData().execute(1000);
		}
		Log.d(TAG, "onCreate End");
	}
	
	/**
	 * Posts CLOSE_PROGRESSBAR itself from doInBackground, so the list is drawn by handler rather
	 * than by onPostExecute.
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			serverDataList = readServerDataList();
			// Sent even when the request failed. In that case 3000 was queued first, so the retry
			// dialog appears and then the list is built from cached data.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
			
	/**
	 * Created on the main thread as a field, so its messages run there. progressDialog is
	 * dismissed for every message before the switch.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break; 
			case 3000:
				new AlertDialog.Builder(StoreActivity.this)
				.setTitle(currentLocale.equals("en") ? "Network Error" : "目前連線錯誤")
				.setMessage(currentLocale.equals("en") ? "Please Retry" : "選擇重新連線或取消連線")
				.setPositiveButton(currentLocale.equals("en") ? "Retry" : "重新連線", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Retry shows the progress dialog again. The list is rebuilt when the new
						// task's CLOSE_PROGRESSBAR arrives.
						progressDialog.show();
						new GetServerData().execute(1000);
					}
				})
				.setNegativeButton(currentLocale.equals("en") ? "Cancell" : "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}
				}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};        
	
	private void showList() {
		// A null or empty result leaves the list without an adapter. From the server, only the
		// "children" of the first item are shown.
		if(serverDataList == null)  serverDataList = new ArrayList<HashMap<String, String>>();
		if(serverDataList.isEmpty()) return;
		// The bundle check keeps lists handed down from a parent level, which are already parsed,
		// from being parsed a second time.
		if(!bundle.containsKey("serverDataList")) serverDataList = parseData(serverDataList.get(0).get("children"));
		adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
				R.layout.traffic_list_item,
				new String[] {"title" },
				new int[] { R.id.title });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Rows come from parseData, so "children" holds the nested array as JSON text and
				// "info" holds a plain string.
				HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
				String title = item.get("title");
				Intent intent = new Intent(StoreActivity.this, WebActivity.class);
				intent.putExtra("url", item.get("info"));
				intent.putExtra("title", title);
				 ArrayList<HashMap<String, String>> data = parseData(item.get("children"));
				Log.d(TAG, "children size is " + data.size());
				// An entry with children always goes one level deeper, so its own "info" page
				// opens only when it has no children.
				if(data.size() > 0) {
					Intent i = new Intent(StoreActivity.this, StoreActivity.class);
					i.putExtra("title", title);
					i.putExtra("serverDataList", data);
					startActivity(i); 
				}else{
					// Leaves need an "info" value. ".pdf" links are wrapped in an embedded
					// document viewer URL with the original link as its url parameter; other links
					// load as given.
					if(item.get("info").endsWith(".pdf")) {
						intent.putExtra("url", "https://docs.google.com/gview?embedded=true&url="+item.get("info"));
					}
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Nested arrays arrive as JSON text because getString stringifies them. This is how "children"
	 * can be parsed again one level down. Null entries are skipped, and a JSONException keeps the
	 * items parsed so far. An item without "children" (null) has none.
	 */
	private ArrayList<HashMap<String, String>> parseData(String response) {
		// Each value is trimmed. For example, [{"title":" A ","children":[{...}]}] gives one map
		// with title "A" and children as the inner array's text.
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		if (response == null) return data;
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				// A null entry adds no map, so list positions can differ from array indices.
				if (!array.isNull(i)) {
					JSONObject obj = array.getJSONObject(i);
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = obj.getString(key);
						map.put(key, value.trim());
					}
					data.add(map);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, " JSONException is " + e.toString());
			e.printStackTrace();
		}
		return data;
	}
	
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ServerResource sr = ServerResource.getInstance(getApplicationContext());
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// Cached data is the fallback if there is no network or the request throws.
		data = readSharedPreferencesData();
		if(!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return data;
		}
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// map is passed empty and its "result" entry is read afterwards and cached under the
			// key TAG, where readSharedPreferencesData looks for it.
			data = sr.readServerData(url, map);
			SharedPreferences.Editor editor = sharedData.edit();
			editor.putString(TAG, map.get("result"));
			editor.commit();
		} catch (Exception e) {
			// data still holds the cached list here if readServerData threw, so the list falls
			// back to it after the dialog.
			handler.sendEmptyMessage(3000);
		}
		return data;
	}
	
	/**
	 * Expects the stored text to be {"items":[...]} and makes one map per non-null object. Length
	 * over 1 skips the empty default, and any error returns the rows gathered so far.
	 */
	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		String response = sharedData.getString(TAG, "");
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		try {
			if (response.length() > 1) {
				JSONObject jobj = new JSONObject(response);
				JSONArray jary = jobj.getJSONArray("items");
				for (int i = 0; i < jary.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					if (!jary.isNull(i)) {
						JSONObject obj = jary.getJSONObject(i);
						Iterator<String> iter = obj.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							String value = obj.getString(key);
							map.put(key, value.trim());
						}
						data.add(map);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
		}
		return data;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.traffic;
	}
}
