/*
 * HorizontalScrollView subclass that only forwards the three standard constructors and adds no
 * behavior of its own.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class KHorizontalScrollView extends HorizontalScrollView {

	public KHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public KHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KHorizontalScrollView(Context context) {
		super(context);
	}
}
