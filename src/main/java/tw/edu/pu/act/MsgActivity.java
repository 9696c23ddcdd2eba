/*
 * Lists the user's messages from the server and lets them be deleted. onCreate shows the progress
 * dialog and starts GetServerData. It posts the account to the message URL, then parses the reply
 * on the main thread and sends CLOSE_PROGRESSBAR to draw the list. removeMsgData starts
 * RemoveServerData, and success sends DELETE_SUCCESSFUL, whose button reloads the list. Network
 * errors reach the handler as code 3000 or DELETE_FAIL, each with a retry dialog; an offline
 * device sends code 2000 to mainHandler instead. progressDialog, serverDataList, url and
 * removeServerData are shared across these steps.
 */
package tw.edu.pu.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.adapter.MsgListViewAdapter;
import tw.edu.pu.resource.ServerResource;

public class MsgActivity extends BasicActivity {
	private static final String TAG = MsgActivity.class.getSimpleName();
	private MyApplication globalVariable;
	private ListView lv;
	private ArrayList<HashMap<String, String>> serverDataList;
	private RemoveServerData removeServerData;
	private String url;

	/**
	 * Message codes for the handler below; it also handles 3000, the read error.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	private final int DELETE_SUCCESSFUL = 20;
	private final int DELETE_FAIL = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.icon_title_8));
		globalVariable = (MyApplication) getApplication();
		url = getResources().getString(R.string.URL_MSG_DATA);
		progressDialog.show();
		new GetServerData().execute(1000);
	}

	public void showList() {
		lv = (ListView) findViewById(R.id.listView);
		// Each row shows an item's "message" and "sendTime" values in title1 and title2.
		MsgListViewAdapter mItems = new MsgListViewAdapter(this, serverDataList,
				R.layout.msg_page_list_item, new String[] { "message",
						"sendTime" }, new int[] { R.id.title1, R.id.title2 });
		lv.setAdapter(mItems);
	}

	public void removeMsgData(String msgID) {
		Log.d(TAG, "removeMsgData start ");
		progressDialog.show();
		removeServerData = new RemoveServerData(msgID);
		// Kept in a field so the DELETE_FAIL retry can rebuild the task with the same message id.
		removeServerData.execute(1000);

		Log.d(TAG, "removeMsgData end ");
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed for every code, including the ones that then open a dialog.
			progressDialog.dismiss();
			// A screen that has been left shows nothing more.
			if (isFinishing()) return;
			switch (msg.what) {
			case CLOSE_PROGRESSBAR: {
				showList();
				break;
			}

			case DELETE_SUCCESSFUL: {
				new AlertDialog.Builder(MsgActivity.this)
						.setTitle("刪除成功")
						.setPositiveButton("確定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Reloading after a delete removes the deleted message
										// from the list.
										progressDialog.show();
										new GetServerData().execute(1000);

									}
								}).show();
				break;
			}

			case DELETE_FAIL: {// 目前連線錯誤
				new AlertDialog.Builder(MsgActivity.this)
						.setTitle("刪除失敗,目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										progressDialog.show();
										// The right side of the next line reads the old task's
										// msgId before the field is overwritten, so the retry
										// deletes the same message.
										removeServerData.cancel(true);
										// an AsyncTask runs only once, so retry with a new task
										removeServerData = new RemoveServerData(removeServerData.msgId);
										removeServerData.execute(1000);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();

				break;
			}

			// Sent by readServerDataList when the request throws; the retry starts a fresh
			// GetServerData.
			case 3000:
				new AlertDialog.Builder(MsgActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										progressDialog.show();
										new GetServerData().execute(1000);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/** -----------------------------查詢使用者已記錄資料------------------------------------- */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		private String returnCode;
		private String resultString;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The network call runs on the worker thread and the reply is kept in a field for
			// onPostExecute; the returned text is only a fixed label.
			resultString = readServerDataList();
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or non-JSON reply gives "" here, so the list stays as it was and only the
			// dialog closes.
			returnCode = parseReturnCode(resultString);
			Log.d(TAG, "GetServerData returnCode is " + returnCode);
			if ("true".equals(returnCode)) {
				serverDataList = parseData(resultString);

				handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			} else {
				progressDialog.dismiss();
			}

