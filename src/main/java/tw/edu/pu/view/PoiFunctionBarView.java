package tw.edu.pu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PoiFunctionBarView extends View {

	public PoiFunctionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
