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
 * POI list rows: the title, the distance, and an arrow that points to the POI, turned by the row's
 * "angle" (the phone's azimuth less the POI's bearing). Without an orientation sensor the arrow is
 * hidden.
 */
public class ARListViewAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> data;
	private boolean isSensorExist = true;

	public ARListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	public void setSensorExist(boolean isSensorExist) {
		this.isSensorExist = isSensorExist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView arrow = (ImageView) view.findViewById(R.id.imageView);
		if (isSensorExist) {
			arrow.setVisibility(View.VISIBLE);
			//箭頭轉向POI的方位
			arrow.setRotation(-Float.parseFloat(String.valueOf(data.get(position).get("angle"))));
		} else {
			arrow.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	//沒有圖片時保留箭頭
	@Override
	public void setViewImage(ImageView v, String value) {
		if (value.length() > 0)
			super.setViewImage(v, value);
	}
}
