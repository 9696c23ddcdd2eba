package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
	}

	public void setText(String text) {
	}

	public void updateWheel() {
	}
}
