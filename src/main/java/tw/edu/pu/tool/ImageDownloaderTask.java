package tw.edu.pu.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ImageDownloaderTask extends AsyncTask<String, Integer, Bitmap> {

	public ImageDownloaderTask(ImageView imageView, ProgressBar progressBar, Context context) {
	}

	@Override
	protected Bitmap doInBackground(String... values) {
		return null;
	}
}
