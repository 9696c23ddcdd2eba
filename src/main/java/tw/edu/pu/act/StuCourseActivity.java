/*
 * Lists the signed-in user's courses and lets them sign in to one course's roll call. onCreate
 * shows the progress dialog and starts GetServerData, which POSTs to the student course URL with
 * globalVariable.UserID appended, turns items.data into one map per course, and posts
 * CLOSE_PROGRESSBAR so the handler draws the list. Tapping a row asks for confirmation and runs
 * SignRollCall4Student with that row's yearsem, courseID and classHours as path segments. The
 * first returned row's "result" decides between the success and failure alerts, and fetch errors
 * post 3000, which offers a retry.
 */
package tw.edu.pu.act;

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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class StuCourseActivity extends BasicActivity {
	private static final String TAG = StuCourseActivity.class.getSimpleName();
	private ArrayList<HashMap<String, String>> serverDataList;
	private SimpleAdapter adapter;
	private ListView lv;
	private Bundle bundle; 
	private String url;
	private final int CLOSE_PROGRESSBAR = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		setTitle(getResources().getString(R.string.my_icon_title3));
		display = getWindowManager().getDefaultDisplay();
		lv = (ListView) findViewById(R.id.listView);
		url = getResources().getString(R.string.URL_STU_COURSE);
		progressDialog.show();
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}
	
	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			serverDataList = readServerDataList();
			// Posted even after a failure, behind the 3000 message, so the retry dialog is
			// followed by an empty or partial list.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
			
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break; 
			case 3000:
				new AlertDialog.Builder(StuCourseActivity.this)
				.setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Starts a new fetch; its CLOSE_PROGRESSBAR message dismisses the dialog
						// and rebuilds the list.
						new GetServerData().execute(1000);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}
				}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};        
	
	/**
	 * serverDataList is a list here whenever readServerDataList has run, since every path of that
	 * method returns one. Each row binds classHours, className and courseName to title1, title2
	 * and title3.
	 */
	private void showList() {
		adapter = new SimpleAdapter(this, serverDataList,
				R.layout.tea_course_page_list_item,
				new String[] {"classHours", "className", "courseName"},
				new int[] { R.id.title1, R.id.title2, R.id.title3 });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// final so the confirmation's click listener can still read the row after
				// onItemClick returns.
				final HashMap<String, String> data = (HashMap<String, String>) lv.getItemAtPosition(position);
				new AlertDialog.Builder(StuCourseActivity.this)
				.setTitle("是否簽到")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
					}
				})
				.setNegativeButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Only the negative button starts sign-in; the positive one just closes
						// the dialog.
						new SignRollCall4Student(data.get("yearsem"), data.get("courseID"), data.get("classHours")).execute(1000);
					}
				}).show();				
			}
		});
	}
	
	/**
	 * Without network it posts 2000 to mainHandler and returns an empty list, so showList builds
	 * an empty adapter.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		if(!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ServerResource sr = ServerResource.getInstance(getApplicationContext());
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "post");
			String response = sr.getWebServiceDataUsingPost(url+"/"+globalVariable.UserID, map);
			// A response of length 0 or 1 yields no rows. Otherwise it must be an object whose
			// "items" object holds a "data" array; if "items" is absent, optJSONObject returns
			// null and the next call throws into the catch.
			if(response.length() > 1){
				JSONObject jobj = new JSONObject(response);
				JSONArray jary = jobj.optJSONObject("items").getJSONArray("data");
				for (int i = 0; i < jary.length(); i++) {
					HashMap<String, String> tempMap = new HashMap<String, String>();
					if (!jary.isNull(i)) {
						JSONObject obj = jary.getJSONObject(i);
						Iterator<String> iter = obj.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							String value = obj.getString(key);
							tempMap.put(key, value.trim());
						}
						data.add(tempMap);
					}
				}
			}
		} catch (Exception e) {
			// Rows parsed before the exception are still returned and shown after the retry
			// dialog.
			Log.d(TAG, "Exception:" + e.toString());
			handler.sendEmptyMessage(3000); 
		}
		return data;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.tea_course_page;
	}
	
	/**
	 * Holds one course's path parts. The non-cancelable dialog blocks input from onPreExecute
	 * until onPostExecute.
	 */
	private class SignRollCall4Student extends AsyncTask<Integer, Integer, String> {
		private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		private String yearsem, courseID, classHours;
		private ProgressDialog dialog;
		
		public SignRollCall4Student(String yearsem, String courseID, String classHours) {
			this.yearsem = yearsem;	
			this.courseID = courseID;
			this.classHours = classHours;
			dialog = new ProgressDialog(StuCourseActivity.this);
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
			ServerResource sr = ServerResource.getInstance(getApplicationContext()); 
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("method", "post");
				// For example, user u1, yearsem 1131, course C01 and hours 3 give u1/1131/C01/3,
				// appended after a slash to the sign-in URL.
				String url_str = globalVariable.UserID+"/"+yearsem+"/"+courseID+"/"+classHours;
				resultList = sr.readServerData(getResources().getString(R.string.URL_STU_SIGNIN_ROLLCALL)+"/"+url_str, map);
			} catch (Exception e) {
				// A thrown request leaves resultList empty, which onPostExecute reports as
				// failure.
				Log.d(TAG, "error is : " + e.toString());
			}
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) { 
			String getResult = "";
			super.onPostExecute(result);
			dialog.dismiss();
			// Success needs the first row's "result" to equal "true" exactly; an empty list, a
			// missing key or any other value takes the failure branch.
			if(resultList.size() > 0) getResult = resultList.get(0).get("result");
			if("true".equals(getResult)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(StuCourseActivity.this); 
				alertDialog.setTitle("簽到成功"); 
				alertDialog.setNegativeButton("確定",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}
				}); 
				alertDialog.create().show(); 
			}else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(StuCourseActivity.this); 
				alertDialog.setTitle("簽到失敗"); 
				alertDialog.setNegativeButton("確定",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}
				}); 
				alertDialog.create().show(); 
			}
		}
	}
}
