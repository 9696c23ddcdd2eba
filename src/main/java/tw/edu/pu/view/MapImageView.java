package tw.edu.pu.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * The zoomable picture that MapGallery drives: the bitmap is drawn through a matrix whose scale is
 * the zoom (1 = the bitmap's own size, getScaleRate() = fitted to the screen). Zooming keeps the
 * picture centred, or its edges on the view's edges; panning moves it freely.
 */
public class MapImageView extends ImageView {
	public boolean isEnableGPS = false;
	/** The largest zoom. */
	protected float mMaxZoom = 2f;
	private int imageWidth;
	private int imageHeight;
	private int screenWidth;
	private int screenHeight;
	private Matrix matrix = new Matrix();
	private Handler handler = new Handler();

	public MapImageView(Context context, int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setScaleType(ScaleType.MATRIX);
	}

	public float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** The zoom at which the whole picture fits the screen. */
	public float getScaleRate() {
		return Math.min((float) screenWidth / imageWidth, (float) screenHeight / imageHeight);
	}

	/** Zooms about (centerX, centerY), not past mMaxZoom nor below the smaller of the fit and 1. */
	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(Math.min(scale, mMaxZoom), Math.min(getScaleRate(), 1f));
		float delta = scale / getScale();
		matrix.postScale(delta, delta, centerX, centerY);
		center();
	}

	/** The same, step by step over durationMs. */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float from = getScale();
		final long start = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			public void run() {
				float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				zoomTo(from + (scale - from) * done, centerX, centerY);
				if (done < 1f) {
					handler.postDelayed(this, 10);
				}
			}
		});
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void postTranslate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/** Moves the picture down by dy (up when negative), step by step over durationMs. */
	public void postTranslateDur(final float dy, final float durationMs) {
		final long start = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			float moved = 0f;

			public void run() {
				float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				postTranslate(0f, dy * done - moved);
				moved = dy * done;
				if (done < 1f) {
					handler.postDelayed(this, 10);
				}
			}
		});
	}

	/** Centres the picture where it is smaller than the view, else brings its edges to the view's. */
	private void center() {
		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		matrix.mapRect(rect);
		int width = getWidth() > 0 ? getWidth() : screenWidth;
		int height = getHeight() > 0 ? getHeight() : screenHeight;
		matrix.postTranslate(shift(rect.left, rect.right, width), shift(rect.top, rect.bottom, height));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0f;
	}
}
