package tw.edu.pu.view;

import android.content.Context;
import android.widget.ImageView;

public class ReflectionImage extends ImageView {

	public ReflectionImage(Context context) {
		super(context);
	}
}
