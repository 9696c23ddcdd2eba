/*
 * Shows points of interest of one category as map markers and lets the user switch category, open
 * a point's details, or jump to a list or AR view. onCreate picks a phone or tablet layout and
 * requests the map asynchronously, so all map work waits for onMapReady. The full data list and
 * starting type come from intent extras. Each category change filters that list by its numeric
 * "type" field into allPoiList, which the info-window handler also searches by title.
 */
package tw.edu.pu.act;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import tw.edu.pu.tool.ImageTool;

public class ARMapV2Activity extends FragmentActivity implements OnMapReadyCallback{
	private GoogleMap mGoogleMap;

	private final static String TAG = "ARMapV2Activity";
	/**
	 * Full, unfiltered point list read from the extras; it is passed whole to the list and AR
	 * screens.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
	private Bundle bundle;
	/**
	 * Points of the current type only, rebuilt on every category change and read by both showPoi
	 * and the info-window click handler.
	 */
	private List<HashMap<String, String>> allPoiList;


	private Display display;
	private boolean frontCam, rearCam;
	/**
	 * Default 6 is the campus-landmark code, but initMap overwrites it with the "type" extra
	 * before any button is highlighted.
	 */
	private int type = 6;
	private boolean isPad = false;
	private boolean isSensorExist = true;

	// 類別順序：校園地標、食、衣、住、行、育、樂
	private int[] queryTypeAry = {6, 0, 1, 2, 3, 4, 5};
	private String[] queryNameAry = {"校園地標", "食", "衣", "住", "行", "育", "樂"};
	private Button[] buttonAry = new Button[queryNameAry.length];
	/**
	 * buttonIdAry, queryNameAry and queryTypeAry are index-aligned: index i gives a button's view
	 * id, label and type code, so all three must keep the same order and length.
	 */
	private int[] buttonIdAry = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		// 客製化標題列
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 設定全螢幕
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 螢幕解析度
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Must run before setContentView, because isPad chooses the layout resource.
		setPadValue();

