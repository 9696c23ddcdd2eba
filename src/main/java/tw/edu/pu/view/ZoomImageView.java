package tw.edu.pu.view;

import android.content.Context;

/**
 * The zoomable picture of ZoomImageBox: a MapImageView whose largest zoom the screen sets.
 */
public class ZoomImageView extends MapImageView {

	public ZoomImageView(Context context, int bitmapWidth, int bitmapHeight, int screenWidth, int screenHeight) {
		super(context, bitmapWidth, bitmapHeight, screenWidth, screenHeight);
	}

	public void setMMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}
}
