/*
 * Opens one web page chosen by the intent extras: loadData HTML is used before postData, and
 * postData before a plain url load. Links clicked inside stay in this WebView, except .mp4 and
 * .3gp files, which go to VideoActivity. When showNavigating is "true", the function button opens
 * a map app at latitude and longitude through a geo URI. The extras scale and fillWidth tune the
 * first rendering.
 */
package tw.edu.pu.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URLEncoder;

/**
 * 顯示網頁: 載入 url 網址，或 loadData 的 HTML 內容；有 postData 時以 POST 送出使用者帳號
 */
public class WebActivity extends BasicActivity {
	private static final String TAG = WebActivity.class.getSimpleName();
	private WebView webView;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);

		//取得上層bundle
		bundle = getIntent().getExtras();
		// A missing title becomes an empty title.
		setTitle(bundle.getString("title") == null ? "" : bundle.getString("title"));

		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		//縮放比例(百分比)
		if (bundle.getString("scale") != null) {
			// scale is a percentage string, so "150" shows the page at 150 percent; text that is
			// not a number throws here.
			webView.setInitialScale(Integer.parseInt(bundle.getString("scale")));
		}
		//網頁寬度符合螢幕
		if ("true".equals(bundle.getString("fillWidth"))) {
			// A wide viewport with overview mode zooms out until the page's width fits the screen.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading url is " + url);
				//影片連結改由VideoActivity播放
				if (isVideo(url)) {
					Intent intent = new Intent(WebActivity.this, VideoActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				// Returning true in every case means the WebView never follows a link by itself:
				// non-video links are loaded by this code, and video links leave the page as it
				// is.
				return true;
			}
		});

		String url = bundle.getString("url");
		if (bundle.getString("loadData") != null) {
			// With a null base URL the HTML is loaded as about:blank, so relative links in it have
			// nothing to resolve against.
			webView.loadDataWithBaseURL(null, bundle.getString("loadData"), "text/html", "utf-8", null);
		} else if (bundle.getString("postData") != null) {
			try {
				// The body is form-encoded as "id=" followed by the URL-encoded postData, so "a b"
				// is sent as id=a+b; url must be given as well.
				webView.postUrl(url, ("id=" + URLEncoder.encode(bundle.getString("postData"), "UTF-8")).getBytes("UTF-8"));
			} catch (Exception e) {
				Log.d(TAG, "postUrl error is " + e.toString());
			}
		} else {
			webView.loadUrl(url);
		}

		//導航按鈕: 開啟地圖規劃到 latitude,longitude 的路線
		if (isFunctionButtonExist()) {
			Button btFunc = (Button) findViewById(getFunctionButtonId());
			btFunc.setText("導航");
			btFunc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String target = bundle.getString("latitude") + "," + bundle.getString("longitude");
					// The target appears twice, as "geo:lat,lng?q=lat,lng": the first copy centres
					// the map, and the query puts a marker at that point.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + target + "?q=" + target)));
				}
			});
		}
		Log.d(TAG, "onCreate End");
	}

	/**
	 * VideoView 可播放的影片檔(.mp4、.3gp)
	 */
	private boolean isVideo(String url) {
		String path = Uri.parse(url).getPath();
		// Only the path is tested, so "clip.MP4?x=1" still counts as a video, because the query is
		// dropped and case is ignored.
		return path != null && (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".3gp"));
	}

	@Override
	public boolean isFunctionButtonExist() {
		return "true".equals(getIntent().getStringExtra("showNavigating"));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_page;
	}
}
