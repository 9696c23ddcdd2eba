package tw.edu.pu.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import tw.edu.pu.act.R;

/**
 * Loads pictures stored in getFilesDir() by name (downloading from URL_IMAGE the ones not stored
 * yet) in the background, scaled down to about the asked size, and keeps them in memory.
 */
public class AsyncImageFileLoader {
	private Context context;
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageFileLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The picture at once when it is in memory; else null, and the callback on the UI thread once it is loaded. */
	public Bitmap loadBitmap(final String name, final int width, final int height, final ImageCallback callback) {
		SoftReference<Bitmap> cached = imageCache.get(name);
		if (cached != null && cached.get() != null) {
			return cached.get();
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				File file = new File(context.getFilesDir(), name);
				if (!file.exists()) {
					ImageDownloaderTask.download(context, context.getString(R.string.URL_IMAGE) + name, file);
				}
				final Bitmap bitmap = decode(file, width, height);
				handler.post(new Runnable() {
					public void run() {
						if (bitmap != null) {
							imageCache.put(name, new SoftReference<Bitmap>(bitmap));
						}
						callback.imageCallback(bitmap, name);
					}
				});
			}
		});
		return null;
	}

	private static Bitmap decode(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public interface ImageCallback {
		void imageCallback(Bitmap bitmap, String name);
	}
}
