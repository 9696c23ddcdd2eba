/*
 * Converts between dp and pixels by the screen density, and loads a picture saved in the app's
 * files directory.
 */
package tw.edu.pu.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageTool {

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel; e.g. 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A picture saved in getFilesDir() under fileName, or null when there is none.
	 */
	public static Bitmap getBitmapFromStorage(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		// decodeFile still returns null when the file is not a readable picture.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
