package tw.edu.pu.zxing.decoding;

import android.app.Activity;

public class InactivityTimer {

	public InactivityTimer(Activity activity) {
	}

	public void onActivity() {
	}

	public void shutdown() {
	}
}
