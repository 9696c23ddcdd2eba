/*
 * Runs the home screen. On creation it loads the saved user ID and password into the shared
 * MyApplication object, lays out fifteen function buttons and asks for runtime permissions; only
 * once all of them are held does start() log in to Wi-Fi, register the push token with the server
 * and route a pending notification. A version check runs in the background from creation. Each
 * resume revalidates a stored login token, and on success fetches the user's role and NFC flag.
 * MyApplication fields such as isLoginV2, token, functionIndex and tabIndex are shared with other
 * screens: buttons 4, 8 and 15 read the login flag to decide whether to detour through
 * AuthorizationActivity, and onDestroy clears it.
 */
package tw.edu.pu.act;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import tw.edu.pu.gcm.ServerUtilities;
import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.tool.OpenWifi;
import tw.edu.pu.tool.SystemInfoTool;

/**
 * Implements the EasyPermissions callbacks so that the result of the request made in
 * checkPermissions comes back to onPermissionsGranted or onPermissionsDenied.
 */
public class MainPageActivity extends BasicActivity implements EasyPermissions.PermissionCallbacks{
	private final static String TAG = MainPageActivity.class.getSimpleName();
	/**
	 * The "Data" preferences file holds userId, userPassWord, isEnableWifi, token and nfcAuth,
	 * which this class reads or writes.
	 */
	private SharedPreferences sharedData;
	private MyApplication globalVariable;
	private ProgressBar progressbar;
	/**
	 * Extras of the launching intent, read in start() to decide whether a notification needs
	 * routing.
	 */
	private Bundle bundle;
	
	//控制前後鏡頭是否存在
	private boolean frontCam;
	private boolean rearCam;
	
	/**
	 * Message codes for handler. CLOSE_PROGRESSBAR has no case of its own, so it is handled only
	 * by the dismissal that every message gets.
	 */
	private final int CLOSE_TIMER = 20;
	private final int CLOSE_PROGRESSBAR = 10;
	
	/**
	 * Request code passed to EasyPermissions; onPermissionsGranted starts the app only for this
	 * code.
	 */
	private int APP_PERMISSIONS = 100;
	/**
	 * Default list for API levels below 33. onCreate swaps in one of the lists below on newer
	 * devices, and that swap must happen before checkPermissions reads this field.
	 */
	private String [] appPermissionsParams =new String[] {	Manifest.permission.ACCESS_FINE_LOCATION,
        													Manifest.permission.CAMERA,
                                                            Manifest.permission.CALL_PHONE,
		                                                    Manifest.permission.READ_CALENDAR};

	/**
	 * Adds POST_NOTIFICATIONS, a permission that exists only from API 33, so this list is used
	 * only on such devices.
	 */
	private String [] appPermissionsParams13 =new String[] {	Manifest.permission.ACCESS_FINE_LOCATION,
															Manifest.permission.CAMERA,
															Manifest.permission.CALL_PHONE,
			                                                Manifest.permission.POST_NOTIFICATIONS,
			                                                Manifest.permission.READ_CALENDAR};

	private String [] appPermissionsParams14 =new String[] {	Manifest.permission.ACCESS_FINE_LOCATION,
															Manifest.permission.CAMERA,
															Manifest.permission.CALL_PHONE,
                                                            Manifest.permission.POST_NOTIFICATIONS,
		                                                    Manifest.permission.READ_CALENDAR};
	
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			sharedData = getSharedPreferences("Data", MODE_PRIVATE);
			globalVariable = ((MyApplication)getApplication());
			// The stored credentials go into the shared application object first, because openWifi
			// and checkGCMMsg later read UserID and UserPassWord from there; a missing key gives
			// an empty string.
			globalVariable.UserID = sharedData.getString("userId", "");
			globalVariable.UserPassWord = sharedData.getString("userPassWord", "");
			setTitle(getResources().getString(R.string.main_title));
			// Shown by buttons 3 and 4 before they launch a screen, and hidden again in onResume.
			progressbar = (ProgressBar)findViewById(R.id.progressbar);

			setTopMargin();
			initBtn();

			// Both checks run in order, so on API 34 and later the second assignment wins over the
			// first.
			if(Build.VERSION.SDK_INT >= 33) {
				appPermissionsParams = appPermissionsParams13;
			}

