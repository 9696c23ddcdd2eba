package tw.edu.pu.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ARListViewAdapter extends SimpleAdapter {

	public ARListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setSensorExit(boolean isSensorExist) {
	}
}
