/*
 * Binds each copy's fields through SimpleAdapter, then adds a button listener to each row that
 * passes that row's map to the owning activity.
 */
package tw.edu.pu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.pu.act.LibKeyWordDetailActivity;
import tw.edu.pu.act.R;

/**
 * The copies of one book. Each row's button opens the reservation dialog of that row's copy.
 */
public class LibKeyWordDetailListViewAdapter extends SimpleAdapter {
	/**
	 * The screen that receives updateBookingData; its type ties this adapter to that activity.
	 */
	private LibKeyWordDetailActivity activity;

	public LibKeyWordDetailListViewAdapter(LibKeyWordDetailActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.activity = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Button button = (Button) view.findViewById(R.id.button1);
		// The listener is set again on every getView, because a reused row view would otherwise
		// keep the position of the row it showed before.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getItem returns the row's map from the data list; the cast holds only while rows
				// are HashMap<String, String>.
				activity.updateBookingData((HashMap<String, String>) getItem(position));
			}
		});
		return view;
	}
}
