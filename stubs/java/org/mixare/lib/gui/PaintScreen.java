/*
 * Stand-in for mixare's PaintScreen (not served): what the radar draws through, a Canvas and one
 * Paint whose colour and fill are set before each shape.
 */
package org.mixare.lib.gui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PaintScreen {
	private Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintScreen() {
		paint.setTextSize(16);
		paint.setStrokeWidth(2);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setFill(boolean fill) {
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	public void setFontSize(float size) {
		paint.setTextSize(size);
	}

	public void paintLine(float x1, float y1, float x2, float y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void paintCircle(float x, float y, float radius) {
		canvas.drawCircle(x, y, radius, paint);
	}

	public void paintText(float x, float y, String text, boolean underline) {
		paint.setUnderlineText(underline);
		canvas.drawText(text, x, y, paint);
	}
}
