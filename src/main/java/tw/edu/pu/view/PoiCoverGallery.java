package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class PoiCoverGallery extends Gallery {

	public PoiCoverGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
