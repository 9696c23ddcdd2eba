/*
 * Shows one course session's roll call to the teacher and uploads it, or creates a new roll-call
 * sheet when none exists. onCreate takes courseName, yearsem, courseID and classHours from the
 * intent extras and starts GetServerData with queryType "result"; its background thread fills
 * serverDataList and signinFlag, then posts CLOSE_PROGRESSBAR to handler on the main thread. An
 * empty result makes showList ask for a mode, which switches queryType to "new" and fetches again.
 * The button either uploads every row's status and remark through RollCall4TeacherData or, when
 * signinFlag is "p", closes student sign-in through CloseRollCall4Teacher.
 */
package tw.edu.pu.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.adapter.TeaCourseRollCallListViewAdapter;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class TeaCourseRollCallActivity extends BasicActivity {
	private static final String TAG = TeaCourseRollCallActivity.class.getSimpleName();
	
	private SimpleAdapter adapter;	
	
	private Bundle bundle;
	
	private ListView lv;
	private Button btnFn;
	
	/**
	 * null after a failed read or with no network, empty when the server has no rows; shared by
	 * showList, the upload in initBtn and the notify methods.
	 */
	private ArrayList<HashMap<String,String>> serverDataList;
	private String url;
	/**
	 * Taken from items.signinFlag of the last parsed reply, "" when absent; only the value "p"
	 * changes behaviour, namely the button text and which task the button starts.
	 */
	private String signinFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		
		// 取得來自前一Activity的資料
		bundle = this.getIntent().getExtras();	
		
		// The title comes straight from the courseName extra set by the previous screen.
		setTitle(bundle.getString("courseName"));
		
		display = getWindowManager().getDefaultDisplay();
		
		lv=(ListView)this.findViewById(R.id.listView);	
		lv.setItemsCanFocus(true);
		
		// Start by reading the saved results; showAlert later switches this to "new".
		queryType = "result";
		
		url = this.getResources().getString(R.string.URL_TEA_ROLLCALL_RESULT);

		// initBtn has to run before any fetch, because showList uses btnFn once data arrives.
		initBtn();
		
		/**
		 * ProgressDialog 等待對話匡
		 */
		progressDialog.show();

		/*取得資料*/
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}
	
	private void initBtn(){
		btnFn = (Button)this.findViewById(R.id.btFunction);
		// The cast requires the button's parent to be a LinearLayout; margins of 5dp and a height
		// of 40dp are converted to pixels before being applied.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)btnFn.getLayoutParams();
		ll.topMargin= ImageTool.dip2px(this, 5);
		ll.bottomMargin= ImageTool.dip2px(this, 5);
		ll.height= ImageTool.dip2px(this, 40);
		btnFn.setLayoutParams(ll);
		btnFn.setBackgroundResource(R.drawable.year_search_btn);
		btnFn.setText("上傳點名結果");
		btnFn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With sign-in open ("p"), the button closes it instead of uploading rows.
				if("p".equals(signinFlag)) {
					new CloseRollCall4Teacher().execute(1000);
				} else {
					JSONObject rollcall4TeacherJson;
					try {
						
						rollcall4TeacherJson = new JSONObject();
						JSONArray genroll4data = new JSONArray();
						
						// Each row becomes {studentID, rollCallStatus, remark}, with the remark
						// URL-encoded as UTF-8, so "a b" is sent as "a+b"; a row with no remark
						// makes URLEncoder.encode throw, and the catch then drops the whole upload
						// with only a log entry.
						for(HashMap<String, String> map : serverDataList) {
							JSONObject jsonRow = new JSONObject();
							jsonRow.put("studentID", map.get("studentID"));
							jsonRow.put("rollCallStatus", map.get("rollCallStatus"));
							jsonRow.put("remark", URLEncoder.encode(map.get("remark") , "UTF-8"));
							genroll4data.put(jsonRow);
						}
						
						rollcall4TeacherJson.put("data", genroll4data);
						// The session keys come from the intent extras, not from the rows.
						rollcall4TeacherJson.put("yearsem", bundle.getString("yearsem"));
						rollcall4TeacherJson.put("courseID", bundle.getString("courseID"));
						rollcall4TeacherJson.put("classHours",  bundle.getString("classHours"));
						
						// The whole object is sent as one string in the jsonData parameter.
						new RollCall4TeacherData(rollcall4TeacherJson.toString()).execute(1000);
						
					} catch (Exception e) {
						Log.d(TAG, "genroll4data Error:" + e.toString());
					}
				}
			}
		});	
	}
		
	/**
	 * Show list
	 */
	private void showList(){

		// An empty result means no roll-call sheet yet, so the teacher picks a mode instead of
		// seeing a list; the handler's guard keeps a failed (null) read from reaching here.
		if(serverDataList == null || serverDataList.size() == 0) {
			showAlert();
		} else {
			// The button is made visible here, once rows exist.
			btnFn.setVisibility(View.VISIBLE);
			if("p".equals(signinFlag)) {
				btnFn.setText("關閉簽到");
			}
			
			/*  生成動態陣列，加入資料  */
			adapter = new TeaCourseRollCallListViewAdapter
				(
					this,
					serverDataList,//資料來源 
					R.layout.tea_course_rollcall_page_list_item,
					new String[]{"studentID","studentName","remark"},
					new int[]{R.id.title1,R.id.title2,R.id.title3}
				);
				
			// The adapter shows studentID, studentName and remark in title1 to title3; the field
			// is typed SimpleAdapter, so this adapter class extends SimpleAdapter.
			lv.setAdapter(adapter);
					
			/*代理Click 事件代理 */ 
			lv.setOnItemClickListener
			(
				//使用AdapterView官方指定的「AdapterView.OnItemClickListener()」設定參數
				new AdapterView.OnItemClickListener()
				{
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
					}
				}
			);
		}		
	}
	
	/**
	 * Sets rollCallStatus on every row whose studentID matches, several if the ID repeats, then
	 * redraws; it returns early with no adapter or no rows, and every row needs a studentID
	 * because equals is called on it. The upload in initBtn reads serverDataList, so a change
	 * reaches it only if getItem hands back those same row maps.
	 */
	public void notifyAdapterStatus (String studentID, String rollCallStatus) {
		if(adapter == null || adapter.getCount() == 0) return;
		for(int i=0; i < adapter.getCount(); i++) {
			HashMap map = (HashMap) adapter.getItem(i);
			String stuID = (String)map.get("studentID");
			if(stuID.equals(studentID)) {
				map.put("rollCallStatus", rollCallStatus);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Same as notifyAdapterStatus, but for the remark.
	 */
	public void notifyAdapterDataRemark (String studentID, String remark) {
		// Same walk as notifyAdapterStatus: every matching row gets the new remark, which the
		// upload later URL-encodes.
		if(adapter == null || adapter.getCount() == 0) return;
		for(int i=0; i < adapter.getCount(); i++) {
			HashMap map = (HashMap) adapter.getItem(i);
			String stuID = (String)map.get("studentID");
			if(stuID.equals(studentID)) {
				map.put("remark", remark);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Mode for a "new" query, "teacher" or "public", set in showAlert and placed first in the
	 * new-sheet URL path.
	 */
	private String rcType = "";
	/**
	 * "result" reads the saved roll call; any other value, set to "new" by showAlert, asks the
	 * server to create a sheet with rcType, and it stays "new" afterwards, so a retry repeats the
	 * create request.
	 */
	private String queryType = "result";
	private HashMap<String, String> rollCallStatusMap = new HashMap<String, String>();
	
	/**
	 * Either choice sets queryType to "new", reopens the progress dialog and fetches again, while
	 * Cancel closes the screen because there is nothing to show; if the new fetch also returns no
	 * rows, showList asks again.
	 */
	private void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("請選擇點名模式(新增點名暫存表)");
				
		builder.setItems(new String[]{"老師手動點名", "開放學生簽到"}, 
			new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface arg0, int i) {
					if(i == 0) {
						queryType = "new";
						rcType = "teacher";
						progressDialog.show();
						new GetServerData().execute(1000);			 
					} else if(i == 1) {
						queryType = "new";
						rcType = "public";
						progressDialog.show();
						new GetServerData().execute(1000);		 
					}
				}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				TeaCourseRollCallActivity.this.finish();
			}
		});
		builder.show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tea_course_rollcall_page;
	}

	@Override
	protected int getTitleThemeId() {
		if(isPad){
			return R.layout.ipad_title;
		} else {
			return R.layout.tea_course_rollcall_titlebar;
		}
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
			// On a failed read this stores null, which the handler checks before calling showList.
			serverDataList = readServerDataList();
			// Sent after the read whether it worked or not; a failure's 3000 message is queued
			// first, and CLOSE_PROGRESSBAR then finds null and only closes the dialog.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; the progress
	 * dialog is closed before the finishing check, so it also goes away on a screen being left.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// A screen that has been left shows nothing more.
			if (isFinishing()) return;
			switch(msg.what) {
				case CLOSE_PROGRESSBAR:
					// null: the read failed, and its error is shown instead of a choice of mode.
					if(serverDataList != null) showList();
					break;
				// Posted by readServerDataList on any exception; the retry reruns GetServerData
				// with the current queryType and rcType.
				case 3000:
					new AlertDialog.Builder(TeaCourseRollCallActivity.this)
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
			// No network: mainHandler gets 2000 and null is returned, so neither a list nor the
			// mode choice is shown.
			mainHandler.sendEmptyMessage(2000);
			return null;
		}
		
		ServerResource serverResource = ServerResource.getInstance(this.getApplicationContext());
		
		ArrayList<HashMap<String,String>> serverDataList = new ArrayList<HashMap<String,String>>();
		String resultURL="";
		
		try {
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("method", "post");
			
			// With user u1, yearsem y, courseID c and classHours h, a result query posts to
			// url/u1/y/c/h, while a new one in teacher mode posts to url/teacher/u1/y/c/h.
			if(queryType.equals("result")) {
				url = this.getResources().getString(R.string.URL_TEA_ROLLCALL_RESULT);
				String urlParam = globalVariable.UserID + "/" +bundle.getString("yearsem") + "/"+bundle.getString("courseID") + "/"+bundle.getString("classHours");
				
				resultURL = serverResource.getWebServiceDataUsingPost(url+ "/" + urlParam, params);
			} else {
				url = this.getResources().getString(R.string.URL_TEA_ROLLCALL_NEW);
				
				String urlParam = rcType + "/" + globalVariable.UserID + "/" +bundle.getString("yearsem") + "/"+bundle.getString("courseID") + "/"+bundle.getString("classHours");
				
				resultURL = serverResource.getWebServiceDataUsingPost(url + "/" + urlParam, params);
			}			
			
			// Replies of zero or one characters give an empty list, which showList treats as no
			// sheet yet and answers with the mode choice.
			if(resultURL.length()>1){
				JSONObject json = new JSONObject(resultURL);
				// A missing items object throws here and lands in the catch, leaving signinFlag at
				// its previous value.
				signinFlag = json.optJSONObject("items").optString("signinFlag");
				JSONArray serverData = json.optJSONObject("items").getJSONArray("data");
				for(int i=0;i<serverData.length();i++){
					HashMap<String,String> row = new HashMap<String,String>();
					
					// Null elements are skipped, and each value is stored as a trimmed string.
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
			handler.sendEmptyMessage(3000);
			// null rather than the rows parsed so far, so the handler shows neither rows nor the
			// mode choice after a failure.
			serverDataList = null;
		}
		
		return serverDataList;
	}
	
	/**
	 * Uploads the roll-call JSON built in initBtn and reports the server's answer in a dialog.
	 */
	private class RollCall4TeacherData extends AsyncTask <Integer, Integer, String> {
		
		/**
		 * Starts empty so that onPostExecute reports failure, rather than reading a missing list,
		 * when the request throws.
		 */
		private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		
		private ProgressDialog dialog;
		private String jsonString;
		
		public RollCall4TeacherData(String jsonString) {
			this.jsonString = jsonString;
			// Built in the constructor on the main thread; back and outside touches cannot cancel
			// it, so the screen stays blocked until onPostExecute dismisses it.
			dialog = new ProgressDialog(TeaCourseRollCallActivity.this);
	        dialog.setCancelable(false);
	        dialog.setTitle("上傳中...");
	        dialog.setMessage("請稍候");
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setIndeterminate(true);
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {	
			ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("method", "post");
				params.put("jsonData", jsonString);
				
				// Posts jsonData to URL_TEA_ROLLCALL/UserID and keeps the reply as a list of maps.
				resultList = serverResource.readServerData(getResources().getString(R.string.URL_TEA_ROLLCALL) +"/"+globalVariable.UserID, params);
				
			} catch (Exception e) {
				Log.d(TAG, "error is : " + e.toString());
			}

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			String resultStr = "";
			// Success needs the first row's result to be exactly "true"; an empty list, a missing
			// key or any other text shows the failure dialog.
			if(resultList.size() > 0) {
				resultStr = resultList.get(0).get("result");
			}
			if("true".equals(resultStr)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TeaCourseRollCallActivity.this);
		        builder.setTitle("上傳成功");
		        		
		        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		        
		        AlertDialog  dialog =  builder.create();
		        dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TeaCourseRollCallActivity.this);
		        builder.setTitle("上傳失敗");
		        		
		        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		        
		        AlertDialog  dialog =  builder.create();
		        dialog.show();
			}
		}
	}
	
	/**
	 * Closes student sign-in for the session named in the extras, and closes the screen once the
	 * server confirms.
	 */
	private class CloseRollCall4Teacher extends AsyncTask <Integer, Integer, String> {
		
		private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		
		private ProgressDialog dialog;
		
		public CloseRollCall4Teacher() {
			dialog = new ProgressDialog(TeaCourseRollCallActivity.this);
	        dialog.setCancelable(false);
	        dialog.setTitle("上傳中...");
	        dialog.setMessage("請稍候");
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setIndeterminate(true);
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {	
			ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("method", "post");
				
				// Same path as the result query, UserID/yearsem/courseID/classHours, for example
				// u1/y/c/h.
				String path = globalVariable.UserID + "/" +bundle.getString("yearsem") + "/"+bundle.getString("courseID") + "/"+bundle.getString("classHours");

				resultList = serverResource.readServerData(getResources().getString(
						R.string.URL_TEA_ROLLCALL_CLOSE)
						+ "/" + path, params);
				
			} catch (Exception e) {
				Log.d(TAG, "error is : " + e.toString());
			}

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			String resultStr = "";
			if(resultList.size() > 0) {
				resultStr = resultList.get(0).get("result");
			}
			
			if("true".equals(resultStr)) {	
				AlertDialog.Builder builder = new AlertDialog.Builder(TeaCourseRollCallActivity.this);
		        builder.setTitle("關閉成功");
		        		
		        // Only a confirmed close ends the screen; after a failure the teacher stays and
		        // can press the button again.
		        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeaCourseRollCallActivity.this.finish();
					}
				});
		        
		        AlertDialog  dialog =  builder.create();
		        dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(TeaCourseRollCallActivity.this);
		        builder.setTitle("關閉失敗");
		        		
		        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		        
		        AlertDialog  dialog =  builder.create();
		        dialog.show();
			}
		}
	}
}
