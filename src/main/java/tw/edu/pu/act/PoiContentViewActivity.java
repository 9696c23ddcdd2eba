/*
 * Shows one point of interest from the launching intent's extras: its title and HTML description
 * in a WebView, a gallery of the images named in the "image" extra, and buttons for street view
 * and route planning. onCreate wires the buttons, shows the inherited progress dialog and starts
 * getServerData, which decodes the images off the UI thread and then posts a message to handler.
 * The handler runs on the UI thread, dismisses the dialog and only then fills the WebView and
 * gallery, or offers a retry when decoding threw. The bundle and myImage fields carry data between
 * these steps, and onDestroy recycles the decoded bitmaps.
 */
package tw.edu.pu.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import tw.edu.pu.facade.GPSFacade;
import tw.edu.pu.resource.ImageResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.PoiCoverGallery;
import tw.edu.pu.view.PoiFunctionBarView;

@SuppressLint("NewApi")
public class PoiContentViewActivity extends BasicActivity {
	private static final String TAG = PoiContentViewActivity.class.getSimpleName();
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Message codes sent to handler; handleMessage tells them apart by msg.what, and code 3000 is
     * the one sent when decoding fails.
     */
    private final int CLOSE_PROGRESSBAR = 8080;
    private final int CLOSE_FB_DIALOG = 8081;
	private PoiCoverGallery gallery;
	private Bundle bundle;
	private WebView webView;
	private Display display;
	private Bitmap[] myImage;
	private boolean isUploadFacebook = false;
    /**
     * Built in initBtn and dismissed when a CLOSE_FB_DIALOG message arrives.
     */
    protected ProgressDialog facebookDialog;

