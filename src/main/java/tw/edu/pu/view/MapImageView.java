package tw.edu.pu.view;

import android.content.Context;
import android.widget.ImageView;

public class MapImageView extends ImageView {
	public boolean isEanbleGPS = false;

	public MapImageView(Context context) {
		super(context);
	}

	public float getScale() {
		return 1f;
	}

	public float getScaleRate() {
		return 1f;
	}

	public void zoomTo(float scale, float centerX, float centerY) {
	}

	public void zoomTo(float scale, float centerX, float centerY, float durationMs) {
	}

	public int getImageWidth() {
		return 0;
	}

	public int getImageHeight() {
		return 0;
	}

	public void postTranslate(float dx, float dy) {
	}

	public void postTranslateDur(float dx, float dy) {
	}
}
