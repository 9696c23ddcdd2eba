/*
 * Fetches a student's course score records from the server and lists each distinct academic year
 * and semester once; tapping an entry opens ScoreSemesterActivity with that entry and the full
 * record list. onCreate shows the progress dialog and starts GetServerDataInfo, whose background
 * step calls readServerDataList and then posts a message to handler. handler runs on the main
 * thread, dismisses the dialog, and builds the list only when records arrived; a connection error
 * offers a retry that repeats the fetch. serverDataList is written by the background task and read
 * by showList and the click listener.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.resource.ServerResource;

public class ScoreQueryActivity extends BasicActivity {
	private static final String TAG = ScoreQueryActivity.class.getSimpleName();
	private SimpleAdapter adapter;
	private ListView lv;
	/**
	 * Message code meaning records arrived; 1013 means none arrived and 3000 means the request
	 * threw.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	private Bundle bundle;
	private ServerResource serverResource;
	private String url;
	private ArrayList<HashMap<String, String>> serverDataList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		url = getResources().getString(R.string.URL_STU_SCORE);// 請參考string的字串值
		serverResource = ServerResource.getInstance(getApplicationContext());
		setTitle(getResources().getString(R.string.my_icon_title1));
		lv = (ListView) findViewById(R.id.listView);
		progressDialog.show();
	    // The argument is unused by doInBackground.
	    new GetServerDataInfo().execute(1000);
	}
	
	private void showList()
	{
		// 每個學年學期只列出一次
		ArrayList<String> yearSemAry = new ArrayList<String>();
		ArrayList<HashMap<String, String>> menuAry = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		// Records share a yearSem per semester, so yearSemAry keeps only the first of each; each
		// yearSem must be non-empty.
		for (HashMap<String, String> server : serverDataList) {
			if (!yearSemAry.contains(server.get("yearSem"))) {
				String yearSem = server.get("yearSem");
				yearSemAry.add(yearSem);
				item = new HashMap<String, String>();
				// The last character is the semester and the rest the year, so "1011" becomes
				// "101學年度第1學期".
				item.put("title", yearSem.substring(0, yearSem.length() - 1)
				+ "學年度第"
				+ yearSem.substring(yearSem.length() - 1, yearSem.length())
				+ "學期");
				item.put("yearSem", yearSem);
				menuAry.add(item);
			}
		}
		
		adapter = new SimpleAdapter(getApplicationContext(), menuAry, R.layout.score_query_list_item_phone,
				new String[] { "title" }, new int[] { R.id.title });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 	int position, long id) {
				
				HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
				Intent intent = new Intent(ScoreQueryActivity.this, ScoreSemesterActivity.class);
				// Passes both "title" and "yearSem" of the tapped entry as string extras.
				for (String key : item.keySet())
					intent.putExtra(key, item.get(key));
				
				intent.putExtra("serverDataList", serverDataList);
				
				ScoreQueryActivity.this.startActivity(intent);
				
			}
		});

	}
	

	private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> 
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) 
		{
			
			serverDataList = readServerDataList();
			
			// An empty or null list, as after an offline or failed fetch, sends 1013, which only
			// closes the dialog.
			if (serverDataList != null && serverDataList.size() > 0)
				handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			else
				handler.sendEmptyMessage(1013);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) 
		{
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Created during construction on the main thread, so its handleMessage runs there and may
	 * touch views such as the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
				
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			// After a failed request readServerDataList sends 3000, and doInBackground then sends
			// 1013 for the empty result, so both messages arrive in that order.
			case 3000:
				new AlertDialog.Builder(ScoreQueryActivity.this)
						.setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								progressDialog.show();
							    // A new task each time, since an AsyncTask instance can be
							    // executed only once.
							    new GetServerDataInfo().execute(1000);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				break;
			case 1013:
				progressDialog.dismiss();
				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	private  ArrayList<HashMap<String, String>> readServerDataList() 
	{
		if (!isNetworkAlive()) 
		{
			// Signals the offline case through mainHandler, and the empty list lets doInBackground
			// send 1013 to close the dialog.
			mainHandler.sendEmptyMessage(2000);//沒網路
			return new ArrayList<HashMap<String, String>>();
		}
		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
		try 
		{
			Log.d(TAG, "studentID is : " + bundle.getString("studentID"));
			//設定要POST過去的參數
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("method", "post");
			// The server is queried with method "post" and the student ID as account.
			data.put("account", bundle.getString("studentID"));
			//利用POST方法取得server回應的資料
			serverDataList = serverResource.readServerData(url, data);
		} catch (Exception e) 
		{
			Log.d(TAG, "Exception:" + e.toString());
			handler.sendEmptyMessage(3000);//thread內部class連線失敗
			// Empty here because the assignment inside try did not complete.
			return serverDataList;  //回傳空的serverDataList
			
		}
		return serverDataList;  //回傳server的資料
	}
	
	@Override
	protected int getLayoutId() {
		return isPad ? R.layout.score_query_page : R.layout.score_query_page;
	}
}
