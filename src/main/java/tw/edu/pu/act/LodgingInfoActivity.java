/*
 * Shows lodging entries from a server as a paged list, each page sorted by distance from the
 * device. onCreate takes the last known GPS or network fix, then GetServerData loads every entry
 * off the UI thread and posts WORK_UPDATE to handler, whose showList on the UI thread cuts out
 * page one. For every page shown, DownloadTask geocodes each row's address on a thread pool,
 * measures distances from the onCreate fix, sorts and binds the rows and, while resumed, asks for
 * location updates. onLocationChanged then re-measures and re-sorts the page from each new fix.
 * The "<<" and ">>" buttons step through pages of ten, and tapping a row with a phone number
 * offers to dial it.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.edu.pu.adapter.LodgingInfoListViewAdapter;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class LodgingInfoActivity extends BasicActivity implements LocationListener{
    private static final String TAG = LodgingInfoActivity.class.getSimpleName();
    private LocationManager locationManager;
    /**
     * All rows read from the server. currentPageList holds the same HashMap objects by reference,
     * so coordinates geocoded while a page is shown are still there when the user comes back to
     * it.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * Rows of the page on screen. DownloadTask and onLocationChanged sort this list in place,
     * which reorders only the page and leaves serverDataList in server order.
     */
    private ArrayList<HashMap<String, String>> currentPageList;
    private String url;
    private ListView lv;
    private Button near,far;
    private SimpleAdapter adapter;
    /**
     * startnumber and endnumber are 1-based, inclusive positions in serverDataList of the shown
     * page, and poinumbers is the row count. For example, 25 rows with pagesize 10 give pages
     * 1–10, 11–20 and 21–25.
     */
    private int startnumber,endnumber,maxpoinumber,poinumbers,pagesize=10;
    private int currentpage; 
    private String bestProvider ;
    /**
     * Fix taken once in onCreate and used by DownloadTask as the origin for distances.
     * onLocationChanged's parameter shadows this field, so later fixes do not replace it.
     */
    private Location location;
    private final int WORK_UPDATE=1001;
    /**
     * True between onResume and onPause. It keeps a DownloadTask that finishes while paused from
     * registering for updates.
     */
    private boolean isResumed;
    /**
     * One decimal for kilometres: 2345.6 m becomes 2.3456 km and prints "2.3" (DecimalFormat
     * rounds half-even by default).
     */
    private DecimalFormat kmFormatter=new DecimalFormat(".0");
    /**
     * Whole metres: 850.4 prints "850".
     */
    private DecimalFormat mFormatter=new DecimalFormat("#");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(this.getResources().getString(R.string.icon_title_9));
        lv = (ListView) findViewById(R.id.listView);
        url = this.getResources().getString(R.string.URL_LODGING);
        initBtn();
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // 取得系統定位服務
        bestProvider = LocationManager.GPS_PROVIDER;
        // GPS's last fix is tried first and the network's only if GPS has none. bestProvider
        // records which one was tried last.
        location = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null){
           bestProvider = LocationManager.NETWORK_PROVIDER;
           location = locationManager
                   .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            Log.d(TAG, "location Latitude is" + location.getLatitude() +
                    " and  Longitude is" +location.getLongitude());
            progressDialog.show();
            new GetServerData().execute(100);
        } else {
            // 無法定位座標時的處理
            Toast.makeText(LodgingInfoActivity.this, "無法取得GPS資料,請確定GPS及網路已開啟",
                    Toast.LENGTH_SHORT).show();
            // Without any fix there is no origin for distances, so the screen closes before any
            // loading starts.
            finish();
        }
    }
    /**
     * When the GPS provider is off, shows a non-cancelable dialog: OK opens the system location
     * settings, and Cancel only shows a toast. When GPS is on, it does nothing.
     */
    private void initLocationManager() {
        Log.d(TAG,"initLocationManager isProviderEnabled is "+
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LodgingInfoActivity.this);
            alertDialog.setTitle("地圖工具");
            alertDialog.setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？");
            alertDialog.setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(LodgingInfoActivity.this,
                            "未開啟定位服務，無法使用本工具!!", Toast.LENGTH_SHORT).show();
                }
            }).show();
        }
    }

    /**
     * Both buttons share one LayoutParams of 50×40 dp with a 5 dp top margin, converted to pixels
     * by ImageTool.dip2px. Their click listeners are attached only in showList, once data has
     * arrived.
     */
    private void initBtn() {
        near=(Button)findViewById(R.id.btFunction);
        near.setText("<<");
        near.setVisibility(View.VISIBLE);
        near.setBackgroundResource(R.drawable.year_search_btn);
        near.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        near.setTextColor(Color.BLACK);
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams
                (ImageTool.dip2px(this, 50), ImageTool.dip2px(this, 40));
        params.topMargin=ImageTool.dip2px(this, 5);
        near.setLayoutParams(params);

        far=(Button)findViewById(R.id.btFunctionR2);
        far.setText(">>");
        far.setVisibility(View.VISIBLE);
        far.setBackgroundResource(R.drawable.year_search_btn);
        far.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        far.setTextColor(Color.BLACK);
        far.setLayoutParams(params);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            final Button b = (Button) v;
            // One listener serves both buttons; the view id picks the direction, and getNear or
            // getFar leave the page unchanged at either end.
            switch(b.getId()){
            case R.id.btFunction:
                currentPageList=getNear();
                break;
            case R.id.btFunctionR2:
                currentPageList=getFar();
                break;
            }
            // Both buttons are re-enabled, then disabled by bounds: "<<" on page 1, and ">>" once
            // currentpage is not below poinumbers/pagesize. With 25 rows, page 3 is not below 2.5,
            // so ">>" turns off.
            near.setEnabled(true);
            far.setEnabled(true);
            if(currentpage <= 1){
                near.setEnabled(false);
            }
            if(! (currentpage < ((double)poinumbers/pagesize))){
                far.setEnabled(false);
            }
            // The new page is geocoded and measured before it is bound; DownloadTask's
            // onPostExecute dismisses this dialog.
            progressDialog.show();
            new DownloadTask().execute();
        }
    };
    /**
     * Reached on the UI thread through handler after each successful load. It resets paging to
     * page 1 and starts geocoding that page.
     */
    private void showList() {
        near.setOnClickListener(onClickListener);
        far.setOnClickListener(onClickListener);

        maxpoinumber=serverDataList.size();
        poinumbers=serverDataList.size();
        currentpage=1;
        startnumber=1;
        // First-page end: 25 rows give 2.5 ≥ 1, so 10; 7 rows give 0.7, so 7 % 10 = 7. Zero rows
        // never reach here, because WORK_UPDATE is sent only for a non-empty list.
        endnumber=((double)poinumbers/pagesize>=1?pagesize:poinumbers%pagesize);
        near.setEnabled(false);
        // ">>" starts disabled when everything fits on one page. With 10 rows, 1 < 1.0 is false.
        if(! (currentpage < ((double)poinumbers/pagesize))){
            far.setEnabled(false);
        }
        ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
        currentPageList=queryList();
        new DownloadTask().execute();
    }
    /**
     * The 'p' to '#' replacement affects only the message text; the tel: URI uses the number as
     * given. The positive button does nothing, and the negative one starts ACTION_CALL directly.
     */
    private void call(String name,final String number){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(android.R.drawable.ic_menu_call);
        alertDialog.setTitle(name);
        alertDialog.setMessage("播打電話:"+number.replaceAll("p", "#"));
        alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alertDialog.setNegativeButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG + " phoneNumber", number);

                Uri uri = Uri.parse("tel:" + number);
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }
    /**
     * Copies rows startnumber through endnumber by reference. For example, start 11 and end 20
     * copy indices 10 through 19.
     */
    public ArrayList<HashMap<String, String>> queryList() {
        ArrayList<HashMap<String, String>> queryList=new ArrayList<HashMap<String,String>>();
        for(int i=startnumber-1;i<endnumber;i++)
        {
            queryList.add(serverDataList.get(i));
        }
        return queryList;
    }

    /**
     * Steps forward only while currentpage is below poinumbers/pagesize, and otherwise returns the
     * same page again. The end uses integer division: with 25 rows, page 3 gives start 21 and
     * 25/30 = 0, so end 25 % 30 = 25; page 2 gives 25/20 = 1, so end 20.
     */
    public ArrayList<HashMap<String, String>> getFar() {
        if(currentpage < ((float)poinumbers/pagesize))
        {
            currentpage++;
            startnumber=1+pagesize*(currentpage-1);
            endnumber=(poinumbers/(pagesize*currentpage)<1?poinumbers%(pagesize*currentpage):pagesize*currentpage);
        }
        return queryList();
    }
    /**
     * Steps back and stops at page 1. With 25 rows, going from page 2 to 1 gives start 1, and
     * 25/10 = 2 gives end 10.
     */
    public ArrayList<HashMap<String, String>> getNear() {
        if(currentpage >1)
        {
            currentpage--;
            startnumber=1+pagesize*(currentpage-1);
            endnumber=(poinumbers/(pagesize*currentpage)<1?poinumbers%(pagesize*currentpage):pagesize*currentpage);
        }
        return queryList();
    }
    /**
     * Runs on GetServerData's worker thread. Without a network it posts 2000 to mainHandler and
     * returns an empty list. On an exception it posts 3000 and returns the list it holds, which is
     * still the empty one if readServerData threw.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ServerResource serverResource = ServerResource
                .getInstance(getApplicationContext());
        ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return serverDataList;
        }
        try {
            // 傳送的引數值map
            HashMap<String, String> params = new HashMap<String, String>();
            serverDataList = serverResource.readServerData(url, params);
            for(HashMap<String, String> dataMap :serverDataList){
                // Every entry starts with empty coordinates and distance. Only a successful
                // geocode in WorkerThread replaces latitude and longitude, and the distance step
                // parses both with Double.parseDouble (an entry still without them is skipped).
                dataMap.put("latitude", "");
                dataMap.put("longitude", "");
                dataMap.put("distance", "");
                dataMap.put("distanceUnit", "");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return serverDataList;
    }
    /**
     * Results reach the UI through handler messages rather than onPostExecute. 1013 is sent
     * whenever the load yields no rows, including the no-network case, and it only dismisses the
     * progress dialog.
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(Integer... params) {
            // The field is assigned on the background thread; showList reads it only after
            // WORK_UPDATE arrives on the UI thread.
            serverDataList = readServerDataList();
            if (serverDataList != null && serverDataList.size() > 0) {
                handler.sendEmptyMessage(WORK_UPDATE);
            } else {
                handler.sendEmptyMessage(1013);
            }
            return "更新完成";
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        if(currentPageList!=null&&currentPageList.size()>0){
            for(int i=0;i<currentPageList.size();i++){
                HashMap<String, String> dataMap=currentPageList.get(i);
                // An entry not (yet) geocoded keeps its empty coordinates and distance.
                if("".equals(dataMap.get("latitude"))||"".equals(dataMap.get("longitude"))) continue;
                float[] results=new float[2];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), 
                        Double.parseDouble(dataMap.get("latitude")), Double.parseDouble(dataMap.get("longitude")), results);
                // "aa" stores the initial bearing in degrees from distanceBetween; "angle" is
                // always "0".
                dataMap.put("aa", ""+results[1]);
                String angle="0";
                // Above 1000 m the row switches to kilometres: 2345.6 m stores distance "2.3", d
                // "2.3km" and unit "km", while 850.4 m stores "850", "850m" and "m". Exactly 1000
                // m stays "1000" m.
                String distanceUnit=results[0]>1000?"km":"m";
                Double distanceD=new Double(results[0]);

                String distanceS1=distanceD>1000?(""+kmFormatter.format(distanceD/1000)):mFormatter.format(distanceD);
                String distanceS2=distanceD>1000?(""+kmFormatter.format(distanceD/1000)):mFormatter.format(distanceD);
                dataMap.put("distance", distanceS2);
                dataMap.put("d", distanceS1+distanceUnit);
                dataMap.put("angle", angle);
                dataMap.put("distanceUnit", distanceUnit);
            }
            Collections.sort(currentPageList,new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs,
                        HashMap<String, String> rhs) {
                    return Double.compare(meters(lhs), meters(rhs));
                }
            });
            adapter = new LodgingInfoListViewAdapter(
                    LodgingInfoActivity.this,
                    currentPageList,
                    R.layout.lodging_page_list_item,
                    new String[] { "title1", "title2", "title3", "title4"},
                    new int[] { R.id.title1, R.id.title2, R.id.title3, R.id.title4});
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The row's distance in meters: "distance" is in km when distanceUnit is "km". A row without
     * a distance (its address not geocoded) sorts last.
     */
    private static double meters(HashMap<String, String> dataMap) {
        if("".equals(dataMap.get("distance"))) return Double.MAX_VALUE;
        return Double.parseDouble(dataMap.get("distance")) * ("km".equals(dataMap.get("distanceUnit")) ? 1000 : 1);
    }

    /**
     * Geocodes one row's "address" into latitude and longitude on a pool thread, using only the
     * first match. Any failure, including an I/O error or an empty result (get(0) then throws), is
     * logged, and the coordinates stay "", which the distance steps skip. Each worker writes only
     * to its own row's map.
     */
    private class WorkerThread
    implements Runnable {
        private HashMap<String, String> dataMap;

        public WorkerThread(HashMap<String, String>dataMap) {
            this.dataMap = dataMap;
        }

        public void run() {
            processCommand();
        }

        private void processCommand() {
            try {
                Geocoder coder = new Geocoder(LodgingInfoActivity.this, Locale.getDefault());
                
                List<Address> address = coder.getFromLocationName( dataMap.get("address"), 1);
                double lat=address.get(0).getLatitude();
                double lng =address.get(0).getLongitude();
                dataMap.put("latitude", lat+"");
                dataMap.put("longitude", lng+"");
            } catch (Exception e) {
                Log.d(TAG, Thread.currentThread().getName() + " error and error is "+e.toString());

            }            
        }
    }
    private class DownloadTask extends AsyncTask<String, Void, String>{
        protected String doInBackground(String... urls) {
            
                // Up to ten geocoding requests run at once, with one task per row of the current
                // page, which holds at most pagesize rows.
                ExecutorService executor = Executors.newFixedThreadPool(10);
                for (HashMap<String, String> dataMap: currentPageList) {
                    Runnable worker = new WorkerThread(dataMap);
                    executor.execute(worker);
                  }
                  // This will make the executor accept no new threads
                  // and finish all existing threads in the queue
                executor.shutdown();
                  // Wait until all threads are finish
                while (!executor.isTerminated()) {
                  }
                Log.d(TAG, "Finished all threads");
            
            return "";
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Distances here are measured from the onCreate fix held in the location field, not
            // from the latest update.
            for(int i=0;i<currentPageList.size();i++){
                HashMap<String, String> dataMap=currentPageList.get(i);
                // An entry whose address was not geocoded keeps its empty coordinates and
                // distance.
                if("".equals(dataMap.get("latitude"))||"".equals(dataMap.get("longitude"))) continue;
                float[] results=new float[2];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), 
                        Double.parseDouble(dataMap.get("latitude")), Double.parseDouble(dataMap.get("longitude")), results);
                dataMap.put("aa", ""+results[1]);
                String angle="0";
                String distanceUnit=results[0]>1000?"km":"m";
                Double distanceD=new Double(results[0]);

                String distanceS1=distanceD>1000?(""+kmFormatter.format(distanceD/1000)):mFormatter.format(distanceD);
                String distanceS2=distanceD>1000?(""+kmFormatter.format(distanceD/1000)):mFormatter.format(distanceD);
                dataMap.put("distance", distanceS2);
                dataMap.put("d", distanceS1+distanceUnit);
                dataMap.put("angle", angle);
                dataMap.put("distanceUnit", distanceUnit);
            }
            // Rows are ordered ascending by distance, the "distance" number taken in its unit.
            Collections.sort(currentPageList,new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs,
                        HashMap<String, String> rhs) {
                    return Double.compare(meters(lhs), meters(rhs));
                }
            });
           // Closes the dialog shown by onCreate or by a page button before this page was
           // geocoded.
           progressDialog.dismiss();
            adapter = new LodgingInfoListViewAdapter(
                    LodgingInfoActivity.this,
                    currentPageList,
                    R.layout.lodging_page_list_item,
                    new String[] { "title1", "title2", "title3", "title4"}, 
                    new int[] {R.id.title1, R.id.title2, R.id.title3, R.id.title4 });
            lv.setAdapter(null);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Items are the row HashMaps from currentPageList, in their sorted order.
                    HashMap<String, String> g = (HashMap<String, String>) lv
                            .getItemAtPosition(position);

                    Log.d(TAG, "phone is" + g.get("phone"));

                    // Only rows whose phone is neither the text "null" nor empty open the dial
                    // dialog, titled with the row's "building" value.
                    if (!"null".equals(g.get("phone")) && !"".equals(g.get("phone"))) {
                        call(g.get("building"), g.get("phone"));
                    }
                }
            });
            progressDialog.dismiss();
            // Location updates are asked for again once a page has been shown, unless the screen
            // has paused meanwhile (onResume asks for them then). Updates arrive at most every
            // 1500 ms, with no minimum distance.
            if(isResumed) locationManager.requestLocationUpdates(
                    bestProvider, 
                    1500, 
                    0, LodgingInfoActivity.this);
        }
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
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume start");
        isResumed=true;
        if(locationManager!=null){
            bestProvider=locationManager.getBestProvider(new Criteria(), true);
            locationManager.requestLocationUpdates(bestProvider, 
                    1500, 
                    0, this);
        }
        
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Stopping updates and clearing isResumed means a DownloadTask that ends while paused does
        // not register again; onResume does that.
        Log.d(TAG, "onPause start");
        isResumed=false;
        if(locationManager!=null){
            locationManager.removeUpdates(this);
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start");
        if(locationManager!=null){
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.lodging_page;
    }
    /**
     * Created while the activity is constructed on the main thread, so messages posted by
     * GetServerData and readServerDataList are handled on the UI thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case WORK_UPDATE:
                showList();
                break;
            case 1013:
                progressDialog.dismiss();
                break;
            // After a failed load the user can retry, which shows the progress dialog and runs the
            // whole load again from the server.
            case 3000:
                progressDialog.dismiss();

                // 顯示對話框，詢問是否重新連線
                new AlertDialog.Builder(LodgingInfoActivity.this)
                        .setIcon(android.R.drawable.ic_menu_upload)
                        .setTitle("目前連線錯誤")
                        .setMessage("選擇重新連線或取消連線")
                        .setPositiveButton("重新連線",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                        // 重新連線資料伺服器，更新最新資料
                                        progressDialog.show();
                                        new GetServerData().execute(100);
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).show();
                break;
            }

            super.handleMessage(msg);
        }
    };
}
