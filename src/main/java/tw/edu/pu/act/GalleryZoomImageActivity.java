/*
 * Shows server images one at a time in a swipeable, zoomable full-screen viewer, each with a
 * sliding description panel. The record list and the starting index come from the launching
 * intent. Each record supplies a "pic" file name and a "description". ImageAdapter.getView asks
 * getBitmap for each image, which decodes it from the app's files directory or first downloads it
 * there, with calSampleSize choosing a downscale factor. Decoded bitmaps live in dateCache by
 * position, and each new selection recycles those far from the visible range. Vertical flings on
 * the description move its bottom margin, and a Handler shows the download-failure dialog or hides
 * the progress wheel.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import tw.edu.pu.resource.ImageResource;
import tw.edu.pu.resource.Tls12SocketFactory;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.tool.SystemInfoTool;
import tw.edu.pu.view.ProgressWheel;
import tw.edu.pu.view.ZoomImageBox;
import tw.edu.pu.view.ZoomImageView;

public class GalleryZoomImageActivity extends BasicActivity {
	private static final String TAG = "GalleryZoomImageActivity";
	private Bundle bundle;	 
	private ZoomImageBox gallery;
	private Bitmap myImage[];
	private ArrayList<HashMap<String, String>> serverDataList;
	/**
	 * Position of the first image to show; it is also handed back to the grid screen by the "See
	 * All" button.
	 */
	private int isLoadedIndex;
	private String packageName;
	/**
	 * Wheel progress in degrees, from 0 to 360 for a complete download.
	 */
	private int progress = 0;
	private ProgressWheel progressWheel;
	private static final int MSGIDX_INTERRUPT = 1;
	private static final int IMAGE_INIT = 0;
	private static final int IMAGE_FROM_SDCARD = 1;
	private static final int IMAGE_FROM_NETWORK = 2;
	/**
	 * Decoded bitmaps keyed by adapter position. A failed load stores null, which reads back as
	 * missing, so the next getView for that position tries again.
	 */
	private HashMap<Integer, Bitmap> dateCache= new HashMap<Integer, Bitmap>();
	/**
	 * Collapsed bottom margin of the description panel, zero or negative, computed by initDesc for
	 * the current record.
	 */
	private int defaultMargin;
	private int descTextHeight;
	private TextView desc;

	private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
		public void onLongPress(MotionEvent motionEvent) {
			Log.v(TAG, "onLongPress:");
			super.onLongPress(motionEvent);
		}

		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			Log.v(TAG, "onSingleTapConfirmed and y is "+ motionEvent.getY());
			return super.onSingleTapConfirmed(motionEvent);
		}
		public boolean onDoubleTap(MotionEvent motionEvent){
			Log.v(TAG, "onDoubleTap:");
			return super.onDoubleTap(motionEvent);
		}
		@Override
		public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
				float velocityX, float velocityY) {
			Log.v(TAG, "onFling:");
			// A finger moving up gives a positive delta, which raises the bottom margin toward 0
			// and reveals more of the panel.
			float delta = motionEvent1.getY()-motionEvent2.getY();//往下scroll 會是正的
			// A fling whose horizontal velocity is exactly 0 is ignored even if it moved
			// vertically.
			if(Math.abs(delta)>1&&Math.abs(velocityX)>0){
				scrollToDesc((int) delta);
			}
			// Returning false leaves the fling unconsumed.
			return false;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 bundle = getIntent().getExtras();
		 packageName = getResources().getString(R.string.packageName);
		 // The launching intent must carry extras, since bundle is dereferenced without a null
		 // check.
		 isLoadedIndex = bundle.getInt("isLoadedIndex");
		 serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
		 Log.d(TAG,"isLoadedIndex is "+isLoadedIndex);
		 String header = bundle.getString("header");
		 header = (header==null)?"":header;
		 setTitle(header);
		 // The wheel must be found before any getView runs, because downloads in getBitmap update
		 // it.
		 progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
		 setGalleryImage();
		 initBtn();
	}
	private void initBtn() {
		Button btFunction = (Button) findViewById(R.id.btFunction);
		// The button is 70 by 40 dp, converted to pixels for this screen's density.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ImageTool.dip2px(GalleryZoomImageActivity.this,70),ImageTool.dip2px(GalleryZoomImageActivity.this,40));
		layoutParams.topMargin = ImageTool.dip2px(GalleryZoomImageActivity.this,2);
		btFunction.setLayoutParams(layoutParams);
		
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setBackgroundResource(R.drawable.bus_map_btn);
		btFunction.setText("See All");
		btFunction.setTextColor(Color.WHITE);
		btFunction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent().setClass(GalleryZoomImageActivity.this,GalleryGridViewActivity.class);
				intent.putExtra("serverDataList",serverDataList);
				intent.putExtra("isLoadedIndex",isLoadedIndex);
				// The intent is built either way, but the grid is opened and this screen closed
				// only when there is at least one record.
				if(serverDataList!=null&&serverDataList.size()>0){
					startActivity(intent);
					GalleryZoomImageActivity.this.finish();
				}
			}
		});
	}
	/**
	 * Clamps the new margin to the range from defaultMargin to 0. With defaultMargin -150 and
	 * margin -150: delta 40 gives -110, delta 200 gives 0, and delta -30 gives -150.
	 */
	protected void scrollToDesc(int delta) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) desc.getLayoutParams();
		Log.v(TAG,"bottomMargin is :"+layoutParams.bottomMargin+" and delta is :"+delta);
		if(layoutParams.bottomMargin+delta>=0){
			layoutParams.bottomMargin = 0;
		}else if(layoutParams.bottomMargin+delta<defaultMargin){
			layoutParams.bottomMargin = defaultMargin;
		}else if(layoutParams.bottomMargin+delta>defaultMargin&&layoutParams.bottomMargin+delta<0){
			layoutParams.bottomMargin += delta;
		}
		desc.setLayoutParams(layoutParams);
	}
	/**
	 * Measures the height of the text at the given sp size, wrapped to at most width pixels with
	 * unbounded height. A throwaway TextView is used, so the result does not depend on the
	 * on-screen view's current layout.
	 */
	public static int getHeight(Context context,String text,int fontSize,int width) {
	    TextView textView = new TextView(context);
	    textView.setText(text);
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	    textView.measure(View.MeasureSpec.makeMeasureSpec(width,
	            View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
	            View.MeasureSpec.UNSPECIFIED));
	    return textView.getMeasuredHeight();
	}

	private void initDesc(int index) {
		desc.setVisibility(View.VISIBLE);
		desc.setText(serverDataList.get(index).get("description"));
		// The panel is measured at 18sp across the display width less 4dp.
		descTextHeight = getHeight(this, serverDataList.get(index).get("description"),18,display.getWidth()-ImageTool.dip2px(GalleryZoomImageActivity.this,4));
		Log.v(TAG, "desc height is :"+descTextHeight);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) desc.getLayoutParams();
		// defaultMargin is min(0, 50dp - text height), leaving about 50dp of text showing. At 2x
		// density a 300px text gives 100 - 300 = -200, while an 80px text gives 0 and stays fully
		// shown.
		defaultMargin = -descTextHeight+ImageTool.dip2px(GalleryZoomImageActivity.this,50)>0?0:-descTextHeight+ImageTool.dip2px(GalleryZoomImageActivity.this,50);
		layoutParams.bottomMargin = defaultMargin;
		desc.setLayoutParams(layoutParams);
	}
	private void setGalleryImage() {
		desc = (TextView) findViewById(R.id.title);
		// Lets a long description scroll inside the TextView itself.
		desc.setMovementMethod(ScrollingMovementMethod.getInstance());
		initDesc(isLoadedIndex);
		final GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
		// The detector only observes touches; returning false lets the TextView still do its own
		// scrolling.
		desc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		gallery = (ZoomImageBox) findViewById(R.id.gallery);
		gallery.setScreenWidth(display.getWidth());
		gallery.setScreenHeight(display.getHeight());	
		gallery.setVerticalFadingEdgeEnabled(false);	//排除上下的陰影。
		gallery.setHorizontalFadingEdgeEnabled(false);	//排除左右的陰影。
		
		gallery.setAdapter(new ImageAdapter(GalleryZoomImageActivity.this,myImage));
		gallery.setSelection(isLoadedIndex);	//設定初始位置。
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Recycling runs before the new description is set, on every selection change
				// including swipes.
				releaseBitmap();
				// Page numbers are 1-based, so position 0 of 12 shows "1 of 12".
				setTitle((position+1)+" of "+serverDataList.size());	//頁碼
				initDesc(position);
				Log.v(TAG, "select id:"+id);
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	private void releaseBitmap(){
		// Keeps one position beyond each edge of the visible range. With first 3 and last 4, start
		// is 2 and end is 5: keys 0 and 1 are recycled here, keys 6 and up in freeBitmapFromIndex,
		// and 2 to 5 survive.
		int start = gallery.getFirstVisiblePosition()-1;
		int end = gallery.getLastVisiblePosition()+1;
		Log.v(TAG,"gallery.getFirstVisiblePosition():"+gallery.getFirstVisiblePosition());
		Log.v(TAG,"gallery.getLastVisiblePosition():"+gallery.getLastVisiblePosition());
		Log.v(TAG,"start:"+start);
		Log.v(TAG,"end:"+end);
		for (int i = 0; i < start; i++) {
			Bitmap cacheDrawable = dateCache.get(i);
			if (cacheDrawable != null) {
				Log.v(TAG, "release position:"+i);
				dateCache.remove(i);
				cacheDrawable.recycle();
			}
		}
		freeBitmapFromIndex(end);
	}	
	private void freeBitmapFromIndex(int index){
		// 从index释放至末尾
        int last = dateCache.isEmpty() ? index : Collections.max(dateCache.keySet());
        for (int i = index + 1; i <= last; i++) {
        	Bitmap cacheDrawable = dateCache.get(i);
			if (cacheDrawable != null) {
				dateCache.remove(i);
				cacheDrawable.recycle();
				Log.v(TAG, "release position:"+i);
			}
        }
    }
	/**
	 * Returns the decoded bitmap, or null if both the local file and the download fail. Message
	 * 1005 is sent on every path so the wheel is hidden.
	 */
	private Bitmap getBitmap(String imageName) {
		Bitmap bitmap = null;
		boolean haveImage = false;
		// 載入sd中檔案
		File filesDir = new File (getFilesDir().getAbsolutePath());
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		File fileSD = new File(filesDir,imageName);
		if (fileSD.exists()) {
			try {
				InputStream inputStream = new FileInputStream(fileSD);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// calSampleSize opens the same file again, reading only its bounds, before this
				// full decode.
				options.inSampleSize = calSampleSize(imageName);
				options.inPurgeable = true;// 設置讓解析方式建立出來的bitmap直接會放到暫存區中
				bitmap = BitmapFactory.decodeStream(inputStream,null,options);
				inputStream.close();
				haveImage = true;
				Log.d(TAG, "image(s_" + imageName + ") is in sd card ");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} else {
			Log.d(TAG, "image(s_" + imageName + ") is not in sd card ");
		}
		// A local file that exists but fails to decode also falls through to a fresh download,
		// which overwrites it.
		if (!haveImage) {
			// 先從伺服器抓圖資料 再存到sdcard
			String urlPath = getResources().getString(R.string.URL_IMAGE)+ imageName; 
			long fileSize =-1;
			HttpURLConnection conn;
			HttpsURLConnection connTest;
			URL imageurl;
			InputStream inputStream;
			File cacheImage = null;
			try {
				imageurl = new URL(urlPath);
			   	String protocol = imageurl.getProtocol().toLowerCase();//判断协议
	        	if(protocol.equals("https")){
	        		connTest = (HttpsURLConnection)imageurl.openConnection();
	        		conn	 = connTest;
	   				// On API 19 and lower, the factory from prepareSelfSign is wrapped in
	   				// Tls12SocketFactory. Newer versions use it directly.
	   				SSLSocketFactory sslSocketFactory = Build.VERSION.SDK_INT <= 19 ? new Tls12SocketFactory(SystemInfoTool.prepareSelfSign(this).getSocketFactory()) : SystemInfoTool.prepareSelfSign(this).getSocketFactory();
	   				connTest.setSSLSocketFactory(sslSocketFactory);//設置sslSocketFactory
	   				connTest.setHostnameVerifier(new MyHostnameVerifier());//設置hnv
	        		Log.d(TAG, "conn is HttpsURLConnection");
	        	}else{
	        		conn 	 = (HttpURLConnection) imageurl.openConnection();
	        	}
				conn.setConnectTimeout(1000 * 60);
				conn.connect();
				int tempLength = conn.getContentLength();
				inputStream = conn.getInputStream();
				fileSize = inputStream.available();
				Log.d(TAG,"檔案大小:"+fileSize);
				File fileDir = new File (getFilesDir().getAbsolutePath());
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				// Saving under the same directory and name as the lookup lets later calls find it
				// locally.
				cacheImage = new File(fileDir,imageName);
				FileOutputStream outputStream = new FileOutputStream(cacheImage);
				byte[] byteArray = new byte[2048];
				int len = 0;
				int total = 0; 
				progressWheel.setVisibility(View.VISIBLE);
            while ((len = inputStream.read(byteArray)) != -1) {
                outputStream.write(byteArray, 0, len);
                total += len; //当前已下载的字节数
                Log.d(TAG, "檔案進度:"+total+"/"+tempLength);
                // Example: 1024 of 4096 bytes gives 90 degrees and the text "25%".
                progress = (int) (360.0 * total * 1.0 / tempLength);
                progressWheel.setProgress(progress);
                progressWheel.setText(String.format("%1$2.0f%%", (total*1.0/tempLength*100.0)));
                progressWheel.updateWheel();
            }
            outputStream.close();
            inputStream.close();
            		Log.d(TAG, "從檔案讀入圖片");
					// Decoding from the saved file, not the network stream, lets calSampleSize
					// read the image bounds first.
					InputStream inputStreamSD = new FileInputStream(cacheImage);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = calSampleSize(imageName);
					options.inPurgeable = true;// 設置讓解析方式建立出來的bitmap直接會放到暫存區中
					bitmap = BitmapFactory.decodeStream(inputStreamSD,null,options);
					inputStreamSD.close();
					Log.d("Gallery圖檔來源", "網路下載後存成暫存檔");
				
			} catch (Exception e) {
				e.printStackTrace();
				// The partial file is deleted so a later call does not treat it as a complete
				// cached image.
				if (cacheImage != null && cacheImage.exists()) {
					cacheImage.delete();
				}
				// The interrupt dialog's only button finishes the activity.
				handler.sendEmptyMessage(MSGIDX_INTERRUPT);
			} 
		}
		handler.sendEmptyMessage(1005);
		return bitmap;
	}
	@Override
	protected void onDestroy() {
		// Clears the shared ImageResource cache before recycling any held bitmaps.
		ImageResource.getInstance(this).clearCache();
		if (myImage != null) {
			for (int i = 0; i < myImage.length; i++) {
				if (myImage[i] != null){
					myImage[i].recycle();
				}
			}
		}
		super.onDestroy();
	}
	private class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context context, Bitmap[] bitmaps) {
			this.context = context;
		}
		public int getCount() {
			return serverDataList.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// Requests a garbage collection before each load to make room for a new bitmap.
			System.gc();
			Bitmap cacheBitmap = dateCache.get(position);
			if (cacheBitmap == null){
				cacheBitmap = getBitmap(serverDataList.get(position).get("pic"));	//載入網路圖片。
				dateCache.put(position, cacheBitmap);
			}
			
			// A null bitmap produces an empty placeholder view instead of a ZoomImageView.
			if (cacheBitmap == null) {
				// image could not be loaded; the interrupt dialog handles the rest
				return new View(context);
			}
			ZoomImageView zoomImageView = new ZoomImageView(context, cacheBitmap.getWidth(), cacheBitmap.getHeight(), display.getWidth(), display.getHeight());
			zoomImageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			zoomImageView.setImageBitmap(cacheBitmap);
			// Integer division caps zoom at twice the screen over the bitmap. For a 1080x1920
			// screen and a 320x533 bitmap, 2160/320 = 6 and 3840/533 = 7, so the maximum becomes
			// 7. Values of 2 or less keep the view's default.
			int maxDoubleTapZoom = Math.max(display.getWidth()*2/cacheBitmap.getWidth(), display.getHeight()*2/cacheBitmap.getHeight());
			if (maxDoubleTapZoom > 2)
				zoomImageView.setMMaxZoom(maxDoubleTapZoom);
			// Starts at the view's own scale rate, centred on the middle of the screen.
			zoomImageView.zoomTo(zoomImageView.getScaleRate(), display.getWidth() / 2.0f, display.getHeight() / 2.0f, 200f);
			return zoomImageView;
		}
	}
	/**
	 * Returns the smallest whole factor that fits the image within 320x533, taking the larger of
	 * the two ceilings. A 960-wide, 1600-high image gives 3 and 4, so 4. A missing or unreadable
	 * file yields 1.
	 */
	private int calSampleSize(String imageName) {
		File filesDir = new File(getFilesDir().getAbsolutePath());
		File fileSD = new File(filesDir,imageName);
		int finalSampleSize = 1;
		try {
			InputStream inputStream = new FileInputStream(fileSD);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream,null,options);
			inputStream.close();
			int standHeight = 533;
			int standWidth  = 320;
			int height 		= options.outHeight;
			int width 		= options.outWidth;
			int inSampleSizeHeight = (int) Math.ceil(height / Float.valueOf(standHeight));
			int inSampleSizeWidth = (int) Math.ceil(width / Float.valueOf(standWidth));
			if (inSampleSizeHeight > 1 || inSampleSizeWidth > 1) {
				finalSampleSize = inSampleSizeHeight > inSampleSizeWidth ? inSampleSizeHeight : inSampleSizeWidth;
				options.inSampleSize = finalSampleSize;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG," final sampleSize is " + finalSampleSize);
		return finalSampleSize;
	}
	
	/**
	 * Delegates every check to the platform's default hostname verifier.
	 */
	private class MyHostnameVerifier implements HostnameVerifier {
        
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,
                    session);
        }
    }
	@Override
	protected int getLayoutId() {
		return R.layout.gallery_zoom_image;
	}
	/**
	 * Messages are handled on the thread that created the activity. MSGIDX_INTERRUPT opens the
	 * failure dialog, and 1005 hides the wheel.
	 */
	private Handler handler = new Handler(){ 
		@Override
		public void handleMessage(Message msg) {
			try{
				switch(msg.what){
					case MSGIDX_INTERRUPT:
						new AlertDialog.Builder(GalleryZoomImageActivity.this)
						.setIcon(android.R.drawable.ic_menu_upload)
						.setTitle("照片傳輸中斷")
						.setMessage("照片傳輸中斷，請確認網路正常後重新點選圖片")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GalleryZoomImageActivity.this.finish();
							}
						})
						.show();
					break;
					case 2001:
						Toast.makeText(GalleryZoomImageActivity.this, "網路速度過慢", Toast.LENGTH_SHORT).show();
					break;
					case 1005:
						progressWheel.setVisibility(View.INVISIBLE);
					break;
				}
				// Any exception thrown while handling a message is printed and swallowed.
				super.handleMessage(msg);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
	};
}
