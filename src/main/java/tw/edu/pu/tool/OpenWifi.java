package tw.edu.pu.tool;

import android.content.Context;
import android.os.AsyncTask;

public class OpenWifi extends AsyncTask<Integer, Integer, String> {

	public OpenWifi(String userId, String password, Context context) {
	}

	@Override
	protected String doInBackground(Integer... values) {
		return null;
	}
}
