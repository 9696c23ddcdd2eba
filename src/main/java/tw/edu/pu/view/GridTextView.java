/*
 * Text view that draws a table grid over its text: a top border, then either weighted columns with
 * row lines in pad mode, or a 50 dp first column plus seven 80 dp columns otherwise. In both modes
 * rows fall every rowHeight dp. Most lines are drawn only once setContext has supplied a context
 * for the dp conversion. The setters do not invalidate, so changes appear on the next draw.
 */
package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import tw.edu.pu.tool.ImageTool;

public class GridTextView extends TextView {
	private static final String TAG = "GridTextView";
	private int color = Color.rgb(211, 211, 211);
	private int strokeWidth = 6;
	private int rowColumn = 13;
	/** The height of a row in dp. */
	private int rowHeight = 120;

	/**
	 * Relative column widths, where the first entry is the column that row lines skip in pad mode.
	 * In pad mode the sum must be non-zero, because the code divides by it.
	 */
	private int[] widthWeightAry = { 1 };

	private boolean isPad;

	private Context context;

	public GridTextView(Context context) {
		super(context);
	}

	public GridTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		int sumWidthWeight = 0;

		for (int i = 0; i < widthWeightAry.length; i++) {
			sumWidthWeight += widthWeightAry[i];
		}

		canvas.drawLine(0, 0, getWidth() - 1, 0, paint);

		if (isPad) {

			if (context != null) {
				// Each row line sits rowHeight dp below the previous one, and there are rowColumn
				// of them.
				for (int i = 1; i <= rowColumn; i++) {
					canvas.drawLine(
							getWidth() * widthWeightAry[0] / sumWidthWeight,
							ImageTool.dip2px(context, i * rowHeight),
							getWidth(),
							ImageTool.dip2px(context, i * rowHeight),
							paint);
				}
			}

			if (context != null) {
				int sumWidthWeightValue = 0;

				// Each column's right boundary goes at its cumulative share. Weights {1,2,2} on a
				// 500 px view put lines at 100, 300 and 500. The last one lies past the edge,
				// which is why the right border is drawn separately at width - 1.
				for (int i = 0; i < widthWeightAry.length; i++) {
					sumWidthWeightValue += widthWeightAry[i];

					canvas.drawLine(
							getWidth() * sumWidthWeightValue / sumWidthWeight,
							0,
							getWidth() * sumWidthWeightValue / sumWidthWeight,
							getHeight() - 1, paint);
				}
			}

			canvas.drawLine(getWidth() - 1, 0, getWidth() - 1,
					getHeight() - 1, paint);
			// The bottom border starts at the first column boundary, matching the row lines.
			canvas.drawLine(
					getWidth() * widthWeightAry[0] / sumWidthWeight,
					getHeight() - 1, getWidth() - 1,
					getHeight() - 1, paint);
		} else {
			if (context != null) {
				for (int i = 1; i <= rowColumn; i++) {
					canvas.drawLine(ImageTool.dip2px(context, 50),
							ImageTool.dip2px(context, i * rowHeight),
							getWidth(),
							ImageTool.dip2px(context, i * rowHeight),
							paint);
				}
			}

			if (context != null) {
				canvas.drawLine(ImageTool.dip2px(context, 50), 0,
						ImageTool.dip2px(context, 50),
						getHeight() - 1, paint);
				// Seven column lines fall at 130, 210, up to 610 dp: 80 dp steps after the 50 dp
				// first column.
				for (int i = 1; i <= 7; i++) {
					canvas.drawLine(ImageTool.dip2px(context, 80 * i + 50),
							0,
							ImageTool.dip2px(context, 80) * i + ImageTool.dip2px(context, 50),
							getHeight() - 1, paint);
				}
			}

			canvas.drawLine(getWidth() - 1, 0, getWidth() - 1,
					getHeight() - 1, paint);

			// This uses getContext() rather than the set context, so the bottom border is drawn
			// even without setContext.
			canvas.drawLine(ImageTool.dip2px(getContext(), 50), getHeight() - 1,
					getWidth() - 1, getHeight() - 1, paint);
		}
	}

	public boolean isPad() {
		return isPad;
	}

	public void setPad(boolean isPad) {
		this.isPad = isPad;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setRowColumn(int rowColumn) {
		this.rowColumn = rowColumn;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public int[] getWidthWeightAry() {
		return widthWeightAry;
	}

	public void setWidthWeightAry(int[] widthWeightAry) {
		this.widthWeightAry = widthWeightAry;
	}
}
