package tw.edu.pu.view;

import android.content.Context;

public class ZoomImageView extends MapImageView {

	public ZoomImageView(Context context, int bitmapWidth, int bitmapHeight, int screenWidth, int screenHeight) {
		super(context);
	}

	public void setMMaxZoom(float maxZoom) {
	}
}
