/*
 * Displays points of interest as map markers from a JSON array string passed in the "map" intent
 * extra, with the title taken from "header". onCreate sets up a full-screen window with a custom
 * title bar and asks the map fragment for its map asynchronously. When onMapReady fires, it parses
 * the extra into string maps and places one titled marker per entry. The camera then ends on the
 * last entry.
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

public class SafetyMapV2Activity extends FragmentActivity implements OnMapReadyCallback
{
    private static final String TAG = "SafetyMapV2Activity";
    /**
     * Extras from the starting intent; both header and map are read from it, so the activity needs
     * them to be present.
     */
    private Bundle bundle = null;
    private GoogleMap mGoogleMap;
    private ArrayList<HashMap<String,String>> serverDataList = null;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        bundle = getIntent().getExtras();
        // A custom title must be requested before setContentView and filled with setFeatureInt
        // after it, so these three calls must keep this order.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.safety_map_page_v2 );
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE , R.layout.iphone_title );
        TextView titleTxt = (TextView)findViewById( R.id.title_txt );
        titleTxt.setText( bundle.getString( "header" ) );
        SupportMapFragment mapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById( R.id.map );
        // onMapReady is called back once the GoogleMap is ready; mGoogleMap stays null until then.
        mapFragment.getMapAsync( this );
    }
    
    @Override
    public void onMapReady( GoogleMap map )
    {
        mGoogleMap = map;
        // This requires a granted location permission. Without it the call throws a
        // SecurityException, so the layer is enabled only when it is granted.
        if ( EasyPermissions.hasPermissions( this , Manifest.permission.ACCESS_FINE_LOCATION ) )
            mGoogleMap.setMyLocationEnabled( true );
        // Sets a default zoom of 16. showPoi repeats it after moving to the last marker, and with
        // an empty list only this zoom applies.
        mGoogleMap.animateCamera( CameraUpdateFactory.zoomTo( 16 ));
        serverDataList = parseLocalPoi();
        showPoi();
    }
    
    /**
     * Checks only the GPS provider, not network location, and requires a non-null
     * LOCATION_SERVICE.
     */
    public static boolean isGPSEnabled( Context context )
    {
        LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }
    
    // 讀取自訂POI點於地圖上
    private void showPoi()
    {
        for ( int i = 0; i < serverDataList.size(); i++ )
        {
            HashMap<String,String> map = serverDataList.get( i );
            MarkerOptions markerOptions = new MarkerOptions();
            // Geo Point站點(指定在地圖上面的位置)
            LatLng latlng = new LatLng( Double.parseDouble( map.get( "latitude" )) ,
                    Double.parseDouble( map.get( "longitude" )) );
            markerOptions.position( latlng );
            markerOptions.title( map.get( "name" ) );
            mGoogleMap.addMarker( markerOptions );
            // Only the last entry moves the camera, e.g. with three POIs the view centers on the
            // third one at zoom 16.
            if ( i == serverDataList.size() - 1 )
            {
            // 將鏡頭移至最後一個點
                mGoogleMap.moveCamera( CameraUpdateFactory.newLatLng( latlng ) );
                mGoogleMap.animateCamera( CameraUpdateFactory.zoomTo( 16 ));
            }
        }
    }
    
    // 讀取本機的POI
    private ArrayList<HashMap<String,String>> parseLocalPoi()
    {
        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
        try {
            // Each array element is flattened into a map of trimmed string values, the same shape
            // SafetyActivity builds. Null elements are skipped, and a parse error leaves the list
            // with whatever was added before it.
            JSONArray mJsonArray = new JSONArray( bundle.getString( "map" ));
            for ( int i = 0; i < mJsonArray.length(); i++ )
            {
                HashMap<String,String> map = new HashMap<String,String>();
                if ( !mJsonArray.isNull( i ) ) {
                    JSONObject jsonObject = mJsonArray.getJSONObject( i );
                    String key = "";
                    Iterator<String> keys = jsonObject.keys();
                    while ( keys.hasNext() )
                    {
                        key = keys.next();
                        map.put( key , jsonObject.getString( key ).trim() );
                    }
                    list.add( map );
                }
            }
        } catch (Exception e) {
            Log.d( TAG , "Loal POI Json to Map Exception is " + e.toString() );
        }
        return list;
    }
}
