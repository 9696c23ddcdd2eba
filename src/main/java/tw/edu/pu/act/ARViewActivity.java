/*
 * Full-screen, portrait-locked augmented-reality screen. The camera preview sits at the bottom,
 * with an ARLayout of place markers, an AugmentedView and an inflated toolbar layered over it.
 * onCreate reads the server rows and a type code from the launching intent and keeps the rows of
 * that type. It computes each row's distance and bearing from the last known location, or from the
 * school_door coordinate resources, and sorts the rows nearest first before building markers. The
 * orientation sensor feeds the compass heading to AugmentedView while the screen is resumed. Tab
 * buttons rerun the same steps through updateList.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.mixare.lib.gui.PaintScreen;

import tw.edu.pu.ar.gui.ARLayout;
import tw.edu.pu.ar.gui.ARMaker;
import tw.edu.pu.ar.gui.AugmentedView;
import tw.edu.pu.tool.ImageTool;

public class ARViewActivity extends Activity implements SensorEventListener{

	private static final String TAG = ARViewActivity.class.getSimpleName();

	/**
	 * Application context stored in onCreate, where it is used to fetch the LocationManager; being
	 * static, it is shared by every instance of this activity.
	 */
	public static volatile Context ctx;

	/**
	 * GPS Listener
	 */
	private LocationManager locMan;
	private SensorManager sensorMan;
	volatile android.location.Location curLocation = null;

	/**
	 * Every row passed in the "serverDataList" extra, unfiltered. poiList holds the same HashMap
	 * objects, so the distance keys written later also appear in these rows and travel with them
	 * to the list and map screens.
	 */
	private ArrayList<HashMap<String,String>> serverDataList;
	/**
	 * Rows of the current type only, sorted nearest first. Each row gains the keys "aa" (bearing
	 * in degrees), "distance", "distanceUnit", "d" and "angle".
	 */
	private ArrayList<HashMap<String,String>> poiList;
	private Bundle bundle;
	/**
	 * Origin of every distance and bearing calculation. It is set once in onCreate from the last
	 * GPS fix or, failing that, the last network fix, and it may stay null.
	 */
	private android.location.Location location;

	public AugmentedView augScreen;
	private CustomCameraView cv;
	private ARLayout ar;

	/**
	 * formatters for distances shown in km and in m
	 */
	private DecimalFormat kmFormatter = new DecimalFormat(".0");
	/**
	 * Example: 1534.2 m is shown as "1.5" by kmFormatter applied to 1.5342, and 850.6 m is shown
	 * as "851" by mFormatter.
	 */
	private DecimalFormat mFormatter = new DecimalFormat("#");

	/**
	 * poi type
	 */
	private int type = 6;

	/**
	 * Set by setPadValue; chooses the pad or phone toolbar layout in addFunctionView.
	 */
	private boolean isPad = false;
	private Display display;

	//tab
	private int[] queryTypeAry = {6,0,1,2,3,4,5};
	/**
	 * Parallel arrays indexed by tab position: tab i shows queryNameAry[i], uses view id
	 * buttonIdAry[i] and selects type queryTypeAry[i], so tab 0 selects type 6 and tab 1 selects
	 * type 0. All four arrays must keep seven entries.
	 */
	private String[] queryNameAry = {"校園地標","食","衣","住","行","育","樂"};
	private Button[] buttonAry = new Button[7];
	private int[] buttonIdAry = {R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5,R.id.btn6,R.id.btn7};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The window feature and full-screen flag are applied before any content view is set,
			// because requestWindowFeature fails once content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
            // Needs display, assigned just above, and decides isPad before addFunctionView picks a
            // layout.
            setPadValue();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onCreate(savedInstanceState);
			ctx = getApplicationContext();
			bundle = getIntent().getExtras();

            //lock portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			android.location.Location lastLocation;
			
			// The camera view is added to the frame first and the marker layer second, so the
			// markers draw over the preview; both are sized to the full screen in pixels.
			ar = new ARLayout(this);
			cv = new CustomCameraView(getApplicationContext());
            Display display = ((WindowManager) getSystemService(
					WINDOW_SERVICE)).getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            Log.d(TAG, "screenWidth width is " + screenWidth + "height is " + screenHeight);
            ar.setScreenWidth(display.getWidth());
            ar.setScreenHeight(display.getHeight());
            ar.setyBaseUnit(ImageTool.dip2px(this,65));
            ar.setyUnit(ImageTool.dip2px(this,50));
			final FrameLayout fl = new FrameLayout(getApplicationContext());
			fl.addView(cv, screenWidth, screenHeight);
			ar.debug = false;
			fl.addView(ar, screenWidth, screenHeight);

            setContentView(fl);

			locMan = (LocationManager) ctx.getSystemService(
					Context.LOCATION_SERVICE);

			// Requests GPS updates at most every 100 ms and 1 m. gpsListener ignores them, so the
			// origin stays the fix read just below for the life of this screen.
			locMan.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					100,
					1, 
					gpsListener);

			// Last cached GPS fix, with the network provider as fallback. Both can be null, and
			// then the school_door resource coordinates are used.
			lastLocation = locMan
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			this.location = lastLocation;
			if (this.location == null)
				this.location = locMan
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "HoldMeUp here" + this.location);

			// A missing extras bundle or a row whose "type" is not an integer throws here, which
			// ends setup through the outer catch.
			serverDataList = (ArrayList<HashMap<String,String>>)bundle.getSerializable("serverDataList");
			type = bundle.getInt("type");
			poiList = new ArrayList<HashMap<String,String>>();
			for (HashMap<String,String> entry : serverDataList) {
				if(type == Integer.parseInt(entry.get("type"))){
					poiList.add(entry);
				}
			}

			double fromLat=Double.valueOf(getResources().getString(R.string.school_door_latitude));
			double fromLong=Double.valueOf(getResources().getString(R.string.school_door_longitude));
			if(this.location!=null){
				fromLat=this.location.getLatitude();
				fromLong=this.location.getLongitude();
			}

			// distanceBetween fills [0] with the distance in metres and [1] with the initial
			// bearing in degrees from the origin to the place. The bearing is stored as "aa" and
			// later becomes the marker azimuth.
			for(int index = 0 ; index<poiList.size() ; index++){
				HashMap<String,String> entry = poiList.get(index);
				float[] distanceAry = new float[2];
				android.location.Location.distanceBetween(fromLat, fromLong, 
						Double.parseDouble(entry.get("latitude")),
						Double.parseDouble(entry.get("longitude")),
						distanceAry);
				entry.put("aa", ""+distanceAry[1]);

				String distance="";
				String distance2="";
				double doubleDistance = distanceAry[0];
				// Distances above 1000 m are shown in km with one decimal, otherwise in whole
				// metres. For example, 1534.2 m gives "1.5" and "km", and exactly 1000 m gives
				// "1000" and "m". "d" holds the joined label, such as "1.5km".
				if (doubleDistance>1000) distance=kmFormatter.format(doubleDistance/1000);
				else distance=mFormatter.format(doubleDistance);

				if (doubleDistance>1000) distance2=kmFormatter.format(doubleDistance/1000);
				else distance2=mFormatter.format(doubleDistance);

				entry.put("distance", distance2);
				String d = doubleDistance>1000 ? "km" : "m";
				entry.put("d",distance+d);

				entry.put("angle", "0");
				entry.put("distanceUnit",d);

			}
			// Sorts nearest first by undoing the unit split. It compares the rounded text, so 1549
			// m ("1.5" km, read back as 1500) ties with 1500 m.
			Collections.sort(poiList, new Comparator<HashMap<String,String>>() {
				@Override
				public int compare(HashMap<String,String> object1
						, HashMap<String,String> object2) {
					// distances in km are scaled back to m so both units compare correctly
					double distance1 = Double.parseDouble(object1.get("distance"))
							* ("km".equals(object1.get("distanceUnit")) ? 1000 : 1);
					double distance2 = Double.parseDouble(object2.get("distance"))
							* ("km".equals(object2.get("distanceUnit")) ? 1000 : 1);
					return Double.compare(distance1,distance2);
				}
			});


            // Order matters here. The markers need the sorted poiList, AugmentedView is layered
            // above them, and the toolbar layout must be added before initFunctionBtn and
            // initTypeBtn look up its buttons by id. sensorMan is fetched here for onResume to
            // register with.
            addLoadingLayouts();

            maintainAugmentR();

            addFunctionView();
			// listen the change of compass
			sensorMan = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            initFunctionBtn();
            initTypeBtn();

            // Highlights the tab that matches the type from the intent; an unknown type falls back
            // to tab 0.
            setBtnColor(getTypeBtnIndex(type));
		} catch (Exception e) {
			// Any failure above only prints a stack trace, and the remaining setup steps are not
			// run.
			e.printStackTrace();
		}
	}

    /**
     * Marks the AR icon as the selected view and wires the list and map icons. Each icon passes
     * the full serverDataList and the current type to its screen, then finishes this activity, so
     * onPause and onDestroy release the sensors and the camera.
     */
    private void initFunctionBtn(){
        ((Button) findViewById(R.id.ar_view_icon)).
                setBackgroundResource(R.drawable.ar_view_icon_selected);

        Button list = (Button) findViewById(R.id.ar_list_icon);
        Button map = (Button) findViewById(R.id.ar_map_icon);

        list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				Intent intent =  new Intent().setClass(ARViewActivity.this,ARListActivity.class);
                intent.putExtra("serverDataList",serverDataList);
                intent.putExtra("type", type);
				startActivity(intent);
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();

            }
        });

        map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				Intent intent =  new Intent().setClass(ARViewActivity.this, ARMapV2Activity.class);

                intent.putExtra("serverDataList",serverDataList);
                intent.putExtra("type", type);
				startActivity(intent);
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
            }
        });

    }

    /**
     * Treats the device as a pad when its screen width, converted with ImageTool.px2dip, is at
     * least 550.
     */
    private void setPadValue(){

        int deviceWidth = ImageTool.px2dip(this,display.getWidth());
        int deviceHeight = ImageTool.px2dip(this,display.getHeight());
        Log.d(TAG, "device width dpi is " + deviceWidth + " and height dpi is " + deviceHeight);

        if(deviceWidth >= 550){
            isPad = true;
        }else{
            isPad = false;
        }
        Log.d(TAG, "isPad value is " + isPad);
    }

    /**
     * Builds one ARMaker per sorted POI, using its bearing as azimuth and a fixed inclination of
     * -80, and copies the display fields from the row before asking the layer to redraw.
     */
    private void addLoadingLayouts(){
        new ARMaker(getApplicationContext());
        for (HashMap<String,String> entry : poiList) {
            ARMaker m = new ARMaker(getApplicationContext());
            m.azimuth = Float.valueOf(entry.get("aa"));
            m.inclination = -80;
            m.name = entry.get("title");
            m.distance = entry.get("distance");
            m.unit = entry.get("distanceUnit");
            m.description = entry.get("description");
            m.image = entry.get("image");
            m.latitude = entry.get("latitude");
            m.longitude = entry.get("longitude");
            ar.addARView(m);
        }
        ar.postInvalidate();
    }

	/**
	 * Creates the AugmentedView only on the first call, giving it the POI list and dp offsets
	 * converted to pixels, and layers it above the existing content.
	 */
	private void maintainAugmentR(){
		if (augScreen == null) {
			augScreen = new AugmentedView(this);
			augScreen.setdWindow(new PaintScreen());
			augScreen.setAllPoiList(poiList);
			augScreen.setRx(ImageTool.dip2px(this,10));
			augScreen.setRy(ImageTool.dip2px(this,65));
        }
		addContentView(augScreen, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
	}

    /**
     * Inflates the pad or phone toolbar layout according to isPad and layers it on top; the tab
     * and icon buttons found later by id live in this layout.
     */
    private void addFunctionView(){

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int resourceId = R.layout.ar_view_page_phone;
        if(isPad){
            resourceId = R.layout.ar_view_page_pad;
        }
            View funcView = inflater.inflate(resourceId, null);

		addContentView(funcView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
    }

	/**
	 * Every callback is empty, so this listener only keeps GPS running; neither location nor
	 * curLocation is updated from it.
	 */
	private LocationListener gpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(final android.location.Location location) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};
	
	@Override
	public void onSensorChanged(SensorEvent sensor) {
		try {
            // Orientation events carry the azimuth in degrees in values[0]. It is handed to
            // AugmentedView as the compass heading and a redraw is posted. Exceptions are only
            // printed.
            if (sensor.sensor.getType() == Sensor.TYPE_ORIENTATION) {

				float angle = sensor.values[0];
                augScreen.setAngle(angle);
                augScreen.postInvalidate();

            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Repeats the filter, distance and sort steps from onCreate for the current type, using the
	 * origin fixed in onCreate. It then replaces AugmentedView's list and rebuilds every marker
	 * from scratch.
	 */
	public void updateList(){
		poiList = new ArrayList<HashMap<String,String>>();
		for (HashMap<String,String> entry : serverDataList) {
			if(type == Integer.parseInt(entry.get("type"))){
				poiList.add(entry);
			}
		}
		double fromLat=Double.valueOf(getResources().getString(R.string.school_door_latitude));
		double fromLong=Double.valueOf(getResources().getString(R.string.school_door_longitude));
		if(location!=null){
			fromLat=location.getLatitude();
			fromLong=location.getLongitude();
		}

		for(int index = 0 ; index<poiList.size() ; index++){
			HashMap<String,String> entry = poiList.get(index);
			float[] distanceAry = new float[2];
			android.location.Location.distanceBetween(fromLat, fromLong, 
					Double.parseDouble(entry.get("latitude")),
					Double.parseDouble(entry.get("longitude")),
					distanceAry);
			entry.put("aa", ""+distanceAry[1]);

			String distance="";
			String distance2="";
			double doubleDistance = distanceAry[0];
			if (doubleDistance>1000) distance=kmFormatter.format(doubleDistance/1000);
			else distance=mFormatter.format(doubleDistance);

			if (doubleDistance>1000) distance2=kmFormatter.format(doubleDistance/1000);
			else distance2=mFormatter.format(doubleDistance);

			entry.put("distance", distance2);
			String d = doubleDistance>1000 ? "km" : "m";
			entry.put("d",distance+d);

			entry.put("angle", "0");
			entry.put("distanceUnit",d);

		}
		Collections.sort(poiList, new Comparator<HashMap<String,String>>() {
			@Override
			public int compare(HashMap<String,String> object1
					, HashMap<String,String> object2) {
				// distances in km are scaled back to m so both units compare correctly
				double distance1 = Double.parseDouble(object1.get("distance"))
						* ("km".equals(object1.get("distanceUnit")) ? 1000 : 1);
				double distance2 = Double.parseDouble(object2.get("distance"))
						* ("km".equals(object2.get("distanceUnit")) ? 1000 : 1);
				return Double.compare(distance1,distance2);
			}
		});
		augScreen.setAllPoiList(poiList);
		// Old markers are cleared first so that places of the previous type do not stay on screen.
		ar.clearARViews();
		new ARMaker(getApplicationContext());
		for (HashMap<String,String> entry : poiList) {
			ARMaker m = new ARMaker(getApplicationContext());
			m.azimuth = Float.valueOf(entry.get("aa"));
			m.inclination = -80;
			m.name = entry.get("title");
			m.distance = entry.get("distance");
			m.unit = entry.get("distanceUnit");
			m.description = entry.get("description");
			m.image = entry.get("image");
			m.latitude = entry.get("latitude");
			m.longitude = entry.get("longitude");
			ar.addARView(m);
		}
		ar.postInvalidate();
		Log.d(TAG,"updateList type is "+type+" and poilist is "+poiList.size());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Maps a tab position to a type, for example position 3 to type 2. The colour changes before
	 * the list is rebuilt.
	 */
	private void setBtnAction(int pressedIndex){
		type = queryTypeAry[pressedIndex];
		setBtnColor(pressedIndex);
		ARViewActivity.this.updateList();
	}

	/**
	 * One listener serves all seven tabs: it finds the tab position by matching the clicked view's
	 * id in buttonIdAry and stops at the first match.
	 */
	private void initTypeBtn(){
		View.OnClickListener tabBtnListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Button pressedBtn = (Button)v;
				for(int index = 0 ; index<buttonIdAry.length ; index++){
					int id = buttonIdAry[index];
					if(id == pressedBtn.getId()) {
						ARViewActivity.this.setBtnAction(index);
						break;
					}
				}
			}
		};
		for(int index = 0 ; index<buttonAry.length ; index++){
			buttonAry[index] = ((Button)this.findViewById(buttonIdAry[index]));
			buttonAry[index].setText(queryNameAry[index]);
			buttonAry[index].setOnClickListener(tabBtnListener);
		}
	}

	/**
	 * Gives the selected tab the baseline_red drawable and every other tab a plain white
	 * background.
	 */
	private void setBtnColor(int selected){
		for(int index = 0 ; index<buttonAry.length ; index++) {
			if(selected == index)
				buttonAry[index].setBackgroundResource(R.drawable.baseline_red);
			else
				buttonAry[index].setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Reverse lookup of queryTypeAry: type 3 gives position 4, and a type not in the array gives
	 * 0, the type-6 tab.
	 */
	private int getTypeBtnIndex(int type){
		Log.d(TAG,"type is "+type);
			for(int index=0 ; index<queryTypeAry.length;index++){
				if(queryTypeAry[index] == type)return index;
			}
		return 0;
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Orientation events are received only while the screen is resumed, at the
		// SENSOR_DELAY_GAME rate.
		sensorMan.registerListener(this,
				sensorMan.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the GPS updates requested in onCreate; onResume does not request them again.
		locMan.removeUpdates(gpsListener);
		sensorMan.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// The camera and marker layer are released only when the activity is destroyed, which also
		// follows the finish call made by the list and map icons.
		cv.closeCamera();
		ar.close();
	}

}
