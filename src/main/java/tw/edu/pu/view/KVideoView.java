/*
 * VideoView that fills whatever size its parent offers instead of keeping the video's aspect
 * ratio.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class KVideoView extends VideoView{

	public KVideoView(Context context) {
		super(context);
	}

	public KVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the spec size for EXACTLY and AT_MOST, and 0 for
		// UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
