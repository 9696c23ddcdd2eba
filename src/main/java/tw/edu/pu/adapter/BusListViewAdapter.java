/*
 * Binds the bus stop rows. SimpleAdapter fills the text fields, then getView sets both icons
 * itself, and setViewImage is left empty so no data value is bound to an image view.
 */
package tw.edu.pu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import tw.edu.pu.act.R;

/**
 * 公車站牌列表：每列為站名與到站時間，左圖為站牌，公車在此站（時間為 "0"）時右圖顯示公車。
 * 圖示依該列的 time 決定，所以定時更新時間後圖示也跟著更新。
 */
public class BusListViewAdapter extends SimpleAdapter {
	/**
	 * The same list given to SimpleAdapter, kept so getView can read each row's time by position.
	 */
	private List<? extends Map<String, ?>> data;

	public BusListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((ImageView) view.findViewById(R.id.imageView01)).setImageResource(R.drawable.needle03);
		ImageView bus = (ImageView) view.findViewById(R.id.imageView02);
		bus.setImageResource(R.drawable.bus_08);
		// Only the exact String "0" shows the bus: "00" or an Integer 0 would not. Visibility is
		// set in both cases because row views are reused.
		bus.setVisibility("0".equals(data.get(position).get("time")) ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// 圖示於 getView 設定
	}
}
