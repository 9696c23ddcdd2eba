package tw.edu.pu.act;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview behind the AR view: the rear camera opens when the surface is created, its
 * preview runs on this surface in portrait, and it is released when the surface goes or
 * closeCamera is called.
 */
public class CustomCameraView extends SurfaceView {
	private static final String TAG = CustomCameraView.class.getSimpleName();
	private Camera camera;
	private SurfaceHolder previewHolder;

	private SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				camera = Camera.open();	//後鏡頭
				camera.setPreviewDisplay(previewHolder);
			} catch (Exception e) {
				Log.d(TAG, "open camera error is " + e.toString());
				closeCamera();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (camera != null) {
				camera.setDisplayOrientation(90);	//直向
				camera.startPreview();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			closeCamera();
		}
	};

	public CustomCameraView(Context context) {
		super(context);
		previewHolder = getHolder();
		previewHolder.addCallback(surfaceHolderListener);
	}

	public void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
