package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;

public class ZoomImageBox extends MapGallery {

	public ZoomImageBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScreenWidth(int screenWidth) {
	}

	public void setScreenHeight(int screenHeight) {
	}
}
