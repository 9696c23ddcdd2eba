/*
 * Shows the members of one event, taken from the extras "title", "sn" and "sid", in a list.
 * onCreate shows the progress dialog and starts GetServerData. Its background step calls
 * readServerDataList, which starts from the cached JSON in preferences and replaces it with server
 * data when a fetch succeeds. It then posts CLOSE_PROGRESSBAR so that handler closes the dialog
 * and calls showList. Tapping a row opens EventNFCActivity with that row's fields.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.act.R;
import tw.edu.pu.resource.ServerResource;

/**
 * 應用系統：活動簽到
 */
public class EventMemberListActivity extends BasicActivity{
	private static final String TAG = "EventMemberListActivity";
	private final int CLOSE_PROGRESSBAR = 10; // doInBackground 完成後通知 handler 關閉Bar
	/**
	 * Written by the background task and read by showList only after the handler receives
	 * CLOSE_PROGRESSBAR.
	 */
	private ArrayList<HashMap<String, String>> serverDataList; // 存放JSONArray的集合(伺服器資料)
	private ListView lv; // 成員列表
	
	/**
	 * Preferences file "Data", private to the app; holds one raw JSON string per event.
	 */
	private SharedPreferences sharedData; // 記錄成員列表資訊
	private Bundle bundle;
	/**
	 * Base address; readServerDataList appends "/sn/sid" to it.
	 */
	private String url;
	private SimpleAdapter adapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		bundle = intent.getExtras();
		
		sharedData = getSharedPreferences("Data", MODE_PRIVATE);
		
		// 成員列表
		lv = (ListView) findViewById(R.id.listView);
		
		url = getResources().getString(R.string.URL_EVENT_MEMBERS);
		
		setTitle(bundle.getString("title"));
		
		progressDialog.show();
		// The 1000 argument is never read by doInBackground.
		new GetServerData().execute(1000);
		
		Log.d(TAG, "onCreate End");
	}
	
	/**
	 * 非同步更新包內容(PROGRESSDIALOG)
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			
			// 更新ListView資料
			serverDataList = readServerDataList();
			// Sent even after a failed fetch, so the cached rows are still shown.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR); // 關閉更新下載與顯示ListView
			return "更新完成";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * A Handler built with no arguments delivers on the thread that created it. That lets showList
	 * and the dialogs touch views from results produced in the background.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// A screen that has been left shows nothing more.
			if (isFinishing()) return;
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				// 顯示成員列表
				showList();
				break;
			// Posted by readServerDataList before CLOSE_PROGRESSBAR. The retry dialog therefore
			// appears over the cached list, and "重新連線" runs the whole task again.
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(EventMemberListActivity.this)
					.setTitle("目前連線錯誤")
					.setMessage("選擇重新連線或取消連線")
					.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
		    	            progressDialog.show();
		    	    		// 重新載入資料
		    	    		new GetServerData().execute(1000);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 顯示成員列表
	 */
	private void showList() {
		// A null or empty result leaves the ListView untouched, so it keeps any earlier adapter.
		if( serverDataList != null && serverDataList.size() != 0 ) {
			for( HashMap<String, String> h : serverDataList ) {
				// Builds the third text cell, for example checkInDate "a" and checkInTime "b" give
				// "a b". A missing key shows as "null" through string concatenation.
				h.put("title3", h.get("checkInDate") + " " + h.get("checkInTime") );
			}
			adapter = new SimpleAdapter( //新增一個SimpleAdapter物件
				getApplicationContext(), //出現在這個activity上頭
				serverDataList, //來源集合物件(ArrayList<Map<String, String>>)
				R.layout.event_list_item, //每一列長像定義(Layout XML描述檔編號)
				new String[] { "name", "dept", "title3" },  //集合物件中的欄位名稱
				new int[] { R.id.title1, R.id.title2, R.id.title3 } //對應欄位名稱的格子
			);
			
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					HashMap<String, String> data = (HashMap<String, String>)lv.getItemAtPosition(position);					
					Intent intent = new Intent(EventMemberListActivity.this, EventNFCActivity.class);
					Set<String> set = data.keySet();
					// Passes every key of the row, including the derived "title3", as string
					// extras.
					for( String key : set ) {
						intent.putExtra( key, data.get(key));
					}
					startActivity(intent);
				}
			});
		}
		
	}
	
	/**
	 * 取伺服器資料，無網路或失敗時回傳快取資料。
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ServerResource server = ServerResource.getInstance(getApplicationContext());
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		// The cache is the fallback returned on no network or on an exception.
		items = readSharedPreferencesData();
		
		if( !isNetworkAlive() ) {
			mainHandler.sendEmptyMessage(2000);
			return items;
		}
		
		try {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			
			// If this throws, items still holds the cached rows.
			items = server.readEventListData(url + "/" +  bundle.getString("sn") + "/" + bundle.getString("sid"), dataMap);
			
			SharedPreferences.Editor e = sharedData.edit();
			// Each event's list is kept under its own key, TAG/sn/sid.
			e.putString(TAG + "/" + bundle.getString("sn") + "/" + bundle.getString("sid"), dataMap.get("result"));
			// commit writes synchronously, which is acceptable because this runs on the background
			// thread.
			e.commit();
			
			return items;
		}
		catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString() );
			handler.sendEmptyMessage(3000);
		}
		return items;
	}
	
	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		
		// Must build the same key that readServerDataList writes, or the cache is never found.
		String jsonString = sharedData.getString(TAG + "/" + bundle.getString("sn") + "/" + bundle.getString("sid"), "");
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		try {
			// Skips the "" default when nothing is cached.
			if( jsonString.length() > 1 ) {
				
				JSONObject mainObject = new JSONObject(jsonString);
				JSONArray jsonArray = mainObject.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> data = new HashMap<String, String>();
					// Null array entries add no row.
					if (!jsonArray.isNull(i)) {
						JSONObject dataObject = jsonArray.getJSONObject(i);
						Iterator<?> keys = dataObject.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String value = dataObject.getString(key).trim();
							data.put(key, value);
						}
						items.add(data);
					}
				}
			}
		}
		catch (Exception e) {
			// A parse error returns only the rows read before it.
			Log.d(TAG, "Error:" + e.toString() );
		}
		return items;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.about_school_page;
	}

}
