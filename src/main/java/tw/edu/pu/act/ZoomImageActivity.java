/*
 * Shows one image full-screen in a zoomable gallery and loads it in the background. The loader
 * tries three sources in order: a bundled drawable (only when no isLoaded array was passed), then
 * a copy cached in the app's files directory, then a download from the URL_IMAGE base, which is
 * saved to that directory before decoding. The background task stores the bitmap in the
 * single-slot myImage array and posts message 1005, and the handler then builds the gallery
 * adapter. A failed download posts MSGIDX_INTERRUPT, whose dialog closes the activity. On back,
 * the isLoaded flags go back to the caller as the result.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import tw.edu.pu.resource.ImageResource;
import tw.edu.pu.resource.Tls12SocketFactory;
import tw.edu.pu.tool.SystemInfoTool;
import tw.edu.pu.view.ProgressWheel;
import tw.edu.pu.view.ZoomImageBox;
import tw.edu.pu.view.ZoomImageView;

public class ZoomImageActivity extends BasicActivity
{
	private static final String TAG = "ZoomImageActivity";

	private ZoomImageBox gallery;
	/**
	 * Holds exactly one bitmap; doInBackground allocates it, the adapter reads it, and onDestroy
	 * recycles it.
	 */
	private Bitmap[] myImage;
	private ProgressWheel progressWheel;

	private Bundle bundle;

	/**
	 * Position in isLoaded that this screen marks true once its image has loaded.
	 */
	private int isLoadedIndex;
	/**
	 * Per-image flags supplied by the caller and handed back on back-press; a null array is what
	 * enables the drawable lookup.
	 */
	private boolean[] isLoaded;
	private String packageName;

	/**
	 * Download progress scaled to 0..360 for the wheel.
	 */
	private int progress = 0;

	private static final int MSGIDX_INTERRUPT = 1;
	/**
	 * Created during activity construction, so the no-argument Handler binds to the main looper
	 * and handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case 1007:
						break;

					case MSGIDX_INTERRUPT:
						// Pressing OK finishes the activity directly; setResult is only called
						// from onKeyDown, so no isLoaded result is set on this path.
						new AlertDialog.Builder(ZoomImageActivity.this).setIcon(android.R.drawable.ic_menu_upload).setTitle("照片傳輸中斷").setMessage("照片傳輸中斷，請確認網路正常後重新點選圖片").setPositiveButton("確定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).show();
						break;

					case 1005:
						// 副執行緒回報讀圖片跟顯示在畫面上
						getAsyncImage();
						progressWheel.setVisibility(View.INVISIBLE);
						isLoaded[isLoadedIndex] = true;
						break;

					case 2001:
						Toast.makeText(ZoomImageActivity.this, "網路速度過慢", Toast.LENGTH_SHORT).show();
						break;
				}
				super.handleMessage(msg);
			}
			catch (Exception e)
			{
				// Errors while handling a message are only printed, so the activity keeps running.
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();

		packageName = getResources().getString(R.string.packageName);

		// get param from intent
		isLoaded = bundle.getBooleanArray("isLoaded");
		isLoadedIndex = bundle.getInt("isLoadedIndex");
		String title = bundle.getString("header");

		setTitle(title == null ? "" : title);

		progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);

		// The title and spinner are set up first; all image loading then happens off the main
		// thread.
		new ReadImages().execute(0);
	}

	// 將讀入的圖片顯示在畫面上
	private void getAsyncImage()
	{
		gallery = (ZoomImageBox) findViewById(R.id.gallery);
		// The box is given the full screen size; ImageAdapter also uses these sizes to compute
		// zoom.
		gallery.setScreenWidth(display.getWidth());
		gallery.setScreenHeight(display.getHeight());
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setAdapter(new ImageAdapter(this, myImage));
	}

	private class ReadImages extends AsyncTask<Integer, Integer, String>
	{
		// 照片檔案來源
		private static final int IMAGE_INIT = 0;
		private static final int IMAGE_FROM_SDCARD = 1;
		private static final int IMAGE_FROM_RESOURCE = 2;
		private static final int IMAGE_FROM_NETWORK = 3;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params)
		{
			String imgFileName = bundle.getString("imgFileName");

			Bitmap bmp = null;
			myImage = new Bitmap[1];
			int result = IMAGE_INIT;

			// 判斷所傳入的參數是否為null
			if (isLoaded == null)
			{
				// 副檔名大小寫不一，以不分大小寫的方式去除
				String fileName = imgFileName.replaceAll("(?i)\\.(jpg|png|gif|jpeg)", "");
				// getIdentifier returns 0 when no drawable has that name, which skips this branch
				// and falls through to the cache.
				int resID = getResources().getIdentifier(fileName, "drawable", getPackageName());

				// 找得到resource時，從resources取得圖檔來顯示
				if (resID != 0)
				{
					InputStream imgInputStream = getResources().openRawResource(resID);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					// calSampleSize measures the file in the files directory, not the resource;
					// with no cached copy it hits its IOException path and returns 1.
					options.inSampleSize = calSampleSize(imgFileName);
					options.inPurgeable = true;
					bmp = BitmapFactory.decodeStream(imgInputStream, null, options);

					if (bmp != null)
					{
						result = IMAGE_FROM_RESOURCE;
					}
					Log.d("Gallery圖檔來源", "Resource圖片檔");
				}
			}

			// 從本機暫存檔讀取
			if (result == IMAGE_INIT)
			{
				File path = new File(getFilesDir().getAbsolutePath());
				// 檢查資料夾是否存在
				if (!path.exists())
				{
					path.mkdirs();
				}

				File oldImgFile = new File(path, imgFileName);

				// Rejects names such as "../x" that resolve outside the files directory.
				if (isInsideDir(path, oldImgFile) && oldImgFile.exists())
				{
					try
					{
						FileInputStream imgInputStream = new FileInputStream(oldImgFile);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = calSampleSize(imgFileName);
						options.inPurgeable = true;
						bmp = BitmapFactory.decodeStream(imgInputStream, null, options);
						imgInputStream.close();

						// If decoding returns null, result stays IMAGE_INIT and the network
						// download runs next.
						if (bmp != null)
						{
							result = IMAGE_FROM_SDCARD;
						}
						Log.d("Gallery圖檔來源", "Local端暫存圖片檔");
					}
					catch (Exception e)
					{
						Log.d(TAG, "load image from sdcard fail and error is " + e.toString());
						e.printStackTrace();
					}
				}
			}

			// 如果讀取圖檔的結果仍為失敗，從網路下載圖片
			if (result == IMAGE_INIT)
			{
				InputStream is = null;
				FileOutputStream fos = null;
				File imgFile = null;
				try
				{
					String strUrlImg = getResources().getString(R.string.URL_IMAGE) + imgFileName;
					URL url = new URL(strUrlImg);
					int bufferSize = 2048;
					HttpURLConnection conn;

					if (url.getProtocol().toLowerCase().equals("https"))
					{
						conn = (HttpsURLConnection) url.openConnection();

						SSLSocketFactory sslFactory = null;
						// On API 19 and below the context's socket factory is wrapped in
						// Tls12SocketFactory; newer versions use it as is.
						if (Build.VERSION.SDK_INT <= 19)
						{
							SSLContext sslcontext = SystemInfoTool.prepareSelfSign(ZoomImageActivity.this);
							sslFactory = new Tls12SocketFactory(sslcontext.getSocketFactory());
						}
						else
						{
							sslFactory = SystemInfoTool.prepareSelfSign(ZoomImageActivity.this).getSocketFactory();
						}

						((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
						((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier());
						Log.d(TAG, "conn is HttpsURLConnection");
					}
					else
					{
						conn = (HttpURLConnection) url.openConnection();
					}

					conn.setConnectTimeout(60 * 1000);
					conn.connect();

					// 取得檔案大小
					int fileLen = conn.getContentLength();
					is = conn.getInputStream();
					Log.d(TAG, "檔案大小:" + is.available());
					// 當檔案不存在，或讀不到檔案，就開始執行吧
					File path = new File(getFilesDir().getAbsolutePath());
					if (!path.exists())
					{
						path.mkdirs();
					}

					File targetFile = new File(path, imgFileName);
					// The same containment check applies before writing, so a downloaded name
					// cannot place a file outside the files directory.
					if (!isInsideDir(path, targetFile))
					{
						throw new FileNotFoundException(targetFile.getPath());
					}
					imgFile = targetFile;
					fos = new FileOutputStream(imgFile);

					byte[] ary = new byte[bufferSize];
					int len = 0;
					int locate = 0;

					while ((len = is.read(ary)) != -1)
					{
						fos.write(ary, 0, len);
						locate += len;
						Log.d(TAG, "檔案進度:" + locate + "/" + fileLen);
						// 取得檔案下載進度
						double fPercent = 1.0 * ((double) locate) / fileLen;

						progress = (int) (360 * fPercent);
						progressWheel.setProgress(progress);
						progressWheel.setText(String.format("%1$2.0f%%", fPercent * 100));
						progressWheel.updateWheel();
					}

					// Closing the streams first makes sure the file is complete before
					// calSampleSize reads its bounds and the bitmap is decoded.
					fos.close();
					is.close();

					Log.d(TAG, "從檔案讀入圖片");
					FileInputStream imgInputStream = new FileInputStream(imgFile);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = calSampleSize(imgFileName);
					options.inPurgeable = true;
					bmp = BitmapFactory.decodeStream(imgInputStream, null, options);
					imgInputStream.close();
					// An undecodable download is treated as a failure so the catch block deletes
					// the file instead of leaving it cached.
					if (bmp == null)
					{
						throw new IOException(imgFile.getPath());
					}

					result = IMAGE_FROM_NETWORK;
					Log.d("Gallery圖檔來源", "網路下載後存成暫存檔");
				}
				catch (Exception e)
				{
					// Removing the partial or unreadable file means the next attempt downloads
					// again instead of finding a bad cache entry.
					if (imgFile != null && imgFile.exists())
					{
						Log.d(TAG, "load image from network fail and delete image file");
						imgFile.delete();
					}
					Log.d(TAG, "load image from network fail and error is " + e.toString());

					// 發生中斷跳對話盒
					handler.sendEmptyMessage(MSGIDX_INTERRUPT);
					// Returns before myImage[0] is set or message 1005 is sent, so the gallery is
					// never built.
					return "更新失敗";
				}
			}

			myImage[0] = bmp;

			Log.d("讀圖", "bmp=" + myImage[0]);
			handler.sendEmptyMessage(1005);

			// The flag is set here as well as in the handler for message 1005.
			if (isLoaded != null)
			{
				isLoaded[isLoadedIndex] = true;
			}
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a fresh ZoomImageView for each position and ignores convertView; the number of items
	 * equals the length of the bitmap array.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		private Context context;
		private Bitmap[] images;

		public ImageAdapter(Context c, Bitmap[] obj)
		{
			context = c;
			images = obj;
		}

		public int getCount()
		{
			return images.length;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			System.gc();

			Bitmap b = images[position];

			ZoomImageView result = new ZoomImageView(context, b.getWidth(), b.getHeight(), display.getWidth(), display.getHeight());
			result.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			result.setImageBitmap(b);
			// 設定最大放大倍率
			int maxZoom = Math.max(2 * display.getWidth() / b.getWidth(), 2 * display.getHeight() / b.getHeight());
			if (maxZoom > 2)
			{
				result.setMMaxZoom(maxZoom);
			}
			// Applies the view's own scale rate, centred on the middle of the screen.
			result.zoomTo(result.getScaleRate(), display.getWidth() / 2.0f, display.getHeight() / 2.0f, 200f);
			return result;

		}
	}

	@Override
	protected void onDestroy()
	{
		// 清除快取架構
		ImageResource.getInstance(ZoomImageActivity.this).clearCache();

		if (myImage != null)
		{
			for (int i = 0; i < myImage.length; i++)
			{
				if (myImage[i] != null)
				{
					myImage[i].recycle();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * 計算圖片的取樣大小，當sampleSize=2時，就會長寬各壓縮一半，所以佔用的記憶體會壓縮四倍
	 * 
	 * @param fileName
	 *        暫存圖檔名稱
	 * @return 取樣大小；平面圖、開放時間與安全地圖類的圖片固定為1
	 */
	private int calSampleSize(String fileName)
	{
		// All three values start at 1, so any failure below, for example a missing file, still
		// yields a sample size of 1.
		int sampleSize = 1;
		int heightRatio = 1;
		int widthRatio = 1;

		File path = new File(getFilesDir().getAbsolutePath());

		File newFile = new File(path, fileName);

		try
		{
			if (!isInsideDir(path, newFile))
			{
				throw new FileNotFoundException(newFile.getPath());
			}
			FileInputStream fis = new FileInputStream(newFile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// only decode the bounds to get outWidth and outHeight
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
			// memory is allocated.
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// scale image height and width by 533 and 320
			heightRatio = (int) Math.ceil(options.outHeight / (float) 533);
			widthRatio = (int) Math.ceil(options.outWidth / (float) 320);

			if (heightRatio > 1 || widthRatio > 1)
			{
				if (heightRatio > widthRatio)
				{
					sampleSize = heightRatio;
					// use height ratio to scale bitmap
					options.inSampleSize = heightRatio;
				}
				else
				{
					sampleSize = widthRatio;
					// use width ratio to scale bitmap
					options.inSampleSize = widthRatio;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, "calSampleSize fail and error is " + e.toString());
		}

		// these images keep their full resolution
		if (fileName.contains("floor") || fileName.contains("open_time") || fileName.contains("safety_map") || fileName.contains("plan"))
		{
			sampleSize = 1;
		}

		Log.d(TAG, " final sampleSize is " + sampleSize);

		return sampleSize;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key returns the isLoaded flags with result code 1, and super then handles the
		// key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent backIntent = new Intent();
			backIntent.putExtra("isLoaded", isLoaded);
			setResult(1, backIntent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.zoom_image;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved first; a separator
	 * is appended to the directory path, so the directory itself, or a sibling such as "files2",
	 * does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static SSLContext sc;

	/**
	 * Delegates every check to the platform's default hostname verifier.
	 */
	private class MyHostnameVerifier implements HostnameVerifier
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
}
