/*
 * Base screen that the app's activities extend: onCreate picks a custom title bar or none,
 * measures the display to decide between the phone and pad layouts, checks for an orientation
 * sensor, inflates the subclass layout and prepares a shared progress dialog. Subclasses steer
 * this through hook methods such as getLayoutId, isUseCustomTitleBar, isFunctionButtonExist and
 * getRunnableActivity. Showing progressDialog starts the subclass runnable on a new thread, and
 * mainHandler turns message codes 2000 and 2001 into a no-network dialog or a toast. Failures in
 * onCreate are logged locally and sent to the log server through uploadErrorLog.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.tool.SystemInfoTool;
import tw.edu.pu.tool.UploadDataUseRest;

public abstract class BasicActivity extends Activity {
    private static final String TAG = BasicActivity.class.getSimpleName();
    /**
     * Copied from MyApplication in onCreate and false until then.
     */
    protected boolean isDebug = false;
    protected MyApplication globalVariable;
    protected ProgressDialog progressDialog;
    protected Display display;
    /**
     * Display width and height in dp, filled by setPadValue.
     */
    protected int widthDpi;
    protected int heightDpi;
    protected boolean isPad;
    private SharedPreferences sharedData;
    /**
     * Cleared by checkSensor when no orientation sensor is found; otherwise it stays true.
     */
    protected boolean isSensorExist = true;
    protected ServerResource serverResource;

    private ConnectivityManager connManager;
    protected TextView myTitle;
    @Override
	protected  void onCreate(Bundle savedInstanceState) {
    	// Any exception below is caught and reported, so a failure part way leaves later fields
    	// such as progressDialog or connManager unset while the activity keeps running.
    	try {

    		super.onCreate(savedInstanceState);
    		serverResource = ServerResource.getInstance(getApplicationContext());
    		globalVariable = (MyApplication) getApplication();
    		isDebug = globalVariable.isDebug;

            sharedData = getSharedPreferences("Data", 0);

            // Window features must be requested before setContentView, so the title choice comes
            // before the layout is inflated.
            if (isUseCustomTitleBar() == true) {
            	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            } else {
            	requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Runs before the title theme is applied, because getTitleThemeId reads isPad.
            setPadValue();
            checkSensor();
            setContentView(getLayoutId());

            if (isUseCustomTitleBar() == true) {
            	// setFeatureInt takes effect only after setContentView; it swaps in the pad or
            	// phone title layout.
            	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getTitleThemeId());
            	if (isFunctionButtonExist() == false) {
            		// The function button is looked up in the title layout and hidden when the
            		// subclass reports that it has none.
            		Button btFunc = (Button) findViewById(getFunctionButtonId());
            		btFunc.setVisibility(View.GONE);
            	}
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("讀取中...");
            progressDialog.setMessage("請稍候");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
            // When a runnable is supplied, every show of the dialog starts a new thread running
            // whatever getRunnableActivity returns at that moment.
            if (getRunnableActivity() != null) {
				progressDialog.setOnShowListener(new OnShowListener() {
					public void onShow(DialogInterface dialog) {
						Thread mThread = new Thread(getRunnableActivity());
						mThread.start();
					}
				});
			}
            // isNetworkAlive needs this, so it works only once onCreate has reached this point.
            connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    	} catch (Exception e) {
    		uploadErrorLog(TAG, e.toString());
    		Log.d(TAG, "onCreate error is " + e.toString());
    	}
	}

	@Override
	protected void onDestroy() {
		// A screen left while it loads closes its progress dialog with it.
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The default is the custom title bar; returning false requests no title at all and makes
	 * setTitle fall back to the platform title.
	 */
	protected boolean isUseCustomTitleBar() {
    	return true;
	}

    protected abstract int getLayoutId();

    protected int getTitleId() {
    	return R.id.title_txt;
    }

    public boolean isFunctionButtonExist() {
    	return false;
    }

	protected int getFunctionButtonId() {
    	return R.id.btFunction;
    }

    public void showAlertDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    public void checkSensor() {
		SensorManager sMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		if( sMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION)==null){
			isSensorExist = false;
	    }
	}

	/**
	 * Null by default, which means showing progressDialog starts no background work.
	 */
	protected Runnable getRunnableActivity() {
		return null;
	}

	// 資料更新完成後，改用已下載的背景圖
	protected void updateBg() {
		Log.d(TAG, "updateBg start");
		// The background is swapped only when the stored data version differs from the default
		// "1.0.1", the download flag is set, the layout has a root view that already has a
		// background, and list_bg.png can be read from storage.
		String dataVersion = sharedData.getString("dataVersion", "1.0.1");
		boolean isDownloadComplete = sharedData.getBoolean("updateComplete", false);
		if (dataVersion.equals("1.0.1") == false) {
			if (isDownloadComplete == true) {
				View root = findViewById(R.id.root);
				if (root != null) {
					if (root.getBackground() != null) {
						Bitmap bitmap = ImageTool.getBitmapFromStorage(BasicActivity.this, "list_bg.png");
						Log.d(TAG, "updateBg bitmap is " + bitmap);
						if (bitmap != null) {
							Drawable d = new BitmapDrawable(bitmap);
							root.setBackgroundDrawable(d);
						}
					}
				}
			}
		}
	}

	protected  Handler mainHandler = new  Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 2000 offers to open the wireless settings, 2001 shows a centered long toast,
			// and any other code is ignored.
			switch (msg.what) {
			case 2000:
				new AlertDialog.Builder(BasicActivity.this)
				.setIcon(android.R.drawable.ic_menu_upload)
				.setTitle("貼心小提示")
				.setMessage("目前無法連上網路")
				.setPositiveButton("設定網路", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.show();
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
						progressDialog.hide();
					}
				})
				.setNegativeButton("取消", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
			case 2001:
				Toast toast = Toast.makeText(BasicActivity.this, "目前無網路，刷卡資料將暫存於未上傳名單中", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the device serial, free memory and error text as a POST to the log URL through
	 * UploadDataUseRest, which runs asynchronously with request code 1000.
	 */
	public void uploadErrorLog(String className, String error) {
		Log.d(TAG, "uploadErrorLog start: " + error);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceID", SystemInfoTool.getSerial());
		params.put("memory", getSystemAvailableMemorySize());
		params.put("action", "Exception");
		params.put("remark", className + " happend error and log is " + error);

		UploadDataUseRest udtr = new UploadDataUseRest("post", this.getResources().getString(R.string.URL_LOG), params,
				new ArrayList<>());
		Integer req = Integer.valueOf(1000);
		udtr.execute(req);
		Log.d(TAG, "uploadErrorLog end ");
	}

	private String getSystemAvailableMemorySize(){
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		long availableMemory = memoryInfo.availMem;
		String availableMemoryStr = Formatter.formatFileSize(this, availableMemory);
		// The result is free memory in whole megabytes; for example, 1,610,612,736 bytes gives
		// 1536.
		availableMemoryStr = ((availableMemory / (1024 * 1024)) + "");
		return availableMemoryStr;
	}

	private void setPadValue() {
		widthDpi = ImageTool.px2dip(this, display.getWidth());
		heightDpi = ImageTool.px2dip(this, display.getHeight());

		Log.d(TAG, "device width dpi is " + widthDpi + " and height dpi is " + heightDpi);

		// A width of 550 dp or more counts as a pad, so 600 is a pad and 540 is a phone.
		if (widthDpi>=550) {
			isPad = true;
		} else {
			isPad = false;
		}
		Log.d(TAG, "isPad value is " + isPad);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (isUseCustomTitleBar() == true) {
			// The title view is looked up once and cached, so it must exist in the title layout
			// when setTitle is first called with a custom title bar.
			if (myTitle == null) {
				myTitle = (TextView) findViewById(getTitleId());
			}
			Log.d(TAG, "myTitle is " + myTitle);
			myTitle.setText(title);
		} else {
			super.setTitle(title);
		}
	}

	protected void createWebView(String url) {
    	createWebView(url, null);
    }

	protected void createWebView(String url, String title) {
		createWebView(url, title, 100);
	}

    protected void createWebView (String url, String title, int scale) {
    	Intent web = new Intent(getApplicationContext(), WebActivity.class);
    	web.putExtra("url", url);
    	// A blank or null title is left out, so WebActivity gets no title extra; scale is always
    	// sent as text, for example 100 becomes "100".
    	if ((title != null) && (title.trim().length() > 0)) {
			web.putExtra("title", title);
		}
    	web.putExtra("scale", String.valueOf(scale));
    	startActivity(web);
    }

    protected int getTitleThemeId() {
        return (isPad ? R.layout.ipad_title : R.layout.iphone_title);
    }

    public boolean isEmpty(String str) {
    	boolean result = false;
    	// The literal text null also counts as empty, so " null " and "  " both return true.
    	if (str == null || str.trim().length() == 0 || "null".equals(str.trim())) {
    		result =  true;
    	}
    	return result;
    }

    protected boolean isNetworkAlive() {
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// No active network means offline; otherwise the answer is NetworkInfo.isAvailable.
		if (networkInfo == null) {
            return false;
		} else {
            return networkInfo.isAvailable();
		}
	}
}