		setContentView(isPad ? R.layout.ar_map_page_pad_v2 : R.layout.ar_map_page_phone_v2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iphone_title);
		((TextView)findViewById(R.id.title_txt)).setText(getResources().getString(R.string.icon_title_school));

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// Markers, buttons and listeners are set up only in onMapReady; until then mGoogleMap is
		// null.
		mapFragment.getMapAsync(this);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		initMap();
		initFunctionBtn();
		initTypeBtn();
		// Runs after initMap has read the "type" extra, so the highlighted button matches the
		// passed category; for type 3 getTypeBtnIndex returns 4, the "行" button.
		setBtnColor(getTypeBtnIndex(type));
	}

	@SuppressWarnings("unchecked")
	public void initMap() {
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// 顯示自身位置 (only with the location permission, without which the map throws)
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true); // 在螢幕顯示自身地點的小圖示

		mGoogleMap
				.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						// 取得資料開啟新的intent
						for (HashMap<String, String> poi : allPoiList) {
							String markerTitle = marker.getTitle();
							// The marker is matched to its data by title alone, so with duplicate
							// titles the first point in allPoiList wins.
							if (poi.get("title").equals(markerTitle)) {
								Intent intent = new Intent(ARMapV2Activity.this,
										PoiContentViewActivity.class);
								intent.putExtra("title", poi.get("title"));
								intent.putExtra("image", poi.get("image"));
								intent.putExtra("description",
										poi.get("description"));
								intent.putExtra("latitude", poi.get("latitude"));
								intent.putExtra("longitude",
										poi.get("longitude"));
								startActivity(intent);
								break;
							}
						}
					}
				});

		// 取得資料
		serverDataList = (ArrayList<HashMap<String, String>>) bundle
				.getSerializable("serverDataList");
		// getInt returns 0 when the extra is absent, which selects the "食" category.
		type = bundle.getInt("type");
		// 篩選類別
		allPoiList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> poi : serverDataList) {
			// A "type" value that is not an integer makes parseInt throw NumberFormatException.
			if (type == Integer.parseInt(poi.get("type"))) {
				allPoiList.add(poi);
			}
		}

		// With five matching points this range holds "1" and "4".
		int startNumber = 1;
		int endNumber = allPoiList.size() - 1;
		Map<String, String> range = new HashMap<String, String>();
		range.put("startnumber", "" + startNumber);
		range.put("endnumber", "" + endNumber);

		showPoi(range);
	}

	public void checkSensor() {
		SensorManager sensormanager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor orientationSensor = sensormanager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		if (orientationSensor == null) {
			isSensorExist = false;
		}
	}

	private void initFunctionBtn() {
		checkSensor();
		checkCamera();
		// isSensorExist starts true and only checkSensor clears it, so checkSensor must run first;
		// the AR entry is hidden when either the rear camera or the orientation sensor is missing.
		if (!rearCam || !isSensorExist)
			((RelativeLayout) findViewById(R.id.ar_view_layout))
					.setVisibility(View.GONE);

		((Button) findViewById(R.id.ar_map_icon))
				.setBackgroundResource(R.drawable.ar_map_icon_selected);

		Button listBtn = (Button) findViewById(R.id.ar_list_icon);
		Button arBtn = (Button) findViewById(R.id.ar_view_icon);

		listBtn.setOnClickListener(new Button.OnClickListener() { // listBtn onClick
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ARMapV2Activity.this,
								ARListActivity.class);
						// ARListActivity
						intent.putExtra("serverDataList", serverDataList);
						intent.putExtra("type", type);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_in,
								R.anim.zoom_out);
						// The map screen closes after handing the full list and current type to
						// the list view, so the two screens replace each other rather than
						// stacking.
						finish();
					}
				});

		arBtn.setOnClickListener(new Button.OnClickListener() { // arBtn onClick
					@Override
					public void onClick(View v) {
						// (AR)ARViewActivity
						Intent intent = new Intent(ARMapV2Activity.this,
								ARViewActivity.class);
						intent.putExtra("serverDataList", serverDataList);
						intent.putExtra("type", type);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_in,
								R.anim.zoom_out);
						finish();
					}
				});
	}

	public void checkCamera() {
		Log.d(TAG, "checkCamera is start ");
		PackageManager mgr = getPackageManager();
		frontCam = mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		rearCam = mgr.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		Log.d(TAG, "frontCam is " + frontCam + " and rearCam is " + rearCam);
	}

	private void setPadValue() {
		int dpiWidth = ImageTool.px2dip(this, display.getWidth());
		int dpiHeight = ImageTool.px2dip(this, display.getHeight());

		Log.d(TAG, "device width dpi is " + dpiWidth + " and height dpi is " + dpiHeight);

		// The width returned by ImageTool.px2dip is compared with 550; at or above it the tablet
		// layout is used.
		if (dpiWidth >= 550) {
			isPad = true;
		} else {
			isPad = false;
		}

		Log.d(TAG, "isPad value is " + isPad);
	}

	private void initTypeBtn() {
		View.OnClickListener listener = new Button.OnClickListener() { // 類別按鈕 onClick
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				// One shared listener serves all seven buttons, recovering the clicked button's
				// index from its view id.
				for (int i = 0; i < buttonIdAry.length; i ++) {
					if (buttonIdAry[i] == btn.getId()) {
						setBtnAction(i);
						break;
					}
				}
			}
		};

		for (int i = 0; i < buttonAry.length; i ++) {
			buttonAry[i] = (Button) findViewById(buttonIdAry[i]);
			buttonAry[i].setText(queryNameAry[i]);
			buttonAry[i].setOnClickListener(listener);
		}
	}

	private void setBtnAction(int queryIndex) {
		// Converts the button index to its type code; for example, index 0 gives type 6.
		type = queryTypeAry[queryIndex];
		setBtnColor(queryIndex);
		updateList();
	}

	private void setBtnColor(int queryIndex) {
		for (int i = 0; i < buttonAry.length; i ++) {
			if (i == queryIndex) {
				buttonAry[i].setBackgroundResource(R.drawable.baseline_red);
			} else {
				// Every unselected button is reset to white, so exactly one button shows the
				// highlight drawable.
				buttonAry[i].setBackgroundColor(Color.WHITE);
			}
		}
	}

	private int getTypeBtnIndex(int type) {
		Log.d(TAG, "type is " + type);
		// An unknown type code falls back to index 0, the campus-landmark button.
		int queryIndex = 0;
		for (int i = 0; i < queryTypeAry.length; i ++) {
			if (queryTypeAry[i] == type) {
				queryIndex = i;
				break;
			}
		}
		return queryIndex;
	}

	private void clearPoi() {
		mGoogleMap.clear();
	}

	private void showPoi(Map<String, String> listRange) {
		for (int i = 0; i < allPoiList.size(); i++) {

			HashMap<String, String> poi = allPoiList.get(i);

			// 建立標記
			MarkerOptions markOptions = new MarkerOptions();

			// 設置標記位置
			LatLng mainLatLng = new LatLng(Double.parseDouble(poi
					.get("latitude")), Double.parseDouble(poi.get("longitude")));

			markOptions.position(mainLatLng);

			// 設置標題
			markOptions.title(poi.get("title"));

			// 增加標記
			mGoogleMap.addMarker(markOptions);
			// Only the last point triggers camera movement; with an empty list no marker is added
			// and this branch never runs.
			if(i == allPoiList.size() - 1) {
				// 將鏡頭移到此位置
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(mainLatLng));
				// 放大地圖
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(18));
			}
		}

		// 校門口位置
		LatLng doorLatLng = new LatLng(Double.parseDouble(getResources().getString(R.string.school_door_latitude)),
				Double.parseDouble(getResources().getString(R.string.school_door_longitude)));

		// Runs after the loop, so the view always ends centred on the school gate at zoom 18,
		// whose coordinates are read from string resources.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(doorLatLng, 18));
	}

	public void updateList() {
		// Removes every marker from the map before the new category's points are added, so markers
		// from the previous category do not remain.
		clearPoi();
		
		allPoiList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> poi: serverDataList) {
			// Repeats initMap's filter, but uses the type chosen by a button rather than the
			// "type" extra.
			if(type == Integer.parseInt(poi.get("type"))) {
				allPoiList.add(poi);
			}
		}

		int startNumber = 1;
		int endNumber = allPoiList.size() - 1;
		
		Map<String,String> range = new HashMap<String,String>();

		range.put("startnumber", "" + startNumber);
		range.put("endnumber", "" + endNumber);

		Log.d(TAG + " updateList", "type is " + type + "and poilist is " + allPoiList.size());

		showPoi(range);
	}

}
