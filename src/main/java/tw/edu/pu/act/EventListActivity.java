/*
 * Loads the account's event list from the server and shows it; tapping a row opens the member list
 * of that event. onCreate shows the progress dialog and starts GetServerData. Its background
 * thread fetches the list using the studentID and password from the launching intent's extras,
 * then posts CLOSE_PROGRESSBAR to handler. handler dismisses the dialog and binds serverDataList
 * on the main thread. A failed request also posts 3000, which offers a retry that runs a new
 * GetServerData.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.resource.ServerResource;

/**
 * 應用系統：活動簽到 (活動列表)
 * Lists the account's events; tapping one opens EventMemberListActivity with its title, sn and sid.
 */
public class EventListActivity extends BasicActivity {
	private static final String TAG = "EventListActivity";
	private final int CLOSE_PROGRESSBAR = 10; // doInBackground 完成後通知 handler 關閉Bar
	/**
	 * Written by the background task and read by showList after the CLOSE_PROGRESSBAR message;
	 * each path of readServerDataList returns a list, so it is not null by the time it is shown.
	 */
	private ArrayList<HashMap<String, String>> serverDataList; // 活動列表(伺服器資料)
	private ListView lv;
	private Bundle bundle;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		setTitle("活動簽到");
		lv = (ListView) findViewById(R.id.listView);
		url = getResources().getString(R.string.URL_EVENT_LIST);

		progressDialog.show();
		// The argument 1000 is not read by doInBackground.
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			serverDataList = readServerDataList();
			// The list is assigned before this message is sent, because handler reads it in
			// showList.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the dialog first, whatever its code.
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			// 3000 comes from the catch in readServerDataList; doInBackground still sends
			// CLOSE_PROGRESSBAR afterwards, so the empty list is bound as well as the dialog being
			// shown.
			case 3000:
				new AlertDialog.Builder(EventListActivity.this)
					.setTitle("目前連線錯誤")
					.setMessage("選擇重新連線或取消連線")
					.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A retry repeats the whole load with a new task, because an AsyncTask
							// instance can be executed only once.
							progressDialog.show();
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
	 * 顯示活動列表
	 */
	private void showList() {
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
				R.layout.event_list_item,
				new String[] { "title", "date", "place" },
				new int[] { R.id.title1, R.id.title2, R.id.title3 });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row map comes from serverDataList, so sn and sid must be keys the server
				// data carries even though the row does not show them.
				HashMap<String, String> data = (HashMap<String, String>) lv.getItemAtPosition(position);
				Intent intent = new Intent(EventListActivity.this, EventMemberListActivity.class);
				intent.putExtra("title", data.get("title"));
				intent.putExtra("sn", data.get("sn"));
				intent.putExtra("sid", data.get("sid"));
				startActivity(intent);
			}
		});
	}

	private ArrayList<HashMap<String, String>> readServerDataList() {
		// With no network, mainHandler gets 2000 and an empty list is returned, so the page shows
		// no rows and no retry dialog.
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ServerResource server = ServerResource.getInstance(getApplicationContext());
		try {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("method", "post");
			dataMap.put("studentID", bundle.getString("studentID"));
			dataMap.put("password", bundle.getString("password"));
			return server.readEventListData(url, dataMap);
		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
			handler.sendEmptyMessage(3000);
		}
		return new ArrayList<HashMap<String, String>>();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.event_list_page;
	}
}
