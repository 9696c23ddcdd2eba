/*
 * Holds process-wide session and settings values as public fields that activities read and write
 * through getApplication(); for example, MsgActivity reads regId and UserID. onCreate restores
 * only token from the private "Data" preferences, so every other field returns to its default each
 * time the process starts. Two helpers read this package's version code and version name.
 */
package tw.edu.pu.act;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
	public String token = "";
	public boolean nfcAuth = false;
	public Bitmap[] myImage;
	public String role = "";
	public String UserID = "";
	public boolean isLoginV2 = false;
	public String UserPassWord = "";
	public String regId = "";
	public String functionIndex = "";
	public String tabIndex = "";
	public boolean isEnableNFC = false;
	public boolean isEnableGCM = true;
	public boolean isEnableWifi = true;
	public boolean updateStatus = true;
	public String dataVersion = "1.0.0";
	public boolean isMapDebug = false;
	public boolean isDebug = false;
	public boolean isLock = false;
	public boolean isDebugDevice = false;
	public String notificationMsg = "";

	private static final String TAG = MyApplication.class.getSimpleName();

	public String getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		String version = "";
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			// The int code becomes text, such as 12 giving "12"; if the lookup fails, "" is
			// returned.
			version = pi.versionCode + "";
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		String version = "";
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate Start");
		super.onCreate();

		SharedPreferences settings = getSharedPreferences("Data",
				Context.MODE_PRIVATE);
		// An empty token is kept when nothing was saved under "token".
		token = settings.getString("token", "");

	}
}
