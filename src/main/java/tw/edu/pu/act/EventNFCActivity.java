/*
 * Records student card taps for one event and sends them as check-ins. Each NFC read becomes a
 * JSON object holding the event's sn and sid from the extras, the card's hex id, and the read's
 * date and time. It is appended to a JSON array kept as a string in the "Data" preferences under
 * the key TAG. UploadCheckIn sends that array's entries oldest first and removes each one once it
 * is answered. With no network a read waits in the array until the network receiver starts an
 * upload. The top rows show the member of the last answer, and the fourth row shows the count
 * still unsent.
 */
package tw.edu.pu.act;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

/**
 * 應用系統：活動簽到 (刷卡簽到)
 * Shows the member row it is opened with. Each student card read over NFC goes into the list of
 * reads not yet sent (kept in the "Data" preferences) and is sent to the event's check-in; with no
 * network it stays there (message 2001) and is sent when the network is back.
 */
public class EventNFCActivity extends BasicActivity {
	private static final String TAG = "EventNFCActivity";
	private Bundle bundle;
	/**
	 * The array string outlives the activity, so reads left from an earlier visit are sent with
	 * the next upload.
	 */
	private SharedPreferences sharedData; // 未上傳名單
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private TextView title1, title2, title3, title4;

	// 網路恢復時上傳未上傳名單
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity broadcasts come on each network change; an upload starts only when a
			// network is up and something is waiting.
			if (isNetworkAlive() && readUnsentList().length() > 0) {
				new UploadCheckIn().execute(1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		sharedData = getSharedPreferences("Data", MODE_PRIVATE);
		setTitle("刷卡簽到");

		title1 = (TextView) findViewById(R.id.title1);
		title2 = (TextView) findViewById(R.id.title2);
		title3 = (TextView) findViewById(R.id.title3);
		title4 = (TextView) findViewById(R.id.title4);
		// These rows show the extras name, dept and title3 until a check-in answer replaces them.
		showMember(bundle.getString("name"), bundle.getString("dept"), bundle.getString("title3"));
		showUnsent();

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_ACTIVITY_SINGLE_TOP delivers the tag intent to this running instance through
		// onNewIntent instead of starting a new one.
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		Log.d(TAG, "onCreate End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Null filters and tech lists make this activity receive every tag discovered while it
			// is in the foreground.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null) {
			// Dispatch is turned off here, while the activity is still resumed, and turned back on
			// in onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	/**
	 * 刷卡: the card's id, as hex, is kept with the event and the time of the read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		StringBuilder card = new StringBuilder();
		// Each id byte becomes two uppercase hex digits, with negative bytes printed unsigned: a
		// byte of -1 prints as FF, so a 4-byte id gives 8 characters.
		for (byte b : tag.getId()) {
			card.append(String.format("%02X", b));
		}
		Date now = new Date();
		try {
			JSONObject read = new JSONObject();
			read.put("sn", bundle.getString("sn"));
			read.put("sid", bundle.getString("sid"));
			read.put("card", card.toString());
			read.put("checkInDate", new SimpleDateFormat("yyyy/MM/dd").format(now));
			read.put("checkInTime", new SimpleDateFormat("HH:mm:ss").format(now));
			// The read-append-save runs under the activity's lock, the same lock the uploader
			// holds while removing an entry, so neither overwrites the other's array.
			synchronized (this) {
				saveUnsentList(readUnsentList().put(read));
			}
		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
		}

		// The read is already saved at this point, so it is kept either way; with a network, the
		// upload sends it along with anything older.
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2001); // 無網路，暫存於未上傳名單
			showUnsent();
		} else {
			new UploadCheckIn().execute(1000);
		}
	}

	private void showMember(String name, String dept, String checkIn) {
		title1.setText(name);
		title2.setText(dept);
		title3.setText("簽到時間：" + checkIn);
	}

	private void showUnsent() {
		title4.setText("未上傳名單：" + readUnsentList().length() + " 筆");
	}

	/**
	 * A missing or unparsable string yields an empty array, so callers can append to the result or
	 * test its length without checks.
	 */
	private synchronized JSONArray readUnsentList() {
		try {
			return new JSONArray(sharedData.getString(TAG, "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private synchronized void saveUnsentList(JSONArray list) {
		// commit writes synchronously, so the array is stored before the lock is released.
		sharedData.edit().putString(TAG, list.toString()).commit();
	}

	/**
	 * Sends the reads not yet sent, oldest first; a read leaves the list once the server has
	 * answered it. A failed request stops the upload and keeps the rest.
	 */
	private class UploadCheckIn extends AsyncTask<Integer, Integer, String> {
		/**
		 * The answer to the latest request; null when the server returned no rows for that card.
		 */
		private HashMap<String, String> member;
		private int answered = 0;

		@Override
		protected String doInBackground(Integer... params) {
			ServerResource server = ServerResource.getInstance(getApplicationContext());
			JSONArray list;
			// The array is reloaded on each pass, so reads added during the upload are sent in the
			// same run.
			while ((list = readUnsentList()).length() > 0) {
				try {
					JSONObject read = list.getJSONObject(0);
					HashMap<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("method", "post");
					dataMap.put("card", read.getString("card"));
					dataMap.put("checkInDate", read.getString("checkInDate"));
					dataMap.put("checkInTime", read.getString("checkInTime"));
					// The URL is the check-in base followed by /sn/sid of the read's own event.
					ArrayList<HashMap<String, String>> items = server.readServerData(
							getResources().getString(R.string.URL_EVENT_CHECKIN) + "/" + read.getString("sn") + "/" + read.getString("sid"),
							dataMap);
					// 非本活動成員的卡片沒有資料
					member = items.size() > 0 ? items.get(0) : null;
					answered++;
				} catch (Exception e) {
					Log.d(TAG, "Error:" + e.toString());
					// On failure the entry stays at the head of the array, so the next upload
					// retries it first.
					break;
				}
				synchronized (EventNFCActivity.this) {
					// The array is read again before dropping index 0, because reads appended
					// since list was loaded must be kept at the end.
					JSONArray rest = readUnsentList();
					rest.remove(0);
					saveUnsentList(rest);
				}
			}
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the last answer is shown: after three reads are sent, the toast names the third
			// card's member, or reports that card as not on the list.
			if (answered > 0 && member != null) {
				showMember(member.get("name"), member.get("dept"), member.get("checkInDate") + " " + member.get("checkInTime"));
				Toast.makeText(EventNFCActivity.this, member.get("name") + " 簽到成功", Toast.LENGTH_SHORT).show();
			} else if (answered > 0) {
				Toast.makeText(EventNFCActivity.this, "簽到失敗，此卡片不在活動名單中", Toast.LENGTH_SHORT).show();
			}
			showUnsent();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.event_nfc_page;
	}
}
