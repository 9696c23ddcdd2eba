/*
 * Loads the signed-in teacher's course list from the server, shows it, and opens the roll-call
 * screen for a tapped course. onCreate shows the shared progress dialog and starts GetServerData,
 * whose background thread fills serverDataList through readServerDataList and then posts
 * CLOSE_PROGRESSBAR to handler. handler runs on the thread that built the activity, closes the
 * dialog, and either binds the list through showList or, on code 3000, offers a retry. Each tapped
 * row's string fields are passed on unchanged as intent extras.
 */
package tw.edu.pu.act;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class TeaCourseActivity extends BasicActivity {
	private static final String TAG = TeaCourseActivity.class.getSimpleName();
	
	private SimpleAdapter adapter;	
	
	private Bundle bundle;
	
	private ListView lv;
	/**
	 * One map per non-null element of the server's items.data array; written by the background
	 * thread and read by showList only after the CLOSE_PROGRESSBAR message.
	 */
	private ArrayList<HashMap<String,String>> serverDataList;
	/**
	 * Base address from R.string.URL_TEA_COURSE, to which readServerDataList appends "/" and the
	 * user ID.
	 */
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
			
		// 取得來自前一Activity的資料
		bundle = this.getIntent().getExtras();	
		
		setTitle(this.getResources().getString(R.string.my_icon_title3));
		
		display = getWindowManager().getDefaultDisplay();
		
		lv=(ListView)this.findViewById(R.id.listView);	
		
		// url must be set before GetServerData starts, because readServerDataList builds the
		// request from it.
		url = this.getResources().getString(R.string.URL_TEA_COURSE);

		/**
		 * ProgressDialog 等待對話匡
		 */
		progressDialog.show();

		/*取得資料*/
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}
		
	/**
	 * Show list
	 */
	private void showList(){
			
		/*  生成動態陣列，加入資料  */
		adapter = new SimpleAdapter
			(
				this,
				serverDataList,//資料來源 
				R.layout.tea_course_page_list_item,
				new String[]{"classHours","className","courseName"},
				new int[]{R.id.title1,R.id.title2,R.id.title3}
			);
			
		// Each row's classHours, className and courseName fill title1, title2 and title3 of the
		// item layout; other keys are not shown but still travel with the tap.
		lv.setAdapter(adapter);
				
		/*代理Click 事件代理 */ 
		lv.setOnItemClickListener
		(
			//使用AdapterView官方指定的「AdapterView.OnItemClickListener()」設定參數
			new AdapterView.OnItemClickListener()
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick
				(
					AdapterView<?> parent, //發生監聽的事件源件
					View view,//介面上目前選到的行，在行裡面在製作一個個元件Text、Image......等 
					int position,//轉遞資料時就是利用這個當索引
					long id //列的 id
				)	
				{	
					@SuppressWarnings("rawtypes")
					HashMap lvItem = (HashMap) lv.getItemAtPosition(position); //用索引值 ，取得當時資料
					
					// 進入點擊列的資訊
					Intent intent = new Intent(TeaCourseActivity.this, TeaCourseRollCallActivity.class);
					
					// Every key of the row, not only the three shown, becomes a string extra;
					// TeaCourseRollCallActivity reads courseName, yearsem, courseID and classHours
					// from these extras, so they must arrive as keys of the server rows.
					for (String key : (Set<String>) lvItem.keySet()) {
						intent.putExtra(key, (String)lvItem.get(key));
					}
					
					startActivity(intent);
				}
			}
		);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.tea_course_page;
	}
	
	/**
	 * 關閉等待對話框並顯示清單的訊息代碼
	 */
	private final int CLOSE_PROGRESSBAR=10;
	/**	處理取資料的執行緒 */
	private class GetServerData extends AsyncTask <Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {	
			// Runs off the main thread, so the list is only stored here and the views are touched
			// later from handler.
			serverDataList = readServerDataList();
			// Sent after readServerDataList returns; on a failed read the 3000 message is already
			// queued, so the retry dialog appears first and the empty or partial list is still
			// bound after it.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; both handled codes close the progress dialog first.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch(msg.what) {
				case CLOSE_PROGRESSBAR:
					showList();
					break;
				// 3000 is posted by readServerDataList when the request or the JSON parsing
				// throws.
				case 3000:
					new AlertDialog.Builder(TeaCourseActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new GetServerData().execute(1000);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						})
						.show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	
	/**
	 * Get server data
	 */
	private ArrayList<HashMap<String,String>> readServerDataList(){
		// 檢查網路是否可以連線
		if(!isNetworkAlive()){
			// No network: mainHandler gets code 2000 and an empty list is returned, so
			// CLOSE_PROGRESSBAR still binds an empty list.
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		
		ServerResource serverResource = ServerResource.getInstance(this.getApplicationContext());
		
		ArrayList<HashMap<String,String>> serverDataList = new ArrayList<HashMap<String,String>>();
		String resultURL="";
		
		try {
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("method", "post");
			// Posts to url/UserID, for example url/u1 for user ID u1, with method=post as the only
			// parameter.
			resultURL = serverResource.getWebServiceDataUsingPost(url + "/" +globalVariable.UserID, params);
			
			// A reply of zero or one characters counts as no data and yields an empty list without
			// any error message.
			if(resultURL.length()>1){
				JSONObject json = new JSONObject(resultURL);
				// A reply without an items object or a data array throws here and lands in the
				// catch below.
				JSONArray serverData = json.optJSONObject("items").getJSONArray("data");
				
				for(int i=0;i<serverData.length();i++){
					HashMap<String,String> row = new HashMap<String,String>();
					
					// JSON null elements are skipped, so list positions can differ from array
					// indices; every value is kept as a trimmed string.
					if(!serverData.isNull(i)){
						JSONObject rowJSON = serverData.getJSONObject(i);
						Iterator<String> iterator = rowJSON.keys();
						while(iterator.hasNext()){
							String key = iterator.next().toString();
							row.put(key, rowJSON.getString(key).trim());
						}
						serverDataList.add(row);
					}				
				}	
			}			
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
			// Rows added before the failure stay in the returned list.
			handler.sendEmptyMessage(3000);
		}
		
		return serverDataList;
	}
}
