/*
 * Shows the stops of a bus route on a full-screen map with a custom title bar. onCreate reads the
 * intent extras and asks for the map asynchronously. onMapReady then reads serverDataList from
 * those extras and calls showPoi. showPoi places one marker for each entry and moves the camera to
 * the last one.
 */
package tw.edu.pu.act;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class BusMapV2Activity extends FragmentActivity implements
OnMapReadyCallback {

	private static final String TAG = BusMapV2Activity.class.getSimpleName();
	private MyApplication globalVariable;
	private Bundle bundle;
	private Drawable marker, carMarker;
	private GoogleMap mGoogleMap;

	private ArrayList<HashMap<String, String>> serverDataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = this.getIntent().getExtras();

		globalVariable = (MyApplication) getApplication();
		// The custom-title request must come before setContentView, and setFeatureInt must come
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.safety_map_page_v2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iphone_title);
		((TextView) findViewById(R.id.title_txt)).setText(bundle
				.getString("nickname"));

		marker = getResources().getDrawable(R.drawable.needle03);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		carMarker = getResources().getDrawable(R.drawable.bus_08);
		carMarker.setBounds(0, 0, carMarker.getIntrinsicWidth(),
				carMarker.getIntrinsicHeight());

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		// The my-location layer requires fine-location permission, so it is enabled only when that
		// permission is already granted.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		serverDataList = (ArrayList<HashMap<String, String>>) bundle
				.getSerializable("serverDataList");
		HashMap<String, String> lastHash = new HashMap<String, String>();
		showPoi();
	}

	/**
	 * Reports whether the device's GPS location provider is switched on.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void showPoi() {

		for (int i = 0; i < serverDataList.size(); i++) {
			HashMap<String, String> map = serverDataList.get(i);
			MarkerOptions options = new MarkerOptions();
			LatLng geo = new LatLng(Double.parseDouble(map.get("latitude")),
					Double.parseDouble(map.get("longitude")));
			options.position(geo);
			options.title(map.get("name"));
			String content = map.get("time");
			// The bus icon is used only when time is exactly "0"; any other value, including a
			// clock time, gets the default marker.
			if (!content.contains(":")
					&& "0".equals(content)) {
				options.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.bus_08));
			}
			mGoogleMap.addMarker(options);
			// The camera moves only at the last entry, so it ends up centred on the final stop.
			// With an empty list, no markers are added and the camera keeps the zoom set in
			// onMapReady.
			if (i == serverDataList.size() - 1) {
				mGoogleMap.moveCamera(CameraUpdateFactory
						.newLatLng(geo));
				mGoogleMap.animateCamera(CameraUpdateFactory
						.zoomTo(16));
			}
		}
	}

}
