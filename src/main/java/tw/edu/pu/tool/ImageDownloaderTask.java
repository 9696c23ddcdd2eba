package tw.edu.pu.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * execute(url, fileName): downloads the picture in the background, saves it in getFilesDir()
 * under fileName (where ImageTool.getBitmapFromStorage finds it), then shows it in the image view
 * and hides the progress bar, if there is one.
 */
public class ImageDownloaderTask extends AsyncTask<String, Integer, Bitmap> {
	private static final String TAG = "ImageDownloaderTask";
	private ImageView imageView;
	private ProgressBar progressBar;
	private Context context;

	public ImageDownloaderTask(ImageView imageView, ProgressBar progressBar, Context context) {
		this.imageView = imageView;
		this.progressBar = progressBar;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(String... values) {
		File file = new File(context.getFilesDir(), values[1]);
		return download(context, values[0], file) ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/** Saves what the url gives in the file, whole or not at all; false when that fails. */
	static boolean download(Context context, String url, File file) {
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(SystemInfoTool.prepareSelfSign(context).getSocketFactory());
			}
			conn.setConnectTimeout(60 * 1000);
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[2048];
			for (int len; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return part.renameTo(file);
		} catch (Exception e) {
			Log.d(TAG, "download of " + url + " failed: " + e);
			part.delete();
			return false;
		}
	}
}
