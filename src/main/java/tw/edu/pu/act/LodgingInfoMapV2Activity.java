/*
 * Shows one place on a map, built from the intent extras "latitude", "longitude" and "name".
 * onCreate sets up a full-screen window with a custom title and asks for the map asynchronously.
 * Once onMapReady stores the map, showPoi adds the marker and centres the camera on it. The bundle
 * field is shared state, and every step reads it, so the starting intent must carry extras.
 * parseLocalPoi turns a "map" JSON array extra into the same list-of-maps form.
 */
package tw.edu.pu.act;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LodgingInfoMapV2Activity extends FragmentActivity implements
		OnMapReadyCallback {

	/**
	 * Set only in onMapReady; showPoi runs after that assignment because it draws on this map.
	 */
	private GoogleMap mGoogleMap;
	private ArrayList<HashMap<String, String>> serverDataList;
	private Bundle bundle;
	private static final String TAG = LodgingInfoMapV2Activity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();
		// Android needs the window feature requested before setContentView, and setFeatureInt only
		// after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.safety_map_page_v2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iphone_title);
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(bundle.getString("name"));

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		// onMapReady is called later on the main thread, so nothing may touch the map before then.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mGoogleMap = googleMap;
		// Only with the location permission, without which the map throws.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		showPoi();
	}

	// 判断是否开启gps
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// 放置poi到地图上
	private void showPoi() {
		// The list holds exactly one entry taken from the extras; the loop below would handle more
		// entries and centre on the last one.
		serverDataList = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("latitude", bundle.getString("latitude"));
		temp.put("longitude", bundle.getString("longitude"));
		temp.put("name", bundle.getString("name"));
		serverDataList.add(temp);

		for (int i = 0; i < serverDataList.size(); i++) {
			HashMap<String, String> map = serverDataList.get(i);
			MarkerOptions markerOpt = new MarkerOptions();
			// Double.parseDouble throws on a missing or non-numeric coordinate, so both extras
			// must be decimal text such as "24.22".
			LatLng ll = new LatLng(Double.parseDouble(map.get("latitude")),
					Double.parseDouble(map.get("longitude")));
			markerOpt.position(ll);
			markerOpt.title(map.get("name"));
			mGoogleMap.addMarker(markerOpt);

			// Only the last point moves the camera, so with several markers the view ends on the
			// final one at zoom 16.
			if (i == serverDataList.size() - 1) {

				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));

			}

		}
	}

	// 取得本地JSON POI定位資料
	private ArrayList<HashMap<String, String>> parseLocalPoi() {
		ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
		try {

			// Any exception, including a malformed string, is caught below, so the list holds
			// whatever entries were read before it.
			JSONArray readMap = new JSONArray(bundle.getString("map"));

			for (int i = 0; i < readMap.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (!readMap.isNull(i)) {
					JSONObject jsonObject = readMap.getJSONObject(i);

					@SuppressWarnings("unchecked")
					Iterator<String> iter = jsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						// getString gives numbers and booleans as text, and trimming drops
						// surrounding spaces, so every value is a clean string.
						String value = jsonObject.getString(key);
						value = value.trim();
						map.put(key, value);
					}
					mapList.add(map);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Loal POI Json to Map Exception is " + e.toString());
		}

		return mapList;
	}
}
