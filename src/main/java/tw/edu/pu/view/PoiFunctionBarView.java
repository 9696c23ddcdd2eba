package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar under the POI page's buttons, shown for every POI but the landmarks.
 */
public class PoiFunctionBarView extends View {

	public PoiFunctionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
