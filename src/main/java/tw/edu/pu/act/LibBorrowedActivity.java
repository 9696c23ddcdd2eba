/*
 * LibBorrowedActivity fetches the current user's borrowed books and lists each title with its due
 * date. onCreate shows progressDialog and starts GetServerData, which posts the user id in the
 * background and parses the JSON reply. The parse fills the shared fields serverDataList and
 * returnCode, and then the task messages handler. The handler runs on the main thread that created
 * it, dismisses the progress dialog and either builds the list or offers a retry after a
 * connection error. Both shared fields are written before the message is sent, so showList sees
 * the finished result.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.adapter.LibBorrowedListViewAdapter;
import tw.edu.pu.resource.ServerResource;

public class LibBorrowedActivity extends BasicActivity {
	private static final String TAG = LibBorrowedActivity.class.getSimpleName();

	private ServerResource serverResource;
	private Bundle bundle;

	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;
	private ListView lv;

	private String url;
	
	/**
	 * Message code that means the fetch is done and the list can be shown; 1013 and 3000 are the
	 * other codes handled below.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	
	/**
	 * Holds the reply's "result"; "0" means no records, and the empty start value keeps showList
	 * from treating an unparsed reply as no records.
	 */
	private String returnCode ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		globalVariable = (MyApplication) getApplication();
		serverResource = ServerResource.getInstance(this.getApplicationContext());
		
		// The launching intent must carry extras with "title"; LibActivity supplies them.
		setTitle(bundle.getString("title"));
		url= getResources().getString(R.string.URL_LIB_BORROWED_DATA);
		progressDialog.show();
		new GetServerData().execute(1000);	
		Log.d(TAG, "onCreate End");
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed for every message, so a connection error also closes the spinner before
			// the retry dialog opens.
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			case 1013:
				progressDialog.dismiss();
				break;	
			case 3000:
				// connection failed: offer to retry
				new AlertDialog.Builder(LibBorrowedActivity.this)
				.setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線",
						new DialogInterface.OnClickListener() {														 
							public void onClick(DialogInterface dialog,	int which) {
								progressDialog.show();		
								// An AsyncTask instance can execute only once, so each retry
								// creates a new GetServerData.
								new GetServerData().execute(1000);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {						 
							public void onClick(DialogInterface dialog,	int which) {
								
							}
						}).show();	

				break;				
			default:
				break;
			}
			super.handleMessage(msg);			
		};
	};

	private void showList() {
		// With result "0", an alert is shown and no adapter is set.
		if ("0".equals(returnCode)) {
			new AlertDialog.Builder(LibBorrowedActivity.this)
					.setTitle("警示訊息")
					.setMessage("查無資料")
					.setNegativeButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
			return;
		}

		lv = (ListView) findViewById(R.id.listView);
		// Adds display keys alongside the server fields; e.g. bookName "Java", returnDate "D"
		// gives title1 "Java" and title2 "到期日:D".
		for (HashMap<String, String> map : serverDataList) {
			map.put("title1", map.get("bookName"));
			map.put("title2", "到期日:" + map.get("returnDate"));
		}
		LibBorrowedListViewAdapter adapter = new LibBorrowedListViewAdapter(
				this, serverDataList, R.layout.lib_borrowed_list_item,
				new String[] { "title1", "title2" }, new int[] { R.id.title1,
						R.id.title2 });
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	/**
	 * Returns an empty list for input of one character or less, or on any exception; returnCode
	 * changes only when "result" is read. Null array entries are skipped and every field value is
	 * trimmed.
	 */
	private ArrayList<HashMap<String, String>> parseGdata(String jsonData) {
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
		try {
			if (jsonData.length() > 1) {
				JSONObject obj = new JSONObject(jsonData);
				returnCode = obj.getString("result");
				Log.d(TAG, "returnCode is : " + returnCode);

				if (!"0".equals(returnCode)) {
					JSONArray jArray = obj.getJSONArray("item");
					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						if (!jArray.isNull(i)) {
							JSONObject jObject = jArray.getJSONObject(i);
							Iterator<?> it = jObject.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								String data = jObject.getString(key);
								map.put(key, data.trim());
							}
							tempList.add(map);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "praseGdata Exception:" + e.toString());

		}
		return tempList;
	}

	/**
	 * Returns "" after sending 2000 to mainHandler when there is no network, or after sending 3000
	 * to handler when the request throws.
	 */
	private String readServerDataList() {
		if(!isNetworkAlive()){
			mainHandler.sendEmptyMessage(2000);
			return "";
		}
		
		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();

		try {						
			Log.d(TAG, "UserID is : " + globalVariable.UserID);		
			HashMap<String, String> param1 = new HashMap<String, String>();
			// The request posts two parameters, "method" = "post" and "account" = the stored
			// UserID.
			param1.put("method", "post");
			param1.put("account", globalVariable.UserID);	
			
			return  serverResource.getWebServiceDataUsingPost(url,param1);
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
			handler.sendEmptyMessage(3000) ;
			return "";
		}		
	}

	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... index) {
			String jsonDatas = readServerDataList();
			serverDataList = parseGdata(jsonDatas);		
			// Sent on every run, even after a failure; in that case 3000 was queued first, so the
			// retry dialog appears and then showList runs with the empty list.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {		
			super.onPostExecute(result);
		}
	}	

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		super.onDestroy();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.lib_borrowed_page;
	}

}
