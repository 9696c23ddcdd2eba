package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pages of zoomable pictures (ZoomImageViews) of the picture screens: MapGallery's paging,
 * pinch and double-tap zoom.
 */
public class ZoomImageBox extends MapGallery {

	public ZoomImageBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
