package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The score grid of ScoreSemesterActivity: GridTextView's lines by column weights, colNum columns
 * and rowNum lines between rows of cellHeight dp. On a pad the columns are equal cells; on a
 * phone they are the 170 dp course column and the 50 dp value columns that the screen lays out.
 */
public class ScoreGridTextView extends GridTextView {
	private boolean isPadCells;
	private int cellWidth;

	public ScoreGridTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPad(boolean isPad) {
		this.isPadCells = isPad;
		// GridTextView draws by the weights only in its pad mode.
		super.setPad(true);
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setCellHeight(int cellHeight) {
		setRowHeight(cellHeight);
	}

	public void setColNum(int colNum) {
		int[] weights = new int[colNum];
		for (int i = 0; i < colNum; i++) {
			weights[i] = isPadCells ? cellWidth : (i == 0 ? 170 : 50);
		}
		setWidthWeightAry(weights);
	}

	public void setRowNum(int rowNum) {
		setRowColumn(rowNum);
	}
}
