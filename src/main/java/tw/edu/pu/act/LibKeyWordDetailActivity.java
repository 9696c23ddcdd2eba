/*
 * Shows the details of one library title and the copies the library holds, and lets the user
 * reserve a copy. onCreate fills the header from intent extras, shows the progress dialog and
 * starts GetServerData. On a worker thread, readServerDataList fetches the raw response and
 * parseGdata turns it into serverDataList. A CLOSE_PROGRESSBAR message then brings control back to
 * handler, which calls showList on the main thread. The methodName field switches every step
 * between listing copies ("detail") and reserving itemid ("reserveBook"), so it must be set before
 * a task starts.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.adapter.LibKeyWordDetailListViewAdapter;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class LibKeyWordDetailActivity extends BasicActivity {
	private static final String TAG = LibKeyWordDetailActivity.class.getSimpleName();

	private ListView lv;
	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;
	private Bundle bundle;
	private String url;
	private String isSuccess;
	private String cause;
	/**
	 * Message code posted after every fetch, whether it succeeded or not; 3000 marks a connection
	 * error and 2000 goes to the base class's mainHandler.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	/**
	 * Nothing shown sets this back to "detail", so once a reservation has been made, every later
	 * fetch on this screen is a reservation.
	 */
	private String methodName = "detail";
	/**
	 * Written on the main thread by updateBookingData or onActivityResult, and read on the worker
	 * thread to build the reservation URL.
	 */
	private String itemid="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		
		globalVariable = (MyApplication) getApplication();
		bundle = getIntent().getExtras();
		super.setTitle(bundle.getString("title"));
		url = this.getResources().getString(R.string.URL_SEARCHBOOK_DETAIL_DATA);
		initBookInfo();
		// handler dismisses this dialog on the next message the task posts, so it is shown before
		// each execute.
		progressDialog.show();
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	/**
	 * Asks the user to confirm reserving the copy described by map, showing its location and
	 * barcode. itemid is stored in the field first because the confirm listener and
	 * readServerDataList both read it from there. Without a login, and unless isDebug is set,
	 * confirming opens AuthorizationActivity with request code 100 and passes itemid along so it
	 * comes back in the result.
	 */
	public void updateBookingData(HashMap<String,String > map){
		itemid = map.get("itemid");
		Log.d(TAG,"updateBookingData and itemid is "+itemid);
		final AlertDialog.Builder builder = new AlertDialog.Builder(LibKeyWordDetailActivity.this);
		String msg = "館藏地:"+map.get("locationName")+"\n"+"條碼號:"+map.get("itemnumber");
		builder.setTitle("預約資訊");
		builder.setMessage(msg);
		builder.setPositiveButton("預約",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (!globalVariable.isLoginV2 && !isDebug) {
							Intent it = new Intent(
									LibKeyWordDetailActivity.this,
									AuthorizationActivity.class);
							it.putExtra("title", "館藏查詢");
							it.putExtra("itemid", LibKeyWordDetailActivity.this.itemid);
							startActivityForResult(it, 100);
						} else {
							methodName = "reserveBook";
							progressDialog.show();
							new GetServerData().execute(1000);
							
						}
					}
				});
		builder.setNegativeButton("離開",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});

		builder.show();
	}
	@Override
	public void onActivityResult(final int requestcode,final int resultcode,final Intent data){
		Log.d(TAG, "onActivityResult start");
		// The request code is not checked, so any activity that returns RESULT_OK with an itemid
		// extra starts a reservation for that id.
		if(resultcode == Activity.RESULT_OK){
			itemid = data.getStringExtra("itemid");
			Log.d(TAG, "onActivityResult itemid is "+itemid);
			methodName = "reserveBook";
		progressDialog.show();
		new GetServerData().execute(1000);
		}
	}
	/**
	 * The header comes only from the extras title1 to title6, plus a cover image stored on the
	 * device under the mId value; no request is made for it.
	 */
	private void initBookInfo() {
		TextView title1 = (TextView) findViewById(R.id.title1);
		TextView title2 = (TextView) findViewById(R.id.title2);
		TextView title3 = (TextView) findViewById(R.id.title3);
		TextView title4 = (TextView) findViewById(R.id.title4);
		TextView title5 = (TextView) findViewById(R.id.title5);
		TextView title6 = (TextView) findViewById(R.id.title6);
		title1.setText(bundle.getString("title1"));
		title2.setText(bundle.getString("title2"));
		title3.setText(bundle.getString("title3"));
		title4.setText(bundle.getString("title4"));
		title5.setText(bundle.getString("title5"));
		title6.setText(bundle.getString("title6"));
		ImageView imgView = (ImageView) findViewById(R.id.image01);
		Bitmap bt = ImageTool.getBitmapFromStorage(this, bundle.getString("mId"));
		imgView.setImageBitmap(bt);

	}

	/**
	 * Runs on the main thread after each fetch. In reservation mode only a centred toast is shown,
	 * and on failure the server's cause is appended; cause is "" when the response could not be
	 * read.
	 */
	private void showList() {

		lv = (ListView) findViewById(R.id.listView);

		if ("reserveBook".equals(methodName)) {
			if ("1".equals(isSuccess)) {

				Toast toast = Toast.makeText(this, "預約成功", Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			} else {
				Toast toast = Toast.makeText(this, "預約失敗\n" + cause,
						Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			// Display strings are added to each server map in place, so the adapter keys title1 to
			// title5 sit beside the raw fields. Any status containing 借出 is replaced as a whole by
			// 已被外借.
			for(HashMap<String, String> map:serverDataList){
				String status = map.get("inventoryStatus");
				if(status.contains("借出")){
					status="已被外借";
				}else{
					status = map.get("inventoryStatus");
				}
				map.put("title1", "索書號:" + map.get("callNumber"));
				map.put("title2", "條碼號:" + map.get("itemnumber"));
				map.put("title3", "典藏地:" + map.get("locationName"));
				map.put("title4", "借閱狀況:" + status);
				map.put("title5", "預約人數:" + map.get("reserveCount"));
			}
			LibKeyWordDetailListViewAdapter adapter = new LibKeyWordDetailListViewAdapter(
					LibKeyWordDetailActivity.this, serverDataList ,
					R.layout.lib_keyword_detail_list_item,
					new String[] { "title1", "title2", "title3", "title4",
							"title5" }, new int[] { R.id.title1, R.id.title2,
							R.id.title3, R.id.title4, R.id.title5 });
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {

					HashMap<String, String> map = (HashMap<String, String>) lv
							.getItemAtPosition(position);

				}
			});
		}
	}

	/**
	 * Resets isSuccess and cause, then reads items.isSuccess. Copy rows come from
	 * items.result[0].items, and each non-null object becomes a map of trimmed string values. In
	 * detail mode the rows are read whatever isSuccess holds. In reservation mode they are read
	 * only when it is "1"; otherwise cause is read from items.result.cause. Input of length 0 or 1
	 * gives an empty list, and an exception is logged and returns the rows gathered so far.
	 */
	private ArrayList<HashMap<String, String>> parseGdata(String JsonText) {
		ArrayList<HashMap<String, String>> temList = new ArrayList<HashMap<String, String>>();
		isSuccess = "";
		cause = "";
		try {

			if (JsonText.length() > 1) {

				JSONObject value = new JSONObject(JsonText).getJSONObject("items");
				isSuccess = value.getString("isSuccess");
				Log.d(TAG, "isSuccess is " + isSuccess);
				if(isSuccess.equals("1")||!methodName.equals("reserveBook")){

					JSONArray values = value.getJSONArray("result").getJSONObject(0)
							.getJSONArray("items");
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
				}else{

					cause = value.getJSONObject("result").getString("cause");

				}
			}

		} catch (Exception e) {
			Log.d(TAG, "praseGdata Exception:" + e.toString());
		}
		return temList;
	}

	/**
	 * Runs on the worker thread and returns the raw response, or "" when the device is offline or
	 * the request throws. When offline it sends 2000 to mainHandler; when the request throws it
	 * sends 3000 to handler, which offers a retry.
	 */
	private String readServerDataList() {
		ServerResource sws = ServerResource
				.getInstance(getApplicationContext());
		String temJson = "";
		if (isNetworkAlive()) {
			try {
				HashMap<String, String> parameter = new HashMap<String, String>();
				if (methodName.equals("detail")) {
					url = this.getResources().getString(
							R.string.URL_SEARCHBOOK_DETAIL_DATA);
					List<String> mlist = new ArrayList<String>();
					mlist.add(bundle.getString("mId"));
					// Detail mode sends a GET with mId as the single path value.
					temJson = sws.getWebServiceDataUsingGet4Rest(url, mlist);
					return temJson;

				} else {

					url = this.getResources().getString(R.string.URL_RESERVE_BOOK);
					Log.d(TAG, "globalVariable.UserID is : "
							+ globalVariable.UserID);
					// UserID "u1" and itemid "123" give ".../reserve_book/u1/123/2".
					String finalurl = url + "/" + globalVariable.UserID + "/"
							+ itemid + "/2";
					Log.d(TAG, "finalurl is : " + finalurl);
					// The reservation POSTs an empty parameter map, because all of its data
					// travels in the path.
					temJson = sws.getWebServiceDataUsingPost(finalurl, parameter);
					return temJson;

				}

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
	 * Fetching and parsing both run in doInBackground, and the result is handed over by message
	 * rather than through onPostExecute. After a failed request, handler gets 3000 first and then
	 * CLOSE_PROGRESSBAR, so both the retry dialog and showList run.
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			serverDataList = parseGdata(readServerDataList());
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		}

	}

	/**
	 * Built in a field initializer with the no-argument Handler constructor, so it is bound to the
	 * thread that creates the activity, and showList and the dialogs run there.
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
				new AlertDialog.Builder(LibKeyWordDetailActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										progressDialog.show();
										// The retry uses the current methodName, so a failed
										// reservation is retried as a reservation.
										new GetServerData().execute(1000);

									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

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

		// While isLock is set, leaving the screen clears the shared login flag and password, so
		// the next reservation goes through AuthorizationActivity again unless isDebug is set.
		if (globalVariable.isLock == true) {
			globalVariable.isLoginV2 = false;
			globalVariable.UserPassWord = "";
		}

		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lib_keyword_detail_page;
	}

}
