/*
 * Lists the current user's overdue library loans. onCreate shows the progress dialog and starts
 * getServerData. Its worker step POSTs to URL_LIBDUE followed by /UserID, and parseGdata turns
 * items.result into one map per loan. A CLOSE_PROGRESSBAR message then hands control to handler on
 * the main thread, which dismisses the dialog and calls showList to fill the ListView or report
 * that there is no data; message 3000 offers a retry instead. readSharedPreferencesData reads
 * cached JSON stored under this class's TAG in the "Data" preferences.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class LibOverDueActivity extends BasicActivity {
	private static final String TAG = LibOverDueActivity.class.getSimpleName();
	private SharedPreferences sharedData;
	private Bundle bundle;
	private SimpleAdapter adapter;
	private ListView lv;
	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;

	private String url;
	/**
	 * Message code posted after every fetch, whether it succeeded or failed.
	 */
	private final int CLOSE_PROGRESSBAR = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = this.getIntent().getExtras();
		sharedData = getSharedPreferences("Data", Context.MODE_PRIVATE);
		globalVariable = (MyApplication) getApplication();
		display = getWindowManager().getDefaultDisplay();
		super.setTitle(bundle.getString("title"));
		lv = (ListView) this.findViewById(R.id.listView);
		// This is the base URL only; the user id is appended for each request in
		// readServerDataList.
		url = this.getResources().getString(R.string.URL_LIBDUE);

		progressDialog.show();
		new getServerData().execute(1000);
		Log.d(TAG, "onCreate End");

	}

	private void showList() {

		// An empty list stands both for having no loans and for any failed fetch or parse, since
		// parseGdata returns an empty list on errors. Both cases show the 查無資料 dialog.
		if (serverDataList != null && serverDataList.size() != 0) {
			// Adds the adapter keys to each server map in place. title1 is the raw title, and the
			// others put a label before renewCount, overdueDay, openDate and dueDate; a missing
			// field shows as the text null through string concatenation.
			for (HashMap<String, String> map : serverDataList) {

				map.put("title1", map.get("title"));
				map.put("title2", "續借次數:" + map.get("renewCount"));
				map.put("title3", "逾期天數:" + map.get("overdueDay"));
				map.put("title4", "借閱日期:" + map.get("openDate"));
				map.put("title5", "到期日期:" + map.get("dueDate"));
			}
			// The five keys are bound in order to the five view ids of each list row.
			adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
					R.layout.lib_overdue_list_item, new String[] { "title1",
							"title2", "title3", "title4", "title5" }, new int[] {
							R.id.title1, R.id.title2, R.id.title3, R.id.title4,
							R.id.title5 });
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {

				}
			});
		} else {
			new AlertDialog.Builder(this).setTitle("警示訊息").setMessage("查無資料")
					.setNegativeButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();

		}
	}

	/**
	 * Expects items.result to be an array of loan objects, and each non-null object becomes a map
	 * of its keys to trimmed string values. Input shorter than two characters, such as the ""
	 * returned on a network failure, gives an empty list. A parse exception is logged and returns
	 * the rows read so far.
	 */
	private ArrayList<HashMap<String, String>> parseGdata(String JsonText) {
		ArrayList<HashMap<String, String>> temList = new ArrayList<HashMap<String, String>>();
		try {

			if (JsonText.length() > 1) {
				JSONArray values = new JSONObject(JsonText).getJSONObject("items")
						.getJSONArray("result");
				for (int i = 0; i < values.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					if (values.isNull(i) == false) {
						JSONObject sr = values.getJSONObject(i);
						Iterator<?> keys = sr.keys();
						while (keys.hasNext()) {
							String key_str = (String) keys.next();
							String value_str = sr.getString(key_str).trim();
							map.put(key_str, value_str);
						}
						temList.add(map);
					}
				}

			}

		} catch (Exception e) {
			Log.d(TAG, "praseGdata Exception:" + e.toString());
		}
		return temList;
	}

	/**
	 * Runs on the worker thread. For UserID "u1" it POSTs an empty parameter map to URL_LIBDUE +
	 * "/u1". When offline it sends 2000 to mainHandler, and when the request throws it sends 3000
	 * to handler; both cases return "".
	 */
	private String readServerDataList() {
		ServerResource sws = ServerResource
				.getInstance(getApplicationContext());
		String temJson = "";
		if (isNetworkAlive()) {
			try {
				HashMap<String, String> parameter = new HashMap<String, String>();
				
				 Log.d(TAG,"globalVariable.UserID is : "+globalVariable.UserID);
				 String finalurl = url+"/"+globalVariable.UserID;
				 Log.d(TAG,"finalurl is : "+finalurl); 
				temJson = sws.getWebServiceDataUsingPost(finalurl, parameter);
				return temJson;
			} catch (Exception e) {
				Log.d(TAG, "error is : " + e.toString());
				handler.sendEmptyMessage(3000);
			}
		} else {
			this.mainHandler.sendEmptyMessage(2000);

		}
		return "";
	}

	/**
	 * Reads sharedData, so onCreate must have run first. Unlike parseGdata, it expects the array
	 * directly under items rather than under items.result; a missing key reads as "" and gives an
	 * empty list.
	 */
	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		String readJson = sharedData.getString(TAG, "");

		ArrayList<HashMap<String, String>> temList = new ArrayList<HashMap<String, String>>();
		try {
			if (readJson.length() > 1) {
				JSONArray values = new JSONObject(readJson).getJSONArray("items");
				for (int i = 0; i < values.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					if (values.isNull(i) == false) {

						JSONObject sr = values.getJSONObject(i);
						Iterator<?> keys = sr.keys();
						while (keys.hasNext()) {

							String key_str = ((String) keys.next());
							String value_str = sr.getString(key_str).trim();
							map.put(key_str, value_str);
						}

						temList.add(map);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
		}
		return temList;
	}

	private class getServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// 取得JSON資料與解析
			serverDataList = parseGdata(readServerDataList());
			// This is posted even after a failed request, so the 查無資料 dialog follows any retry
			// dialog.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		}

	}

	/**
	 * Bound to the creating thread through the no-argument constructor, so showList and the
	 * dialogs run on the main thread. It dismisses the progress dialog for every message code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
			// A screen that has been left shows nothing more.
			if (isFinishing()) return;

			switch (msg.what) {

			case CLOSE_PROGRESSBAR:
				showList();
				break;

			case 3000:
				new AlertDialog.Builder(LibOverDueActivity.this).setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								progressDialog.show();
								// A new task is created for each retry, because an AsyncTask
								// instance can be executed only once.
								new getServerData().execute(1000);

							}

						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();

				break;
			}

			super.handleMessage(msg);
		}

	};
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");

		// While isLock is set, leaving the screen clears the shared login flag and password held
		// in MyApplication.
		if (globalVariable.isLock == true) {
			globalVariable.isLoginV2 = false;
			globalVariable.UserPassWord = "";
			
		}

				super.onDestroy();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.lib_overdue_page;
	}
}