			if(Build.VERSION.SDK_INT >= 34) {
				appPermissionsParams = appPermissionsParams14;
			}

			// If every permission is already held, start() runs right here inside onCreate;
			// otherwise it runs later from onPermissionsGranted.
			checkPermissions();
			new VersionChecker().execute(100);
			
		} catch (Exception e) {
			// Any exception during setup is reported through uploadErrorLog and logged; the
			// activity stays open with whatever was set up before the failure.
			uploadErrorLog(TAG, e.toString());
			Log.d(TAG, "onCreate error is " + e.toString());
		}
	}

	/**
	 * Starts the work that needs the permissions, in this order: Wi-Fi login, camera probe, push
	 * token registration, then routing of a notification carried in the launching intent's extras.
	 */
	public void start() {
		try {
			openWifi();
    		checkCamera();
			// The token can be null when Firebase has not produced one yet; it is stored in regId
			// either way, but only a non-null token is sent to the server.
			String token = FirebaseInstanceId.getInstance().getToken();
			globalVariable.regId = token;
			if (token != null) {
				sendRegistrationToServer(token);
			}
    		bundle = getIntent().getExtras();

    		Log.d(TAG, "bundle is " + bundle);
    		Log.d(TAG, "globalVariable.functionIndex is "+ globalVariable.functionIndex);
    		// Only the presence of extras triggers routing. The extra values are passed on, but
    		// checkGCMMsg decides from globalVariable.
    		if(bundle!=null) {
        		checkGCMMsg(bundle.getString("functionIndex"), bundle.getString("tabIndex"), bundle.getString("android"));
        	}
			
		} catch (Exception e) {
			uploadErrorLog(TAG, e.toString());
			Log.d(TAG, "onCreate error is " + e.toString());
		}
	}

	private void checkPermissions() {

        if (EasyPermissions.hasPermissions(this, appPermissionsParams)) {
			Log.d(TAG, "checkPermissions start");
			start();
		} else {
			EasyPermissions.requestPermissions(this, "需要位置、相機、儲存、電話、日曆等權限", APP_PERMISSIONS, appPermissionsParams);
		}
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Forwarding to EasyPermissions lets it sort the results and call onPermissionsGranted,
	    // onPermissionsDenied or both.
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult:" + requestCode + ":" + permissions.length);
	    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // 部分权限已被用户拒绝,且用户选择不在弹出权限申请对话框,此处应该提供一个按钮,触发此方法时打开设置页面
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {										// 若权限被拒绝,则弹出一个AlertDialog提示用户打开权限
			// When a permission is denied with "don't ask again", the system dialog can no longer
			// be shown. This dialog sends the user to the app's settings page instead, and
			// choosing cancel closes the screen.
			new AlertDialog.Builder(this)
					.setTitle("權限提示")
					.setMessage(getResourceString(R.string.app_name) + "需要位置、相機、儲存、電話、日曆等權限，點擊確認後在新頁面滑動到最下方，在應用程式權限裡，開啟相關權限")
					.setNegativeButton(	"取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
	    						finish();
	    					}
	    				})
	    				.setPositiveButton(	"確認", new DialogInterface.OnClickListener() {
	    					@Override
							public void onClick(DialogInterface dialog, int which) {
								// Builds a package: URI for this app so the system opens its own
								// details page, where the permissions can be switched on; the
								// activity itself is not finished here.
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
	    						startActivity(intent);
	    					}
	    				})
	    				.create()
	    				.show();
		}else {
			// A plain denial, where the system may still ask again, closes the screen at once.
			finish();
		}
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        // EasyPermissions reports granted permissions even when others were denied. start() runs
        // only when the granted count equals the whole requested list: 5 of 5 on API 33 qualifies,
        // 4 of 5 does not.
        if(requestCode == APP_PERMISSIONS && appPermissionsParams.length == perms.size()) {
    		start();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent start");
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the one the
		// activity was created with.
		this.setIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		String tempFunctionIndex = extras.getString("functionIndex");
		Log.d(TAG, "onNewIntent functionIndex is "+ tempFunctionIndex);
		
		checkGCMMsg(tempFunctionIndex, extras.getString("tabIndex"), extras.getString("android"));
	}
	
	/**
	 * Routes a pending notification by globalVariable.functionIndex and tabIndex, not by its
	 * parameters, which are only logged. "1" opens NewsActivity. "9" opens MsgActivity, or
	 * AuthorizationActivity with MsgActivity as the "class" extra when no UserID is stored. Both
	 * globals are cleared afterwards, so a later call does not route the same notification again.
	 */
	public void checkGCMMsg(String functionIndex, String tabIndex,String message) {
		Log.d(TAG, "checkGCMMsg functionIndex is "+ functionIndex + " tabIndex is "+ tabIndex + " message is "+ message);
		if(!"".equals(globalVariable.functionIndex)) {
			Intent intent ;
    		if("1".equals(globalVariable.functionIndex)) {
    			globalVariable.functionIndex = "";
    			
    			intent = new Intent(this, NewsActivity.class);
    			intent.putExtra("tabIndex", globalVariable.tabIndex);
    			Log.d(TAG, "intent is  NewsActivity");
    			startActivity(intent);
    			
    		}
    		if("9".equals(globalVariable.functionIndex)) {
    			
    			// UserID comes from the "userId" preference loaded in onCreate.
    			if(globalVariable.UserID.equals("")) {
    				intent = new Intent(this, AuthorizationActivity.class);
    				intent.putExtra("class", MsgActivity.class);
    			}else {
    				intent = new Intent(this, MsgActivity.class);	
    			}

    			
    			intent.putExtra("tabIndex", globalVariable.tabIndex);
    			Log.d(TAG, "intent is  MsgActivity");
    			startActivity(intent);
    			
    		}
    		
    		globalVariable.functionIndex = "";
    		globalVariable.tabIndex = "";
		}
		
	}
	
	public void openWifi() {
		// Wi-Fi is only opened when a password is stored and the setting's switch is on. The user
		// ID is passed as it is, even if it is empty.
		if(!"".equals(globalVariable.UserPassWord) && sharedData.getBoolean("isEnableWifi", true)) {
	    	new OpenWifi(globalVariable.UserID,globalVariable.UserPassWord,this).execute(1000);
		}
    }
	
	/**
	 * Records whether the device declares a front camera and a back camera; FEATURE_CAMERA refers
	 * to the back-facing camera.
	 */
	public void checkCamera() {
		Log.d(TAG, "chechkCamera is start ");
		PackageManager pm=getPackageManager();
	    
	    frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	    rearCam  = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	    
	    Log.d(TAG, "frontCam is " + frontCam + " and rearCam is "+ rearCam );
	}
	
	/**
	 * On phones, sets the gap around the button block to 20 dp above and 50 dp below, converted to
	 * pixels, for screens reported as 480 or 533 dp tall. Tablets and other heights keep the
	 * layout's margins. The parent of tbLayout must be a RelativeLayout for the cast to succeed.
	 */
	public void setTopMargin() {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.tbLayout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		if(!isPad) {
			if (heightDpi == 480) {
				Log.d(TAG, "heightDpi is 480 ");
				lp.topMargin = ImageTool.dip2px(this, 20);
				lp.bottomMargin = ImageTool.dip2px(this, 50);
			} else if (heightDpi == 533) {
				Log.d(TAG, "heightDpi is 533 ");
				lp.topMargin = ImageTool.dip2px(this, 20);
				lp.bottomMargin = ImageTool.dip2px(this, 50);
			}
		}
		
		layout.setLayoutParams(lp);
	}
	
	/**
	 * Only on a 320 by 480 display, shrinks buttons btn1 to btn15 and the text of title1 to
	 * title15 to 85 percent, looking each up by a composed resource name. With integer arithmetic
	 * a 90 px button becomes 7650 / 100 = 76 px. Every such id must exist in the layout, or
	 * findViewById returns null and the loop throws.
	 */
	public void setLy4HVGA() {
	
		if(display.getWidth() == 320 && display.getHeight() == 480) {
			Log.d(TAG, "width is 320 and height is 480");
			for( int i = 1 ; i <= 15; ++i ) {
				Button button = (Button) this.findViewById(getResources().getIdentifier("btn" + i, "id", getPackageName()));
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
				lp.width = lp.width * 85 / 100;
				lp.height = lp.height * 85 / 100;
				button.setLayoutParams(lp);
				TextView title = (TextView) this.findViewById(getResources().getIdentifier("title" + i, "id", getPackageName()));
				title.setTextSize(title.getTextSize() * 85 / 100);
			}
		}
	}
	
	public void initBtn() {
		
		// Runs before the buttons are fetched and their listeners attached, so the resize happens
		// once while the layout is set up.
		setLy4HVGA();
		
		Button button1 = (Button) findViewById(R.id.btn1);
		Button button2 = (Button) findViewById(R.id.btn2);
		Button button3 = (Button) findViewById(R.id.btn3);
		Button button4 = (Button) findViewById(R.id.btn4);
		Button button5 = (Button) findViewById(R.id.btn5);
		Button button6 = (Button) findViewById(R.id.btn6);
		Button button7 = (Button) findViewById(R.id.btn7);
		Button button8 = (Button) findViewById(R.id.btn8);
		Button button9 = (Button) findViewById(R.id.btn9);
		Button button10 = (Button) findViewById(R.id.btn10);
		Button button11 = (Button) findViewById(R.id.btn11);
		Button button12 = (Button) findViewById(R.id.btn12);
		Button button13 = (Button) findViewById(R.id.btn13);
		Button button14 = (Button) findViewById(R.id.btn14);
		Button button15 = (Button) findViewById(R.id.btn15);
		((LinearLayout)findViewById(R.id.tableRow3)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.tableRow4)).setVisibility(View.VISIBLE);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainPageActivity.this, NewsActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_news));
	            startActivity(intent);	
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, AboutSchoolActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_about_school));
	            startActivity(intent);	
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar shown here is hidden again in onResume when the user comes
				// back.
				progressbar.setVisibility(View.VISIBLE);
				Intent intent = new Intent(MainPageActivity.this, ARListActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_school));
            	startActivity(intent);	
			}
		});
		
		button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressbar.setVisibility(View.VISIBLE);
				Intent intent = new Intent(MainPageActivity.this, MyPUActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_myPU));
				Log.d(TAG, "btnPU isLoginV2 is  "+ globalVariable.isLoginV2);
				// Without a confirmed login, and outside debug mode, the intent is replaced by
				// AuthorizationActivity carrying the target class in the "class" extra. isLoginV2
				// becomes true only after CheckToken succeeds. The title extra is added
				// afterwards, so it goes on whichever intent is used.
				if(!globalVariable.isLoginV2 && !isDebug) {

					intent = new Intent(MainPageActivity.this, AuthorizationActivity.class);
					intent.putExtra("class", MyPUActivity.class);
				}
				intent.putExtra("title", getResources().getString(R.string.icon_title_myPU));
				startActivity(intent);	
			}
		});
		
		button5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, SafetyActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_safety));
				startActivity(intent);
			}
		});
		
		button6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
														
				Intent intent = new Intent().setClass(MainPageActivity.this, LibActivity.class);
				intent.putExtra("title", getResources().getString(R.string.icon_title_lib));
            	uploadFuncName(getResourceString(R.string.icon_title_lib));
				startActivity(intent);
			}
		});

		button7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, TrafficActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_traffic));
				startActivity(intent);
			}
		});

		button8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, MsgActivity.class);
				// Same login rule as button 4, but no title extra is added.
				if(!globalVariable.isLoginV2 && !isDebug) {
					intent = new Intent(MainPageActivity.this, AuthorizationActivity.class);
					intent.putExtra("class", MsgActivity.class);
					
				}
            	uploadFuncName(getResourceString(R.string.icon_title_8));
				startActivity(intent);
			}
		});

		button9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, LodgingInfoActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_9));
				startActivity(intent);
			}
		});
		
		button10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(MainPageActivity.this, WebActivity.class);
				// 隨機選一筆文法資料，索引範圍 2~245
				int temp = (int)(Math.random()*(244-1+1)+1);
				temp += 1;
				Log.d(TAG, "temp is "+ temp);
				intent.putExtra("url", "http://library.school.example/grammar/detail.htm?indx=" + temp);
				intent.putExtra("title", getResourceString(R.string.icon_title_10));
				intent.putExtra("fillWidth", "true");
				startActivity(intent);
				
			}
		});
		
		button11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, StoreActivity.class);
				intent.putExtra("url", getResources().getString(R.string.URL_STORE));
				intent.putExtra("title", getResourceString(R.string.icon_title_11));
            	uploadFuncName(getResourceString(R.string.icon_title_11));
				startActivity(intent);
			}
		});
		
		button12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, WebActivity.class);
				intent.putExtra("url", "https://km.school.example/KM/login.aspx");
				intent.putExtra("title", getResourceString(R.string.icon_title_12));
				intent.putExtra("fillWidth", "true");
				startActivity(intent);
				
			}
		});
		
		button13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the calendar screen with no extras.
				Intent intent = new Intent(MainPageActivity.this, CalendarActivity.class);

				startActivity(intent);
			}
		});
		
		button14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, SettingActivity.class);
            	uploadFuncName(getResourceString(R.string.icon_title_setting));
				startActivity(intent);
			}
		});
		
		button15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainPageActivity.this, QRCodeCaptureActivity.class);
				Log.d(TAG, "btnPU isLoginV2 is  "+ globalVariable.isLoginV2);
				// Same login rule as button 4. The "title" and "type" extras are put on whichever
				// intent is used, so the authorization screen receives them too.
				if(!globalVariable.isLoginV2 && !isDebug) {
					intent = new Intent(MainPageActivity.this, AuthorizationActivity.class);
					intent.putExtra("class", QRCodeCaptureActivity.class);
				}
				intent.putExtra("title", getResources().getString(R.string.icon_title_15));
				intent.putExtra("type", "MainPageActivity");
				startActivity(intent);
			}
		});
	}
	
	public void uploadFuncName(String funcName) {
		Log.d(TAG, "uploadFuncName start: " + funcName);
		
    	Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceID", SystemInfoTool.getSerial());
		paramsMap.put("memory", getSystemAvailableMemorySize());
		paramsMap.put("action", "[\"" + funcName + "\"]");
		paramsMap.put("remark", "1");
		
		Log.d(TAG, "uploadFuncName end ");
	}
	
	/**
	 * Returns currently available system memory in whole megabytes as a string, dividing
	 * ActivityManager's availMem byte count by 1024 twice with integer division. For example,
	 * 1,610,612,736 bytes gives 1536, and any remainder under 1 MB is dropped.
	 */
	private String getSystemAvailableMemorySize(){
        //获得MemoryInfo对象  
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        //获得系统可用内存，保存在MemoryInfo对象上  

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
        activityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.availMem;
          
        String availMemStr = Formatter.formatFileSize(this, memSize);
        // 以 MB 為單位回傳
        String strAvailMem = memSize/1024/1024+"" ;
          
        return strAvailMem;
    }  
	
	/**
	 * Runs on a background task, because updateMachine makes a blocking HTTP call.
	 */
	private void sendRegistrationToServer(String token) {
		new UpdateMachineData(token).execute(1000);
	}
	
	/**
	 * Reports this device to the server. The list holds, in this order, the token, the platform
	 * name "android", the OS release, the serial from SystemInfoTool and the model. Any failure is
	 * only logged. Runs on UpdateMachineData's worker thread.
	 */
	private void updateMachine(String token){
		try {
			Log.d(TAG, "updateMachine start");
			List<String> tempList = new ArrayList<String>();
			tempList.add(token);
			tempList.add("android");
			tempList.add(""+ Build.VERSION.RELEASE);
			tempList.add(""+ SystemInfoTool.getSerial());
			tempList.add(""+ Build.MODEL);			
			String result = ServerUtilities.httpGet(getResources().getString(R.string.URL_UPDATEMACHINE),tempList,"",this);
			Log.d(TAG, "updateMachine end and result is " + result);
		} catch (Exception e) {
			Log.d(TAG, "updateMachine error is " + e.toString());
		}

	}
	
	/**
	 * Called on the UI thread from VersionChecker.onPostExecute. The isFinishing check keeps a
	 * dialog from being attached to a closing window.
	 */
	public void checkVersion(String newVersion) {
		Log.d(TAG, "checkVersion is " + newVersion);
		boolean updateVersion;
		if(!isFinishing()) {
			String oldVersion = SystemInfoTool.getVersionName(this);
			String appName = getResources().getString(R.string.app_name);
			// The versions are compared part by part as numbers (the longer digit string is the
			// larger, so 2.3.10 is newer than 2.3.6), and the dialog is offered only when the
			// installed version is lower than the server's.
			String[] oldParts = oldVersion.split("\\."), newParts = newVersion.split("\\.");
			int diff = 0;
			// A missing part counts as an empty string, which is shorter than any digit. So "2.3"
			// against "2.3.1" compares "" with "1", gives -1 and offers the update. Equal versions
			// end with diff 0 and no dialog.
			for (int i = 0; diff == 0 && i < Math.max(oldParts.length, newParts.length); i++) {
				String oldPart = i < oldParts.length ? oldParts[i] : "", newPart = i < newParts.length ? newParts[i] : "";
				diff = oldPart.length() != newPart.length() ? oldPart.length() - newPart.length() : oldPart.compareTo(newPart);
			}
			updateVersion = diff<0?true:false;
			if(updateVersion) {		
				new AlertDialog.Builder(MainPageActivity.this)
					.setTitle("最新版本")
					.setMessage(appName + "目前有最新版本,建議更新")
					.setPositiveButton( "更新", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
			            		Intent intent = new Intent(Intent.ACTION_VIEW);
			            		// The market: URI opens this package's store page in an installed
			            		// store app.
			            		intent.setData(Uri.parse("market://details?id=tw.edu.pu.act"));
			            		startActivity(intent);
				        	}
				    })
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
						
					})
					.show();
			}
		}
	}
	
	private String getResourceString(int id) {
		return getApplicationContext().getResources().getString(id);
	}
	
	/**
	 * Picks the tablet or phone layout for this screen according to isPad.
	 */
	@Override
	protected int getLayoutId() {
		if (isPad) {
			return R.layout.main_page_pad;
		} else {
			return R.layout.main_page_phone;
		}
	}

	/**
	 * Created on the main thread together with the activity, so messages sent from
	 * UpdateMachineData's worker thread are handled on the UI thread. Every message first
	 * dismisses progressDialog, whatever its code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
				case CLOSE_TIMER:
					Log.d(TAG, "CLOSE_TIMER");
					break;
					
				case 1013:
					progressDialog.dismiss();
					break;

				case 3000:
					new AlertDialog.Builder(MainPageActivity.this)
					.setTitle("目前連線錯誤")
					.setMessage("選擇重新連線或取消連線")
					.setPositiveButton(	"重新連線", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

		        	    }
		        	})
		        	.setNegativeButton("取消", new DialogInterface.OnClickListener(){
		        		public void onClick(DialogInterface dialog, int which) {
		        	    }
		        	})
		        	.show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	
	/**
	 * Clears the login flag and the in-memory password on the shared application object. The
	 * stored token and the "userPassWord" preference are left in place.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		super.onDestroy();

		globalVariable.isLoginV2 = false;
		globalVariable.UserPassWord = "";
	}
	
	/**
	 * Runs on every resume, so the login state is refreshed whenever the user returns. It hides
	 * the progress bar that buttons 3 and 4 show, then reloads the stored token and checks it with
	 * the server; with no token, the login flag is cleared at once.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		progressbar.setVisibility(View.GONE);
		
		globalVariable.token = sharedData.getString("token", "");
		

		if(!"".equals(globalVariable.token)) {
			new CheckToken().execute();
		}else {
			globalVariable.isLoginV2 = false;
		}
		
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		
	}
	
	@Override
	protected boolean isUseCustomTitleBar() {
		return false;
	}
	
	// 檢查程式版本(非同步執行緒)
	private class VersionChecker extends AsyncTask<Integer, Integer, String> {

		// 宣告變數
		private String url;
		private String newVersion;
		
		/**
		 * Reads the URL on the UI thread before the request runs on a worker thread.
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			url = getResources().getString(R.string.URL_VERSION);
		}

		/**
		 * Fetches the version JSON with a GET and keeps "items" only when "result" is not "false".
		 * Any exception leaves newVersion null, so onPostExecute shows nothing.
		 */
		protected String doInBackground(Integer... params) {
			try {
    			Map<String, String> paramsMap = new HashMap<String, String>();
	        	String json = serverResource.getWebServiceDataUsingGet(url, paramsMap);

				JSONObject jsonObject = new JSONObject(json);
				String returnStatus = jsonObject.getString("result");
				
				if(!"false".equals(returnStatus)) {
					newVersion = jsonObject.getString("items");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(newVersion != null) {
				checkVersion(newVersion);
			}
		}
	}
	
	// 更新資料(非同步執行緒)
	private class UpdateMachineData extends AsyncTask<Integer, Integer, String> {

		// 宣告變數
		private String regId;
		
		public UpdateMachineData(String regId) {
			this.regId = regId;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Sends the token, then posts CLOSE_PROGRESSBAR; handling that message dismisses
		 * progressDialog on the UI thread.
		 */
		protected String doInBackground(Integer... params) {
			updateMachine(regId);
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Checks the stored token with the server while progressDialog is shown. The outcome sets
	 * isLoginV2, and may start GetRoleData or drop the token.
	 */
	private class CheckToken extends AsyncTask<String, Integer, String> {
		//宣告需要用到的變數
		private String result = "";
		private String resultString = "";
		private String returnCode = "";
		
		/**
		 * Initialized when the task is constructed in onResume, on the UI thread.
		 */
		private String url = getResources().getString(R.string.URL_OUTH_CHECKTOKEN);
		
		protected void onPreExecute() {
			super.onPreExecute();
			// 網頁載入中圖示
			progressDialog.show();

		}

		protected String doInBackground(String... params) {
			// 判斷是否成功登入

			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				resultString = serverResource.getWebServiceDataUsingPost(url, paramsMap);
				
				// If anything here throws, returnCode stays "" and result becomes "false", and
				// onPostExecute then keeps the stored token.
				JSONObject jsonObject = new JSONObject(resultString);
				returnCode = jsonObject.getString("result");
				
				result = "true";
			} catch (Exception e) {
				result = "false";
				Log.d(TAG, "Exception:" + e.toString());
			}

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Only a "result" of exactly "true" keeps the login and fetches the role. Any other
			// answer from the server drops the token from memory and from the "Data" preferences;
			// a failed request leaves both as they are.
			if(returnCode.equals("true")) {
				globalVariable.isLoginV2 = true;
				
				// Role data is fetched only after a confirmed login; GetRoleData dismisses
				// progressDialog again when it finishes.
				new GetRoleData().execute(1000);
			}else if(!"false".equals(CheckToken.this.result)) {
				globalVariable.isLoginV2 = false;
				globalVariable.token = "";
				SharedPreferences.Editor editor = sharedData.edit();
		        editor.remove("token");
		        editor.commit();
			}
		}
	}
	

	// 取得角色資料(非同步執行緒)
	private class GetRoleData extends AsyncTask<Integer, Integer, String> {
		
		private String resultString = "";

		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		/**
		 * Posts with method=post to the role URL. A failure leaves resultString empty, which
		 * onPostExecute treats as nothing to apply.
		 */
		protected String doInBackground(Integer... params) {

			ServerResource serverResource = ServerResource.getInstance(getApplicationContext());

			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
	        	paramsMap.put("method", "post");
				resultString = serverResource.getWebServiceDataUsingPost(getResources().getString(R.string.URL_VERIFY_ROLE), paramsMap);
	
			} catch (Exception e) {
				Log.d(TAG, "error is : " + e.toString());
			}
			return "更新完成";
		}

		/**
		 * An empty response leaves globalVariable.role untouched. Otherwise role resets to ""
		 * unless parsing reaches it. If "items.result" parses but "nfcAuth" does not, role keeps
		 * the parsed value, while nfcAuth in memory and in preferences stays as it was.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(!resultString.equals("")){
				String role = "";
				
				try {
					if(!resultString.equals("")) {
						role = new JSONObject(resultString).getJSONObject("items").getString("result");		
						
				        boolean nfcAuthTemp = new JSONObject(resultString).getJSONObject("items").getBoolean("nfcAuth");			        
				        
				        // nfcAuth is written to the "Data" preferences, so it persists across
				        // restarts, and also to the shared application object for other screens.
				        SharedPreferences.Editor editor = sharedData.edit();
				        editor.putBoolean("nfcAuth", nfcAuthTemp);
				        editor.commit();
				        globalVariable.nfcAuth = nfcAuthTemp;
				        Log.d(TAG, "globalVariable.nfcAuth is " + globalVariable.nfcAuth );
					}
				} catch (Exception e) {
					Log.d(TAG, "updateData Exception is " + e.toString());
				}
				globalVariable.role = role;

			}
			
		}
	}
}
