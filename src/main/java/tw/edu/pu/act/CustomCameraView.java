package tw.edu.pu.act;

import android.content.Context;
import android.view.SurfaceView;

public class CustomCameraView extends SurfaceView {

	public CustomCameraView(Context context) {
		super(context);
	}

	public void closeCamera() {
	}
}
