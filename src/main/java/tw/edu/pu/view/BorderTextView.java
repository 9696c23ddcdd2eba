package tw.edu.pu.view;

import android.content.Context;
import android.widget.TextView;

public class BorderTextView extends TextView {

	public BorderTextView(Context context) {
		super(context);
	}

	public void setColor(int color) {
	}
}
