/*
 * Shows the live bus list for one route and direction, then keeps its arrival times fresh.
 * onCreate reads the route from the intent extras, starts a first fetch in GetBusInfo and starts
 * the updateTimer tick. Both paths fill the shared serverDataList through readServerDataList,
 * which posts message codes to handler. On the main thread, handler either rebuilds the list,
 * patches times into the existing rows, shows a toast or offers a reconnect dialog. The direction
 * button flips goBack, refetches and restarts the tick from zero.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.pu.adapter.BusListViewAdapter;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class BusInfoListActivity extends BasicActivity{

	private static final String TAG = BusInfoListActivity.class.getSimpleName();
	private final int CLOSE_PROGRESSBAR = 10;
	private final int CLOSE_TIMER = 20;
	private final int SHOW_TOAST = 30;
	private ArrayList<HashMap<String, String>> serverDataList;
	private ArrayList<HashMap<String, String>>activeBusList;
	private String url,name,goBack,cityID;
	private Bundle bundle;
	private ListView lv;
	private TextView titleHeader;	
	private Toast toast;
	private long delayTime = 45000;//ms
	private ProgressBar progressBar2;
	private long refreshTime = 1000;//ms	
	private ServerResource serverResource;
	/**
	 * Runs on the thread that built the activity, so background code reaches the views only
	 * through messages sent here.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Dismissed on every message, whatever its code, so each fetch outcome also ends the
			// loading dialog.
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				if(progressBar2.getVisibility() == View.GONE){
					progressBar2.setVisibility(View.VISIBLE);
				}
				showList();
				break;
			case CLOSE_TIMER:
				notifyAdapterData();
				Log.d(TAG, "CLOSE_TIMER");
				break;
			case SHOW_TOAST:
				toast.show();
				break;
			// Posted by readServerDataList when the server read throws; the tick is stopped until
			// the user picks reconnect.
			case 3000:
				if(progressBar2.getVisibility() == View.VISIBLE){
					progressBar2.setVisibility(View.GONE);
				}
				handler.removeCallbacks(updateTimer);
				
				new AlertDialog.Builder(BusInfoListActivity.this)
				.setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						progressDialog.show();
						// Reconnect restarts the tick and repeats the first fetch, reusing the
						// same steps as onCreate.
						handler.postDelayed(updateTimer, refreshTime);
						new GetBusInfo().execute(1000);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				
				break;
			// Posted when a fetch yields an empty list; only the dialog closes and the list keeps
			// what it showed.
			case 1013:
				if(progressBar2.getVisibility() == View.GONE){
					progressBar2.setVisibility(View.VISIBLE);
				}
				progressDialog.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	private long currentTime= 0;
	private boolean couldReadServer = false;
	/**
	 * Each tick advances currentTime by refreshTime and reposts itself, so it repeats until its
	 * callbacks are removed.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {
			// Worked example with delayTime 45000 and refreshTime 1000: per is 102 at 46000 ms,
			// which shows the toast and arms couldReadServer. The next tick gives per 104, reads
			// and resets to 0. Max 110 leaves room for these values above 100.
			int per = (int) (currentTime*100L/delayTime);
			progressBar2.setProgress(per/1);
			currentTime +=refreshTime;
			// couldReadServer is only set by the branch below, so the toast always shows one tick
			// before the read.
			if(per > 100 && couldReadServer){
				couldReadServer =false;
				// The read runs in the background, as GetBusInfo's does.
				AsyncTask.execute(new Runnable() {
					public void run() {
						serverDataList = readServerDataList();
						handler.sendEmptyMessage(CLOSE_TIMER);
					}
				});
				Log.d(TAG, "updateTimer");
				// Restarting at 0 starts the next countdown while the background read is still
				// running.
				currentTime = 0;
			}else if(per > 100 && currentTime > 0){

				handler.sendEmptyMessage(SHOW_TOAST);
				couldReadServer = true;
			}
			handler.postDelayed(this, refreshTime);
		}
	};
	
	private SimpleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = this.getIntent().getExtras();
		url = getResources().getString(R.string.URL_BUS_STOP);
		serverResource= ServerResource.getInstance(getApplicationContext());
		setTitle(bundle.getString("nickname"));
		lv = (ListView) findViewById(R.id.busListView);
		
		progressBar2 = (ProgressBar) findViewById(R.id.progressbar2);
		progressBar2.setProgress(0);
		progressBar2.setMax(110);
	    
	    toast = Toast.makeText(this, "資料更新中...", Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.TOP, 0, 150);
		
		// Routes passed by the previous screen; setHeaderTitle searches them for the title of the
		// other direction.
		activeBusList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
		
		titleHeader = (TextView) findViewById(R.id.title);
		titleHeader.setText(bundle.getString("fromTo"));
		name = bundle.getString("name");
		goBack = bundle.getString("goBack");
		cityID = bundle.getString("cityID");
		
		progressDialog.show();
		

		//立即先去抓資料
		new GetBusInfo().execute(1000);
		//定義多久後幾更新一次
		handler.removeCallbacks(updateTimer);
		// The resource value is in seconds; for example, 45 gives 45000 ms.
		delayTime = Long.valueOf(getResources().getString(R.string.bus_update_period))*1000;
		handler.postDelayed(updateTimer, refreshTime);
		
		initBtn();
		
	}
	
	/**
	 * Builds a fresh adapter over the current serverDataList; "pic" is bound twice, once to each
	 * image view.
	 */
	private void showList(){
		
		adapter = new BusListViewAdapter(
				getApplicationContext(),
				serverDataList,
				isPad?R.layout.bus_list_item_pad:R.layout.bus_list_item_phone,
				new String[] { "name", "time","pic","pic" },
				new int[] { R.id.title, R.id.content, R.id.imageView01,R.id.imageView02 });
		
		lv.setAdapter(adapter);
		
	}
	
	/**
	 * Sets the title to the fromTo of an entry matching name and the current goBack; with several
	 * matches the last one wins, and with none the title stays.
	 */
	private void setHeaderTitle(){
		for(HashMap<String, String> map:activeBusList){
			if(map.get("name").equals(name) && map.get("goBack").equals(goBack)){
				titleHeader.setText(map.get("fromTo"));				
			}			
		}		
	}
	
	private void initBtn(){
		//map btn
		Button btFunctionR2 = (Button) findViewById(R.id.btFunctionR2);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ImageTool.dip2px(this, 50),ImageTool.dip2px(this, 40));
		param.topMargin =ImageTool.dip2px(this, 5);
		
		btFunctionR2.setLayoutParams(param);
		btFunctionR2.setVisibility(View.VISIBLE);
		btFunctionR2.setBackgroundResource(R.drawable.year_search_btn);
		btFunctionR2.setText("Map");
		btFunctionR2.setTextColor(Color.BLACK);
		btFunctionR2.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						BusMapV2Activity.class);	
				// Passes the list as it stands now, so the map shows the last fetched times; the
				// map opens only when that list has entries.
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("nickname",	bundle.getString("nickname") + " "+titleHeader.getText());
				
				if(serverDataList != null && serverDataList.size() > 0){
					startActivity(intent);
				}
			}
		});
		
		//toggle btn
		Button btFunction = (Button) findViewById(R.id.btFunction);		

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ImageTool.dip2px(this, 50),ImageTool.dip2px(this, 40));
		param2.topMargin =ImageTool.dip2px(this, 5);
		param2.rightMargin =ImageTool.dip2px(this, 5);
		
		btFunction.setLayoutParams(param2);
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setBackgroundResource(R.drawable.year_search_btn);
		btFunction.setText("bk".equals(goBack)?"去程":"回程");
		btFunction.setTextColor(Color.BLACK);
		btFunction.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				btFunction.setText(btFunction.getText().toString().equals("回程")?"去程":"回程");
				// Any value other than "bk" becomes "bk"; for example, "go" turns into "bk" and
				// "bk" into "go".
				goBack = "bk".equals(goBack)?"go":"bk";					
				setHeaderTitle();
				//強制讓他去抓資料
				// (after goBack has turned, so that the fetch reads the new direction)
				progressDialog.show();
				new GetBusInfo().execute(1000);
				
				handler.removeCallbacks(updateTimer);
				// The countdown starts over because the fetch just made counts as a fresh read.
				currentTime = 0;
				handler.postDelayed(updateTimer, refreshTime);
			}
		});
		
	}
	
	private class GetBusInfo extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			
			//取得資料
			serverDataList = readServerDataList();
			if(serverDataList != null && serverDataList.size() > 0){
				handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			}else{
				handler.sendEmptyMessage(1013);
			}
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
		}
	}
	
	/**
	 * Updates in place: each row's "time" is taken from the fresh entry with the same "id". Rows
	 * whose id is gone keep their old time, and new ids are not added. For example, a row with id
	 * "7" and time "3" shows "1" once the fresh list has id "7" with time "1".
	 */
	private void notifyAdapterData(){		
		if(adapter != null && adapter.getCount() != 0){
			for(int i=0;i<adapter.getCount();i++){
				HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
				for(int j=0 ; j<serverDataList.size() ; ++j){
					HashMap<String, String> newItem = serverDataList.get(j);
					if(item.get("id").equals(newItem.get("id"))){
						item.put("time", newItem.get("time"));
					}//end of if
				}				
			}
			
			adapter.notifyDataSetChanged();
		}else{
			// With no adapter yet, or an empty one, the list is rebuilt from serverDataList
			// instead.
			showList();
		}
		
	}
	
	/**
	 * Synchronized so that a GetBusInfo fetch and a timer read never query the server at once.
	 */
	private synchronized ArrayList<HashMap<String, String>> readServerDataList() {
		if(!this.isNetworkAlive()){
			mainHandler.sendEmptyMessage(2000);
			// An empty list leads GetBusInfo to send 1013, so the dialog still closes.
			return new ArrayList<HashMap<String,String>>();
		}
		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
		try{
		 	Map<String, Object> hashMap = new HashMap<String, Object>();
		 	List<String> params = new ArrayList<String>();
		 	// The order name, goBack, cityID is the order of the request parameters.
		 	params.add(name);
		    params.add(goBack);
		    params.add(cityID);
		    Log.d(TAG, "goBack is "+goBack);
		    serverDataList = serverResource.readServerData(url,hashMap,params);
		}catch(Exception e){
			Log.d(TAG, "Exception:" + e.toString());
			handler.sendEmptyMessage(3000);
		}
		// After an exception this is still the empty list made above.
		return serverDataList;
	}	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		handler.removeCallbacks(updateTimer);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, refreshTime);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Stops the tick while the screen is hidden; onResume starts it again.
		handler.removeCallbacks(updateTimer);		
		super.onPause();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.bus_list_page;
	}
	
}
