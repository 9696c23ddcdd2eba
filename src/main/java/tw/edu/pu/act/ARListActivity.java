/*
 * Shows nearby points of interest for one of seven categories, sorted by distance, with each row's
 * direction refreshed from the orientation sensor. The data comes either from the launching
 * intent's extras or from a background GetPoiFromServer task. That task reads the JSON cached in
 * SharedPreferences, then the server, and posts a result code to handler. handler rebuilds the
 * list on the main thread and starts the sensor listener if the screen is in front. The
 * serverDataList and type fields are shared by the list, the category buttons and the AR and map
 * switch buttons, which hand both to the next activity.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.adapter.ARListViewAdapter;
import tw.edu.pu.facade.GPSFacade;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class ARListActivity extends BasicActivity {

	private static final String TAG = "ARListActivity";
	/**
	 * Message code posted when the fetch returned at least one item; 1013 means an empty result
	 * and 3000 a server exception.
	 */
	private final int WORK_UPDATE= 1001;
	private ListView lv;
	private SimpleAdapter adapter;
	private GPSFacade gpsFacade;
	private Bundle bundle;
	private SharedPreferences sharedData;
	private SensorManager sensorManager;
	/**
	 * Kilometre format, e.g. 1534 m gives 1.534 and prints as "1.5".
	 */
	private DecimalFormat kmFormatter = new DecimalFormat(".0");
	/**
	 * Whole-metre format, e.g. 423.7 prints as "424".
	 */
	private DecimalFormat mFormatter = new DecimalFormat("#");
	private ArrayList<HashMap<String, String>> serverDataList;
	private boolean rearCam;
	private boolean frontCam;
	//預設顯示校園列表 type=6
	private int type = 6;
	/**
	 * Parallel to queryNameAry, buttonIdAry and buttonAry: button i shows queryNameAry[i] and
	 * filters on type queryTypeAry[i], so index 0 is type 6.
	 */
	private int[] queryTypeAry = {6,0,1,2,3,4,5};
	private String[] queryNameAry = {"校園地標","食","衣","住","行","育","樂"};
	private Button[] buttonAry = new Button[7];
	private int[] buttonIdAry = {R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5,R.id.btn6,R.id.btn7};
	/**
	 * Only set here, so the network dialog's "en" branches are not taken and the Chinese text
	 * shows.
	 */
	private String currentLocale="zh-tw";
	// Whether the screen is in front: a result that comes in after onPause leaves the compass off.
	private boolean isResumed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Mode 0 is a private preferences file; the raw POI response is cached in it under the key
		// TAG.
		sharedData = this.getSharedPreferences("Data", 0);

		bundle = getIntent().getExtras();					//預設為 null

		setTitle(getResources().getString(R.string.icon_title_school));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	//全螢幕

		lv = (ListView) findViewById(R.id.arListView);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);			//手機感測器元件

		gpsFacade = GPSFacade.getInstance(getApplicationContext());			//透過GPS或AGPS定位
		// Without a location the activity ends before any button is wired or any fetch is started.
		if(gpsFacade.getLocation() == null){
			Toast msg = Toast.makeText(ARListActivity.this, "無法取得GPS資料,請確定GPS及網路已開啟", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			finish();
			return;
		}

		initTypeBtn();  //initial 七個按鈕顯示與功能
		initFunctionBtn();  //initial AR與地圖切換

		checkBundle();  //檢查bundle是不是null
	}

	/**
	 * Created on the main thread, so list and dialog updates from the background task run there;
	 * the progress dialog is dismissed for every message code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
				case 1013: {
					showList();
					if (isResumed) sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
					progressDialog.dismiss();
					break;
				}
				case WORK_UPDATE : {
					showList();
					if (isResumed) sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
					break;
				}
				// On a server exception getPoi returns the cached list, so this shows it and
				// offers a retry that starts a fresh task; the task's own 1001 or 1013 message
				// follows this one.
				case 3000 : {
					showList();
					if (isResumed) sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
					new AlertDialog.Builder(ARListActivity.this)
						.setTitle(currentLocale.equals("en")?"Network Error":"目前連線錯誤")
						.setMessage(currentLocale.equals("en")?"Please Retry":"選擇重新連線或取消連線")
						.setPositiveButton(currentLocale.equals("en")?"Retry":"重新連線", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.show();
								GetPoiFromServer mUpdate = new GetPoiFromServer();
								mUpdate.execute(100);
							}
						}).setNegativeButton(currentLocale.equals("en")?"Cancell":"取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					break;
				}
			}
			super.handleMessage(msg);

		}

	};

	/**
	 * The argument 100 and the returned string are not read; only the posted handler message
	 * matters.
	 */
	private class GetPoiFromServer extends AsyncTask<Integer, Integer, String> {
		//task前執行一次
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		//執行背景執行緒
		@Override
		protected String doInBackground(Integer... integers) {
			// Assigned on the background thread and read by showList once handler gets the
			// message.
			serverDataList = getPoi();
			if (serverDataList != null && serverDataList.size() > 0)
				handler.sendEmptyMessage(WORK_UPDATE);
			else
				handler.sendEmptyMessage(1013);
			return "更新完成";
		}

		//task完成後執行
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}
	}

	private void checkBundle(){
		// With no extras the list is fetched; extras come from the AR or map views, which pass the
		// same "serverDataList" and "type" keys that the switch buttons send.
		if (bundle == null) { //沒有 bundle 的話就更新
			setBtnColor(0); //0為校園地標
			Log.d(TAG,"bundle is null and go to UpdatePoiFromServer");
			progressDialog.show();
			GetPoiFromServer mUpdate = new GetPoiFromServer();
			mUpdate.execute(100);
		} else {	//有 bundle
			Log.d(TAG,"bundle is not null and go to showList method");
			// getInt gives 0 when the key is absent, and getTypeBtnIndex maps 0 to index 1.
			type = bundle.getInt("type");
			serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
			showList();
			setBtnColor(getTypeBtnIndex(type));
		}
	}

	private void initTypeBtn(){
		// One listener serves all seven buttons and finds the pressed index by matching the view
		// id against buttonIdAry.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button)v;
				int id = btn.getId();
				for(int i = 0; i< buttonIdAry.length;i++){  //找到index
					if(buttonIdAry[i] == id) {
						setBtnAction(i); //依據btn執行動作
						return;
					}
				}
			}
		};

		for(int i = 0; i< buttonAry.length;i++){
			buttonAry[i] = (Button)findViewById(buttonIdAry[i]);
			buttonAry[i].setText(queryNameAry[i]);
			buttonAry[i].setOnClickListener(listener);
		}
	}

	private void setBtnAction(int index){
		// Only re-filters the data already held; no new fetch is made.
		type = queryTypeAry[index]; //type 與 index 可以有不同變數
		setBtnColor(index);
		showList();
	}

	private void setBtnColor(int index){
		for(int i = 0; i< buttonAry.length;i++){
			if(i == index)
				buttonAry[i].setBackgroundResource(R.drawable.baseline_red);
			else
				buttonAry[i].setBackgroundColor(Color.WHITE);
		}
	}

	private int getTypeBtnIndex(int type){
		// Returns the last matching index, or 0 (campus landmarks) when type is not in
		// queryTypeAry, e.g. type 2 gives 3.
		int index = 0;
		Log.d(TAG,"type is "+type);
		for(int i = 0; i< queryTypeAry.length;i++){
			if(queryTypeAry[i] == type)
				index = i;
		}
		return index;
	}

	private void initFunctionBtn(){
		Button btn_list = (Button)findViewById(R.id.ar_list_icon);
		btn_list.setBackgroundResource(R.drawable.ar_list_icon_selected);
		Button btn_camera = (Button)findViewById(R.id.ar_view_icon);
		Button btn_map = (Button)findViewById(R.id.ar_map_icon);
		checkCamera();

		// The AR entry is hidden unless both a rear camera and the sensor exist.
		if(rearCam == false || isSensorExist == false){ //沒有相機或感測器自動隱藏AR按鈕
			RelativeLayout AR_Layout = (RelativeLayout)findViewById(R.id.ar_view_layout);
			AR_Layout.setVisibility(View.GONE);
		}

		class btnOnClickListener implements  View.OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent;
				// Both switches pass the full unfiltered list plus the current type, then finish
				// this activity.
				if(v.getId() == R.id.ar_view_icon)
					intent = new Intent(ARListActivity.this, ARViewActivity.class);
				else  // switch map
					intent = new Intent(ARListActivity.this, ARMapV2Activity.class);
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("type", type);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
			}
		}
		btn_camera.setOnClickListener(new btnOnClickListener());//切換到AR view
		btn_map.setOnClickListener(new btnOnClickListener());//切換到AR地圖
	}

	//檢查相機
	public void checkCamera(){
		Log.d(TAG,"checkCamera is start ");
		PackageManager packageManager = this.getPackageManager();
		frontCam = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		rearCam = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		Log.d(TAG,"frontCam is "+frontCam +" and rearCam is "+rearCam);
	}

	// 方向感測器事件發生改變
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		// Starts at listener creation, so the first update needs 500 ms after that.
		long time = new Date().getTime();
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				if(adapter != null) {
					long currentTime = new Date().getTime();
					if(currentTime - time > 500) { //每500毫秒更新一次
						synchronized (this) {
							// Relative angle is azimuth minus the item's bearing, e.g. facing 90
							// with bearing 30 stores "60.0"; the value is not wrapped and may be
							// negative.
							double azimuth = event.values[0];
							for (int i = 0; i < adapter.getCount(); i++) {
								HashMap<String, String> h = (HashMap<String, String>) adapter.getItem(i);
								double angle = Double.valueOf(h.get("aa"));
								double diff = azimuth - angle;
								h.put("angle", "" + diff);
							}
							adapter.notifyDataSetChanged();
							time = currentTime;
						}
					}
				}
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	//顯示列表
	@SuppressWarnings("unchecked")
	private void showList() {
		// With no data the previous adapter, if any, stays on screen.
		if (serverDataList == null || serverDataList.size() == 0)
			return;
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		// The kept maps are the same objects held in serverDataList, so the keys added below also
		// travel with that list to other activities.
		for (HashMap<String, String> h : serverDataList) {	//只取同類型
			// Each item needs a numeric "type" string for parseInt to succeed.
			if (type == Integer.parseInt(h.get("type"))) {
				dataList.add(h);
			}
		}
		final double DEFAULT_LAT = Double.valueOf(getResources().getString(R.string.school_door_latitude));
		final double DEFAULT_LON = Double.valueOf(getResources().getString(R.string.school_door_longitude));
		// The school door coordinates from resources are used when the GPS facade has no fix.
		double lat = DEFAULT_LAT;
		double lon = DEFAULT_LON;
		Location location = gpsFacade.getLocation();
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
		}
		for (int i = 0; i < dataList.size(); i++) {
			HashMap<String, String> h = dataList.get(i);
			float[] results = new float[2];
			// results[0] is the distance in metres and results[1] the initial bearing in degrees.
			Location.distanceBetween(lat, lon, Double.parseDouble(h.get("latitude")), Double.parseDouble(h.get("longitude")), results);	//distance
			h.put("aa", "" + results[1]);	//方位角

			double d = results[0];
			String out = "";
			// Over 1000 m switches to km, e.g. 1534 shows "1.5km" while exactly 1000 shows
			// "1000m".
			if (d > 1000)
				out = kmFormatter.format(d / 1000) + "km";
			else
				out = mFormatter.format(d) + "m";
			// Raw metres kept as a string so the comparator sorts by number, not by the formatted
			// text.
			h.put("distance", d + "");			//再轉回去以利排序用
			h.put("d", out);
			// Reset to 0 until the sensor listener writes a relative direction.
			h.put("angle", "0");				//角度
		}
		// Sorts nearest first.
		Collections.sort(dataList, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return Double.compare(Double.parseDouble(lhs.get("distance")), Double.parseDouble(rhs.get("distance")));
			}
		});

		ColorDrawable sage = new ColorDrawable(Color.GRAY);
		lv.setDivider(sage);
		lv.setDividerHeight(ImageTool.dip2px(this, 0.5f));

		String t[] = new String[]{"title", "pic","d"};
		int[] i = new int[]{R.id.title, R.id.imageView,R.id.distance};
		// The map keys in t fill the views in i by position: title, picture and formatted
		// distance.
		adapter = new ARListViewAdapter(getApplicationContext(), dataList, isPad?R.layout.ar_list_item_pad:R.layout.ar_list_item_phone, t,i);
		((ARListViewAdapter)adapter).setSensorExist(isSensorExist);
		lv.setAdapter(adapter);
		// The new adapter and filtered list are handed to the GPS facade on every rebuild.
		gpsFacade.addToUpdateARList(adapter, dataList, true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				HashMap<String, String> h = (HashMap<String, String>) lv.getItemAtPosition(i);
				Intent intent = new Intent(ARListActivity.this, PoiContentViewActivity.class);
				// Every key, including the derived distance and angle fields, goes to the detail
				// page as a string extra.
				for (String s : h.keySet())
					intent.putExtra(s, h.get(s));
				startActivity(intent);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		if(isPad)
			return R.layout.ar_list_page_pad;
		else
			return R.layout.ar_list_page_phone;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume sensorMan.registerListener");
		// Set before registering so handler messages arriving while in front may also start the
		// sensor.
		isResumed = true;
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
		gpsFacade.requestGPSLocationUpdates(100, 1);
		gpsFacade.requestNetworkLocationUpdates(100, 1);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause:sensorMan.unregisterListener");
		// Cleared first so a fetch result arriving after this point does not turn the compass back
		// on.
		isResumed = false;
		sensorManager.unregisterListener(sensorEventListener);
		gpsFacade.removeUpdates();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(sensorManager != null){
			Log.d(TAG, "onDestroy:sensorMan.unregisterListener");
			sensorManager.unregisterListener(sensorEventListener);
		}
		gpsFacade.removeUpdates();
	}

	//取得POI
	private ArrayList<HashMap<String, String>> getPoi() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list = readSharedPreferencesData();  //讀取暫存資料
		//檢查網路是否開啟
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return list;
		}

		//從網路上讀取
		Log.d(TAG,"readPOI from server");
		ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
		try{
			Map<String, String> map = new HashMap<String, String>();
			// On success the server list replaces the cached one, and the raw response left in map
			// under "result" becomes the new cache.
			list = serverResource.readServerData(getResources().getString(R.string.URL_POI), map);
			Log.d(TAG,"result is :"+map.get("result"));
			// cache using shared preferences
			SharedPreferences.Editor editor = sharedData.edit();
			editor.putString(TAG, map.get("result"));
			// commit writes synchronously, which is acceptable here because this runs off the main
			// thread.
			editor.commit();  // save return data to sharedData for cache
		}catch (Exception e){
			handler.sendEmptyMessage(3000);
		}
		return list;
	}

	//    讀取POI所有資料
	public ArrayList<HashMap<String, String>> readSharedPreferencesData(){
		ArrayList<HashMap<String, String>> pushArrayList = new ArrayList<HashMap<String, String>>();
		String loadedData = sharedData.getString(TAG, "");
		try {
			// An empty or one-character cache yields an empty list.
			if(loadedData.length() > 1) {
				JSONObject jsonObject = new JSONObject(loadedData);
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> dataMap = new HashMap<String, String>();
					if (jsonArray.isNull(i) == false) {
						JSONObject obj = jsonArray.getJSONObject(i);
						Iterator iterator = obj.keys();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							// getString turns numbers and booleans into their string form.
							dataMap.put(key, obj.getString(key).trim());  //去掉前後空白
						}
						pushArrayList.add(dataMap);
					}
				}
			}
		}catch (Exception ex) {
			// A parse error ends the loop; items already read are still returned.
			Log.d(TAG,"Error:"+ex.toString());
		}
		return pushArrayList;
	}

}