			super.onPostExecute(result);
		}
	}

	/** -----刪除訊息-------- */
	private class RemoveServerData extends AsyncTask<Integer, Integer, String> {
		private String returnCode;
		private String msgId;

		public RemoveServerData(String msgID) {
			this.msgId = msgID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The reply is parsed on the worker thread here, so onPostExecute only has to check
			// the code.
			returnCode = parseReturnCode(removeServerData(msgId));

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "RemoveServerData returnCode is " + returnCode);
			if ("true".equals(returnCode)) {
				handler.sendEmptyMessage(DELETE_SUCCESSFUL);
			} else {
				// A failed request also sends DELETE_FAIL from removeServerData, which shows the
				// retry dialog after this dismiss.
				progressDialog.dismiss();
			}

			super.onPostExecute(result);
		}
	}

	private String readServerDataList() {
		// Offline, code 2000 goes to the base class handler and the empty reply leads to "" as the
		// return code.
		if (!this.isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return "";
		}

		ServerResource instance;
		ArrayList<String> params = new ArrayList<String>();
		String answer = "";

		instance = ServerResource.getInstance(getApplicationContext());

		try {

			HashMap<String, String> parameter = new HashMap<String, String>();
			Log.d(TAG, "globalVariable.regId is " + globalVariable.regId);
			// The "t" parameter is sent only when a registration id is stored.
			if (!globalVariable.regId.equals("")) {
				parameter.put("t", globalVariable.regId);
			}
			parameter.put("account", globalVariable.UserID);
			parameter.put("method", "post");
			// url is rewritten on every call because removeServerData sets it to the removal
			// address.
			url = getResources().getString(R.string.URL_MSG_DATA);

			answer = instance.getWebServiceDataUsingPost(url, parameter);
		} catch (Exception e) {
			handler.sendEmptyMessage(3000);
		}

		return answer;
	}

	private String removeServerData(String msgID) {
		if (!this.isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return "";
		}

		ServerResource instance;
		String answer = "";

		instance = ServerResource.getInstance(getApplicationContext());

		try {

			HashMap<String, String> parameter = new HashMap<String, String>();
			Log.d(TAG, "globalVariable.regId is " + globalVariable.regId);
			if (!globalVariable.regId.equals("")) {
				parameter.put("t", globalVariable.regId);
			}
			parameter.put("account", globalVariable.UserID);
			parameter.put("msgID", msgID);
			parameter.put("method", "post");
			url = getResources().getString(R.string.URL_REMOVE_MSG_DATA);

			answer = instance.getWebServiceDataUsingPost(url, parameter);

		} catch (Exception e) {
			handler.sendEmptyMessage(DELETE_FAIL);
		}

		return answer;
	}

	/**
	 * Reads the "items" array. Each non-null object becomes a map of trimmed string values. A JSON
	 * error keeps the entries read so far; a reply without items gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> parseData(String jsonString) {
		JSONObject jsonObject;
		ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray readMap = jsonObject.optJSONArray("items");

			// A reply without an "items" array leaves readMap null and the list empty.
			for (int i = 0; readMap != null && i < readMap.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (!readMap.isNull(i)) {
					jsonObject = readMap.getJSONObject(i);

					Iterator<String> iter = jsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jsonObject.getString(key);
						value = value.trim();
						map.put(key, value);
					}
					mapList.add(map);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "parseData error is " + e.toString());
		}

		return mapList;
	}

	public String parseReturnCode(String jsonString) {
		JSONObject jsonObject;
		String code = "";
		try {
			// An empty reply throws here, giving "". optString gives "" for a missing key and
			// turns {"result":true} into "true", which the callers compare against.
			jsonObject = new JSONObject(jsonString);
			code = jsonObject.optString("result");
		} catch (JSONException e) {
			Log.d(TAG, "parseReturnCode error is " + e.toString());
		}

		return code;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.msg_page;
	}
}
