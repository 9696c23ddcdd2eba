/*
 * Draws a TextView's text and then a 2 dp stroked rectangle around it, in a colour that can be
 * changed.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import tw.edu.pu.tool.ImageTool;

/**
 * A TextView with a border in its colour (a course block of the timetable).
 */
public class BorderTextView extends TextView {
	private int color = Color.GRAY;

	public BorderTextView(Context context) {
		super(context);
	}

	public void setColor(int color) {
		this.color = color;
		// Redraws so the new colour shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ImageTool.dip2px(getContext(), 2));
		// Drawn after the text so the border is on top. The -1 keeps the right and bottom edges
		// inside the view.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
	}
}
