/*
 * Each onActivity call replaces the one pending finish of the activity with a fresh five-minute
 * delay on the constructing thread's looper. The constructor starts the first countdown, and
 * shutdown cancels the pending finish.
 */
package tw.edu.pu.zxing.decoding;

import android.app.Activity;
import android.os.Handler;

/**
 * Closes the scanner after five minutes without a scan.
 */
public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler();
	private final Runnable finish = new Runnable() {
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		// Removing the pending finish before posting keeps at most one queued, so each call
		// restarts the full delay.
		handler.removeCallbacks(finish);
		handler.postDelayed(finish, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finish);
	}
}
