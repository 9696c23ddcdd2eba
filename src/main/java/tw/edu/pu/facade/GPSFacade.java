/*
 * Keeps one shared wrapper around the platform LocationManager that keeps a list of places sorted
 * by distance as the device moves. The constructor registers locationListener for GPS fixes, and
 * the request methods add more registrations for that same listener. Once addToUpdateARList has
 * supplied place maps, an adapter and a true flag, each fix writes every place's distance and
 * bearing, sorts the list nearest first and tells the adapter to redraw. getLocation answers
 * one-off queries from cached fixes.
 */
package tw.edu.pu.facade;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.SimpleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GPSFacade {

	private static GPSFacade instance;
	private Context context;

	private static final String TAG = GPSFacade.class.getSimpleName();

	private LocationManager locationManager;
	private List<String> providers;
	private String provider;


	/**
	 * Set only by addToUpdateARList. Until then it is false and the listener leaves the list and
	 * adapter alone.
	 */
	private boolean isARListener ;
	private ArrayList<HashMap<String,String>> serverDataList ;
	private SimpleAdapter adapter ;

	private DecimalFormat kmFormatter = new DecimalFormat(".0");
	private DecimalFormat mFormatter = new DecimalFormat("#");
	private WebView webView ;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
				log("gps change getProvider:"+location.getProvider());
				log("gps isARListener:"+isARListener);
			if(isARListener){
				for(int i = 0;i<serverDataList.size() ;i++){
					HashMap<String,String> place = serverDataList.get(i);
				    // distanceBetween puts the distance in metres into slot 0 and the initial
				    // bearing in degrees into slot 1, which is stored under "aa".
				    float [] results = new float[2];
					if(location!=null){
						// Each place needs "latitude" and "longitude" as decimal strings. If one
						// is missing or not a number, parseDouble throws.
						Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.parseDouble(place.get("latitude")), Double.parseDouble(place.get("longitude")), results);
						place.put("aa", ""+results[1]);
						Double k = Double.valueOf(results[0]);
						 // "distance" keeps the metres for the sort below, as ARListActivity does.
						 // "d" is kilometres with one decimal above 1000 m, otherwise whole metres:
						 // 1534 m gives "1.5km", and 820 m gives "820m".
						 place.put("distance",""+k);
						 // Exactly 1000 m is not above the limit, so it shows as "1000m".
						 place.put("d",(k>1000?kmFormatter.format(k/1000):mFormatter.format(k))+(k>1000?"km":"m"));
					}
				}
				// The list is sorted in ascending order of the metres in "distance", so the
				// nearest place comes first. Every entry must already have that key, which the
				// loop writes for any non-null fix.
				Collections.sort(serverDataList, new Comparator<HashMap<String,String>>() {

					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
						return Double.compare(Double.parseDouble(lhs.get("distance")), Double.parseDouble(rhs.get("distance")));
					}
				});
				adapter.notifyDataSetChanged();
			}

			
		}
	};

	private GPSFacade(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);


		
		

		// providers is still null in a new object, so this block always runs. It logs the enabled
		// providers and chooses GPS, so updates come at any rate once the device has moved 5 m.
		if (providers == null || providers.size() < 1) {
			providers = locationManager.getProviders(true);
			for (String s : providers) {
				log(s);
			}			
			provider = LocationManager.GPS_PROVIDER;
			
		}

		locationManager.requestLocationUpdates(provider, 0, 5,
																				locationListener);
		log("產生新的GPSFacade");
		log(provider);
	}

	/**
	 * Returns the existing instance whatever context is passed. With no instance and a null
	 * context it returns null.
	 */
	public static GPSFacade getInstance(Context context) {
		if (instance != null) {
			log("傳回現有的GPSFacade");
		} else if (context == null) {
			log("context無法產生GPSFacade");
		} else
			instance = new GPSFacade(context);
		return instance;
	}

	public boolean isGPSEnable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Returns null when the GPS provider is off, even if a network fix is cached. Otherwise it
	 * takes the last network fix first and then the last GPS fix, and the result is still null if
	 * neither exists.
	 */
	public Location getLocation() {
		if (!isGPSEnable()) {
			log("無法取得GPS");
			return null;
		}
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
		}
		
		log("location is "+location);
		return location;
	}

	private static void log(String s) {
			Log.d(TAG, s);
	}

	/**
	 * The list is kept by reference, so the listener sorts and edits the caller's own list.
	 */
	public void addToUpdateARList(SimpleAdapter adapter,ArrayList<HashMap<String,String>> serverDataList ,boolean isARListener ) {
			this.adapter = adapter;
			this.serverDataList = serverDataList;
			this.isARListener =isARListener;
	}
	/**
	 * Removes every registration of locationListener, including the constructor's, so the list
	 * stops updating.
	 */
	public void removeUpdates(){
		locationManager.removeUpdates(locationListener);
	}


	public void requestGPSLocationUpdates(long l , float f) {
	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , l, f,locationListener);
	}
public void requestNetworkLocationUpdates(long l , float f) {
	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , l, f,locationListener);
	}
/**
 * Works like the two-argument form with no minimum time and a 10 m minimum distance.
 */
public void requestNetworkLocationUpdates() {
	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10,
	locationListener);
	}
}
