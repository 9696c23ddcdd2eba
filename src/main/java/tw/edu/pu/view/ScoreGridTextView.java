package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScoreGridTextView extends TextView {

	public ScoreGridTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContext(Context context) {
	}

	public void setPad(boolean isPad) {
	}

	public void setCellWidth(int cellWidth) {
	}

	public void setCellHeight(int cellHeight) {
	}

	public void setColNum(int colNum) {
	}

	public void setRowNum(int rowNum) {
	}
}