    //建立一個Handler，而且要在UI的Thread中宣告，在其他的Thread中就可以透過sendEmptyMessage來叫用
	private Handler handler = new Handler() {
		// The handler is created with the activity, on the main thread, so messages sent from the
		// background task are handled there, where views and dialogs may be touched.
		public void handleMessage(Message msg) {
			// The images may come in after the user has left: no dialogs or views for a destroyed screen.
			if (isDestroyed()) return;
			// Dismissing before the switch clears the loading dialog for every message code,
			// whether the images loaded or failed.
			progressDialog.dismiss();
			
			 switch (msg.what) {
				// This code is sent only after getImage has filled myImage, so setImage can hand
				// the array straight to the adapter.
				case CLOSE_PROGRESSBAR:
					initText();
			        setImage();
					break;
				case CLOSE_FB_DIALOG:
					facebookDialog.dismiss();
					Toast toast = Toast.makeText(PoiContentViewActivity.this, "上傳成功", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case 3000:
					progressDialog.dismiss();
					AlertDialog.Builder ad = new AlertDialog.Builder(PoiContentViewActivity.this);
					ad.setTitle("目前連線錯誤");
					ad.setMessage("選擇重新連線或取消連線");
					ad.setPositiveButton("重新連線",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A retry shows the dialog again and reruns the task, which
									// rebuilds myImage from scratch.
									progressDialog.show();
									//開新的Thread
									new getServerData().execute(1000);
								}
							});
					// Cancelling leaves the screen without text or images, because initText only
					// runs on CLOSE_PROGRESSBAR.
					ad.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					ad.show();
					
					break;
			 }
			 
			super.handleMessage(msg);
		}
		
	};

	protected int getLayoutId() {
		return R.layout.poi_content;
	}

	@Override
	protected int getTitleThemeId() {
		return R.layout.poi_title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read throughout: title, description, image, latitude, longitude and type.
		bundle = getIntent().getExtras();
		display = getWindowManager().getDefaultDisplay();
		setTitle("");
		
		// set gallery
		gallery = (PoiCoverGallery) findViewById(R.id.gallery);
		webView = (WebView) findViewById(R.id.text01);
		initBtn();
		
        // The dialog is shown before the task starts and is dismissed only by handleMessage.
        super.progressDialog.show();
        new getServerData().execute(1000);
	}
	
	/**
	 * Besides setting the text, this pads the title on the right by 1/25 of the display width and
	 * hides the function button.
	 */
	public void setTitle(CharSequence title) {
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText(title);
		// Integer division: a 1080 px wide display gives 1080 / 25 = 43 px of padding.
		int width = display.getWidth() / 25;
		titleTxt.setPadding(0, 0, width, 0);
		Button functionBtn = (Button) findViewById(R.id.btFunction);
		
		functionBtn.setVisibility(View.GONE);
	}
	
	private void initBtn() {
		final Button functionBtn = (Button) findViewById(R.id.btFunction);
		functionBtn.setVisibility(View.GONE);
		
        facebookDialog = new ProgressDialog(this);
        facebookDialog.setTitle("上傳中...");
        facebookDialog.setMessage("請稍候");
        facebookDialog.setCanceledOnTouchOutside(false);
        //眼睛的動畫
        facebookDialog.setIndeterminate(true); 
		
		// 1. 街景
		Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setText("街景");
		btn1.setBackgroundResource(R.drawable.poi_btn_x);
		// The drawable stays set but is drawn fully transparent, so only the text shows.
		btn1.getBackground().setAlpha(0);
		btn1.setVisibility(View.VISIBLE);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent().setClass(PoiContentViewActivity.this, WebActivity.class);
				// The latitude and longitude strings go unchanged into the generated page's
				// script.
				String html = genHtml4StreetView(bundle.getString("latitude"), bundle.getString("longitude"));
				intent.putExtra("loadData", html);
				intent.putExtra("title", bundle.getString("title"));
				startActivity(intent);
			}
		});

		// 2. 路徑規劃
		Button btn2 = (Button) findViewById(R.id.btn2);
		btn2.setText("路徑規劃");
		btn2.setBackgroundResource(R.drawable.poi_btn_x);
		btn2.getBackground().setAlpha(0);
		btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GPSFacade gpsFacade = GPSFacade.getInstance(PoiContentViewActivity.this);
				Location location = gpsFacade.getLocation();
				// getLocation can return null when there is no fix; then only a toast is shown.
				if (location != null) {
					StringBuffer uri = new StringBuffer();
					uri.append("http://maps.google.com/maps?f=d");
					uri.append("&saddr=");
					uri.append(location.getLatitude());
					// %20 encodes the space between latitude and longitude inside the saddr and
					// daddr parameters.
					uri.append("%20");
					uri.append(location.getLongitude());
					uri.append("&daddr=");
					uri.append(bundle.getString("latitude"));
					uri.append("%20");
					uri.append(bundle.getString("longitude"));
					uri.append("&hl=en"); // 英文
					Uri mapUri = Uri.parse(uri.toString());
					Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
					// The intent names the Google Maps app's activity explicitly instead of
					// letting the system choose a viewer.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(PoiContentViewActivity.this, "無法取得GPS資料,請檢查GPS是否開啟", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		
        //3.顯示Fun功能
		PoiFunctionBarView fbar = (PoiFunctionBarView) findViewById(R.id.functionBar);

		// For type "6" the function bar and the street-view button are hidden, and the route
		// button gets 5 dp margins and a 40 dp height, converted to pixels by dip2px.
		if("6".equals(bundle.getString("type"))) {
			fbar.setVisibility(View.INVISIBLE);
			btn1.setVisibility(View.INVISIBLE);
			btn2.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn2.getLayoutParams();
		    params.topMargin = ImageTool.dip2px(PoiContentViewActivity.this, 5);
		    params.bottomMargin = ImageTool.dip2px(PoiContentViewActivity.this, 5);
		    params.height = ImageTool.dip2px(PoiContentViewActivity.this, 40);  
			btn2.setLayoutParams(params);
			btn2.setBackgroundResource(R.drawable.year_search_btn);
		}
	}

	/**
	 * Builds a self-contained page that loads the Maps JavaScript API and opens a
	 * StreetViewPanorama at the given coordinates inside div p; WebActivity receives it through
	 * the loadData extra.
	 */
	private String genHtml4StreetView(final String target_latitude, final String target_longitude) {
		StringBuffer sb = new StringBuffer();
		sb.append( "<html><head><meta id=\"viewport\" name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">" );
		sb.append( "<script src='http://maps.google.com/maps/api/js?sensor=false' type='text/javascript'></script></head>" );
		sb.append( "<body onload=\"new google.maps.StreetViewPanorama(document.getElementById('p'),{position:new google.maps.LatLng(" + target_latitude + ", " + target_longitude + "" + ")});\"");
		sb.append( " style='padding:0px;margin:0px;'>" );
		sb.append( "<div id='p' style='height:100%;width:100%;'></div>" );
		sb.append( "</head></body><html>" );
		return sb.toString();
	}
	
	private void initText() {
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setSupportZoom(true); // 設置可以支持縮放
		mWebSettings.setBuiltInZoomControls(true); // 設置出現縮放工具
		mWebSettings.setJavaScriptEnabled(true); // 設置wengview支援javascript指令碼
		StringBuffer htmStr = new StringBuffer();
		htmStr.append("<html><body>");
		htmStr.append("<table><tr><td><span style=\"color:green;font-size:24px \"><b>");
		htmStr.append(bundle.getString("title"));
		htmStr.append("</b></span>");
		htmStr.append("</td></tr><tr><td>");
		htmStr.append("<span style=\"font-size: 20px\">");
		// The description arrives with its markup escaped. &amp; is replaced last, so "&amp;lt;"
		// becomes the literal text "&lt;" and not a tag.
		htmStr.append(bundle.getString("description").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&"));
		htmStr.append("</span>");
		htmStr.append("</td></tr>");
		htmStr.append("</table>");
		htmStr.append("</body></html>");
		String html = htmStr.toString();
        // With a null base URL the page is loaded from this string alone, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private void getImage() {
		// The extra is a comma-separated list, and myImage keeps one bitmap per entry in the same
		// order.
		String[] images = bundle.getString("image").split(",");
		myImage = new Bitmap[images.length];
		Resources resources = this.getResources();
	    ImageResource imageResource = ImageResource.getInstance(PoiContentViewActivity.this);
		String packageName = this.getPackageName();
		for (int i = 0; i < images.length; i++) {
			// Each bitmap is requested with the display width and height as its limits.
			myImage[i] = imageResource.getLimitedBitmap(images[i], resources, packageName, display.getWidth(), display.getHeight(), 1, false);
		}
	}

	private void setImage() {

		// 設定位置與大小
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				display.getWidth() * 5 / 5, display.getHeight() * 2 / 5);
		// The gallery spans the full width and 2/5 of the height; on 1080x1920 that is 1080x768 px
		// with a 43 px top margin.
		params.topMargin = display.getWidth() / 25;
		gallery.setLayoutParams(params);

		// 未選取項目的透明度
		gallery.setUnselectedAlpha(255);
		gallery.setAdapter(new ImageAdapter(this, myImage));
	}
	
	/**
	 * Supplies one ImageView per bitmap. getView builds a new view on every call and sizes it to
	 * 80% of the display width and 50% of its height, e.g. 864x960 px on 1080x1920.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private Bitmap[] images;

		// 建構子
		public ImageAdapter(Context c, Bitmap[] images) {
			context = c;
			this.images = images;
		}

		// 有幾個項目
		public int getCount() {
			return images.length;
		}

		// 依據position得到目前的項目為何?
		public Object getItem(int position) {
			return null;
		}

		// 依據position得到目前的位置ID值
		public long getItemId(int position) {
			return 0;
		}

		// 取得要呈現的View物件，position是目前的位置，convertView是可重複使用的View物件，parent是所屬的ViewGroup物件
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap = images[position];
			ImageView imageView = new ImageView(context);

			Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);

			imageView.setLayoutParams(params);
			imageView.setImageBitmap(bitmap);

			if(isPad) {
				imageView.setLayoutParams(new Gallery.LayoutParams((int) (display.getWidth()*0.8), (int) (display.getHeight()*0.5)));
			} else {
				// 設置圖片的版面配置參數
				imageView.setLayoutParams(new Gallery.LayoutParams((int) (display.getWidth()*0.8), (int) (display.getHeight()*0.5)));
			}

			return imageView;
		}
	}
	
    /**
     * Only doInBackground does work. It reports back through handler, not through its return
     * value, which onPostExecute ignores.
     */
    private class getServerData extends AsyncTask<Integer,Integer,String> {
    		
    		protected void onPreExecute() {
    			super.onPreExecute();
    		}

    		//背景執行續
    		protected String doInBackground(Integer... params) {
    			try {
        			getImage();
        			// Reached only when every image decoded; any exception sends 3000 instead, and
        			// handleMessage then offers a retry.
        			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
    			} catch (Exception e){
					Log.d(TAG, "Error:" + e.toString());
					handler.sendEmptyMessage(3000);
				}
    			
    			return "更新完成";
    		}
    		
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);
    		}
	}

	/**
	 * Each bitmap not yet recycled is recycled here, so its memory is freed when the screen goes
	 * away.
	 */
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		
		//釋放圖片佔用的記憶體
		if(myImage != null) {
			for(int i = 0; i < myImage.length; i++) {
				if(myImage[i] != null && myImage[i].isRecycled() == false) {
					myImage[i].recycle();
					System.gc();
				}
			}
		}
		
		//釋放資源
		RelativeLayout view = (RelativeLayout) findViewById(R.id.root);
		// Clearing the background's callback stops the drawable from referring back to the view,
		// and the child views are removed.
		view.getBackground().setCallback(null);
		view.removeAllViews();
		
		super.onDestroy();	
	}
}
