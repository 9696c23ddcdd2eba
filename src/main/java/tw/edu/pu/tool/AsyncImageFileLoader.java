package tw.edu.pu.tool;

import android.content.Context;
import android.graphics.Bitmap;

public class AsyncImageFileLoader {

	public AsyncImageFileLoader(Context context) {
	}

	public Bitmap loadBitmap(String name, int width, int height, ImageCallback callback) {
		return null;
	}

	public interface ImageCallback {
		void imageCallback(Bitmap bitmap, String name);
	}
}
