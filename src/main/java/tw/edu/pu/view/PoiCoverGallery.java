package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The POI page's pictures, turned and faded as CoverGallery does.
 */
public class PoiCoverGallery extends CoverGallery {

	public PoiCoverGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
