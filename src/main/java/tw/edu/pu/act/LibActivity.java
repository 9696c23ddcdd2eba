/*
 * LibActivity shows a fixed menu of library functions in a ListView and starts a different screen
 * for each tapped row. It builds one map per funAry entry under the key "name" and binds them to
 * R.id.title with a SimpleAdapter. The click handler matches the row's text against the same
 * strings and passes a "title" extra. The personal-record screens go through
 * AuthorizationActivity, with the target class in a "class" extra, when isLoginV2 and isDebug are
 * both false. checkCamera runs in onCreate before any dialog, setting rearCam, which
 * showBuilderDialog reads to choose its options.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LibActivity extends BasicActivity {
	private static final String TAG= LibActivity.class.getSimpleName();

	private Bundle bundle ;
	private MyApplication globalVariable;

	/**
	 * These strings are both the row labels and the values matched in onItemClick, so renaming an
	 * entry means changing the matching equals check too.
	 */
	private String [] funAry = new String[]{"館藏查詢", "查詢個人借閱清單","查詢個人借閱歷史記錄", "查詢個人預約清單", "查詢個人逾期清單", "靜宜大學行動圖書館APP"};

	private SimpleAdapter adapter ;
	private ListView lv;

	private ArrayList<HashMap<String, String>> serverDataList ;

	private boolean frontCam = false; //前鏡頭
	/**
	 * Set by checkCamera; when true, showBuilderDialog offers the ISBN option as well as the
	 * keyword one.
	 */
	private boolean rearCam = false; //後鏡頭
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		display = getWindowManager().getDefaultDisplay(); 
		globalVariable = (MyApplication) getApplication();
		
		setTitle(getResources().getString(R.string.icon_title_lib));
		
		// Must run before showBuilderDialog, which reads rearCam to pick its options.
		checkCamera();

		lv = (ListView) findViewById(R.id.listView) ;
		showList();	
		Log.d(TAG, "onCreate End");
	}
	
	public void checkCamera(){
		Log.d(TAG, "chechkCamera is start ");
 
		PackageManager pm=this.getPackageManager();

		// FEATURE_CAMERA refers to a rear-facing camera, so only rearCam is derived here.
		rearCam= pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		Log.d(TAG, "frontCam is "+ frontCam+" and rearCam is "+rearCam);
	}

	private void showList() {
		serverDataList = new ArrayList<HashMap<String, String>>();			
		HashMap<String, String> 		map = new HashMap<String, String>();

		for(String temp:funAry) {
			// A fresh map per entry is required because the list stores references; filling one
			// shared map would make every row show the last label.
			map = new HashMap<String, String>();						
			map.put("name",  temp);	
			serverDataList.add(map);
		}

		// The "name" value of each map is written into the R.id.title view of the
		// lib_page_list_item row layout.
		adapter = new SimpleAdapter(getApplicationContext(), 
				serverDataList, 
				R.layout.lib_page_list_item,
				new String[]{"name"}, 
				new int[]{R.id.title});
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

				// The item at a position is the HashMap built in showList, so "name" yields the
				// label that was tapped.
				String code = ((HashMap<String, String>)lv.getItemAtPosition(position)).get("name");
				Intent intent = new Intent();
				intent = new Intent(LibActivity.this, WebActivity.class);
			
				// Each branch replaces the intent before starting it; a label matching no branch
				// starts nothing.
				if ("館藏查詢".equals(code)){	
					intent = new Intent(LibActivity.this, LibKeyWordActivity.class);
					intent.putExtra("title", "館藏查詢");
					startActivity(intent);
				}
				else if("查詢個人借閱歷史記錄".equals(code)){
					intent = new Intent(LibActivity.this, LibHistoryActivity.class);	

					// Without a V2 login and outside debug, AuthorizationActivity is started
					// instead and receives the real target in "class"; the "title" extra is added
					// to whichever intent was chosen.
					if(!globalVariable.isLoginV2 && !isDebug){
						intent = new Intent(LibActivity.this, AuthorizationActivity.class);
						intent.putExtra("class", LibHistoryActivity.class);
					}				
					intent.putExtra("title", "借閱歷史記錄");
					startActivity(intent);

				}else if("查詢個人借閱清單".equals(code)){						
					intent = new Intent(LibActivity.this, LibBorrowedActivity.class);

					if(!globalVariable.isLoginV2 && !isDebug){
						intent = new Intent(LibActivity.this, AuthorizationActivity.class);	
						intent.putExtra("class", LibBorrowedActivity.class);
					}					
					intent.putExtra("title", "借閱清單");		
					startActivity(intent);

				}else if("查詢個人預約清單".equals(code)){
					intent = new Intent(LibActivity.this, LibReservedActivity.class);

					if(!globalVariable.isLoginV2 && !isDebug){
						intent = new Intent(LibActivity.this, AuthorizationActivity.class);	
						intent.putExtra("class", LibReservedActivity.class);
					}					
					intent.putExtra("title", "預約清單");		
					startActivity(intent);

				}else if("查詢個人逾期清單".equals(code)){
					intent = new Intent(LibActivity.this, LibOverDueActivity.class);

					if(!globalVariable.isLoginV2 && !isDebug){
						intent = new Intent(LibActivity.this, AuthorizationActivity.class);	
						intent.putExtra("class", LibOverDueActivity.class);
					}					
					intent.putExtra("title", "逾期清單");		
					startActivity(intent);

				}else if("靜宜大學行動圖書館APP".equals(code)){		
					PackageManager packageManager = getPackageManager();
					String packageName = "hyweb.mobilegip.pu";
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launchable activity.
					Intent  appClick = packageManager.getLaunchIntentForPackage(packageName);

					if (appClick == null ) {
						//如果本機未安裝,用此種方式自動連到Google Play商店
						appClick = new Intent(Intent.ACTION_VIEW);
						appClick.setData(Uri.parse("market://details?id="+packageName)); 
					}
					startActivity(appClick);
				}
			}
		});
	}
	
	/**
	 * Shows a list dialog whose entries depend on rearCam, and starts the chosen search screen
	 * with the same login gate and "title" extra used by the menu.
	 */
	public void showBuilderDialog(final String title){		
		AlertDialog.Builder builder =   new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);	
        final String multiChoiceItems[] = new String[]{"查詢 By ISBN", "查詢 By Keyword"};    
        final String multiChoiceItems2[] = new String[]{"查詢 By Keyword"};
        final String[] items= rearCam ? multiChoiceItems : multiChoiceItems2;  
        builder.setItems(items,new DialogInterface.OnClickListener() {     
	        @Override 
	        public void onClick(DialogInterface dialog, int which) {
	        	// which indexes items, so without a rear camera index 0 is the keyword entry; e.g.
	        	// rearCam false gives items {"查詢 By Keyword"}, which 0, and the inner check sends
	        	// it to LibKeyWordActivity instead of the scanner.
	        	if(which==0){
	        		Intent intent = new Intent();	
	        		if(rearCam){
		        		intent = new Intent(LibActivity.this, QRCodeCaptureActivity.class);	
		        		if(!globalVariable.isLoginV2 &&!isDebug){
		        			intent = new Intent(LibActivity.this, AuthorizationActivity.class);	
		        			intent.putExtra("class", QRCodeCaptureActivity.class);
		        		}        			 
		    			intent.putExtra("title", title);
		    			startActivity(intent);	
	        		}
	        		else{
	        			intent = new Intent(LibActivity.this, LibKeyWordActivity.class);	
		        		if(!globalVariable.isLoginV2 && !isDebug){
		        			intent = new Intent(LibActivity.this, AuthorizationActivity.class);
		        			intent.putExtra("class", LibKeyWordActivity.class);
		        		}
		    			intent.putExtra("title", title);		    			
		    			startActivity(intent);	
	        		}	      		
	        	} else{
	        		Intent intent = new Intent();
	        		intent = new Intent(LibActivity.this, LibKeyWordActivity.class);	
	        		if(!globalVariable.isLoginV2 && !isDebug){
	        			intent = new Intent(LibActivity.this, AuthorizationActivity.class);	
	        			intent.putExtra("class", LibKeyWordActivity.class);
	        		}        			 
	    			intent.putExtra("title", title);
	    			startActivity(intent);
	        	}
	        }
	    });   
        // The cancel listener does nothing extra; the builder's button dismisses the dialog on its
        // own.
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
        	  
            @Override 
            public void onClick(DialogInterface dialog, int which) {       
            }
        });       
        builder.show(); 
	}

	/**
	 * Supplies this screen's layout; onCreate's lookup of R.id.listView depends on lib_page
	 * containing that list.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.lib_page;
	}
}
