/*
 * Draws a grey ring, a blue arc over it and a centred text. progress is the arc's sweep in
 * degrees, clockwise from the top. The setters only store values, and updateWheel() asks for a
 * redraw from any thread.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a ring whose arc of progress degrees (0..360) is filled, with a text in
 * its middle. The setters may be called from a worker thread; updateWheel() redraws it.
 */
public class ProgressWheel extends View {
	/**
	 * volatile so a value set on a worker thread is seen by onDraw on the UI thread.
	 */
	private volatile int progress = 0;
	private volatile String text = "";
	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		// Stroke widths and text size are given in dp and turned into pixels by the density.
		rimPaint.setStrokeWidth(6 * density);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(6 * density);
		barPaint.setColor(0xFF0066CC);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(16 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void updateWheel() {
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = barPaint.getStrokeWidth();
		// Insetting by the stroke width keeps the centred stroke inside the view instead of
		// clipping half of it.
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Starts at -90 degrees, the top; e.g. progress 90 fills the quarter from 12 to 3 o'clock.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// ascent is negative, so (height - ascent - descent) / 2 puts the middle of the text at
		// the view's centre.
		canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
