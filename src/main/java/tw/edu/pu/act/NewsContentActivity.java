/*
 * Shows one news item in an embedded WebView with back, forward, reload and close controls, a
 * title bar filled from the launching intent's extras, and a button that bookmarks or un-bookmarks
 * the item. Bookmarks live in the "Data" SharedPreferences under "NewData" as a JSON object whose
 * "items" array holds one object per saved item. checkNewsBySerialNo, saveNewsData and
 * removeNewsDataBySerialNo each read that whole string, change it and write it back with commit.
 * onCreate must set serialNo and dataMap before initBtn runs, because the button's label and
 * visibility come from both.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.tool.ImageTool;

public class NewsContentActivity extends BasicActivity {
	/**
	 * Mirrors whether serialNo is in the stored "items" array. It is set once in initBtn and then
	 * flipped by each bookmark click, not re-read from storage.
	 */
	private boolean isInDB = false;
	private WebView wv;
	private SharedPreferences sharedData;
	private String dateTime = "";
	private String serialNo = "";
	/**
	 * The item's fields, as sent by the caller; saveNewsData stores exactly this map as one JSON
	 * object.
	 */
	private HashMap<String, String> dataMap;
	private Button btn1;
	private WebViewClient webViewClient;
	Button btnBack, btnClose, btnForward, btnReload;
	StringBuffer sbWeb;
	private Bundle bundle;
	private String url = "";
	private ProgressBar progressbar;
	private static final String TAG = "NewsContentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is Context.MODE_PRIVATE.
		sharedData = getSharedPreferences("Data", 0);
		setTitle("");

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// Every later read assumes the intent carries extras; a null bundle fails here.
		bundle = getIntent().getExtras();
		bundle.getString("serialNo");
		serialNo = bundle.getString("serialNo");
		dataMap = (HashMap<String, String>) bundle.getSerializable("dataMap");

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("".equals(bundle.getString("title")) ? "" : bundle.getString("title"));
		title.setTextColor(Color.argb(255, 0, 204, 204));
		title.setBackgroundColor(Color.argb(255, 0, 0, 0));

		TextView title2 = (TextView) findViewById(R.id.title2);
		title2.setText(bundle.getString("category"));
		title2.setTextColor(0xff0000ff);
		// Only the first space-separated token is shown, so a value like "A B" displays "A"; a
		// value with no space displays whole.
		dateTime = bundle.getString("time");
		String[] dateTimeArray = dateTime.split(" ");
		TextView date = (TextView) findViewById(R.id.title3);
		date.setText(dateTimeArray[0]);
		date.setTextColor(0xff0000ff);

		// The buttons must exist before any page finishes loading, because onPageFinished calls
		// setBtnStatus, which styles btnBack and btnForward.
		initViews();
		webViewClient = new WebViewClient() {

			// mailto: and tel: links go to an outside app; every other link loads in this same
			// WebView. Returning true in both cases stops the WebView's default handling.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading url is " + url);
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No app takes the link, so the page stays as it is.
					}
					return true;
				}
				view.loadUrl(url);
				return true;
			}

			// The dialog is only shown while the activity is still alive; a dialog built for a
			// finishing activity could not attach to a window.
			@Override
			public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
				if (!isFinishing())
					showSslErrorDialog(handler);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "onPageFinished url is " + url);
				// Runs after each load, including back and forward, so the arrows always match the
				// history.
				setBtnStatus();
			}
		};

		wv = (WebView) findViewById(R.id.webView);
		wv.setWebViewClient(webViewClient);

		// MyWebChromeClient drives the progress bar during loads.
		wv.setWebChromeClient(new MyWebChromeClient());
		WebSettings webSettings = wv.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		// Entities are undone in order: &lt;, then &gt;, then &amp;, and &nbsp; is removed.
		// Because &amp; is handled last, "&amp;lt;" becomes "&lt;", not "<".
		sbWeb = new StringBuffer();
		sbWeb.append("<html><body><table><tr><td>" + bundle.getString("content").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("&nbsp;", "") + "</td></tr>"
				+ "<tr><td></td></tr></table></body></html>");

		// Downloads are handed to any app that can view the URL with the given MIME type; if none
		// exists the request is only logged.
		wv.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Log.d(TAG, "DownloadListener url is " + url);
				Log.d(TAG, "DownloadListener userAgent is " + userAgent);
				Log.d(TAG, "DownloadListener contentDisposition is " + contentDisposition);
				Log.d(TAG, "DownloadListener mimeType is " + mimetype);
				Log.d(TAG, "DownloadListener size is " + contentLength);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Log.d(TAG, "DownloadListener onDownloadStart and mimetype is " + mimetype);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "DownloadListener Couldn't find activity to view mimetype: " + mimetype);
				}
			}
		});

		wv.getSettings().setDefaultTextEncodingName("UTF-8");

		// The page shown comes from the "url" extra.
		wv.loadUrl(bundle.getString("url"));
		// Needs serialNo and dataMap from above; a missing "dataMap" extra fails at its "type"
		// lookup.
		initBtn();

	}

	private void showSslErrorDialog(final SslErrorHandler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("不安全的網頁憑證，是否繼續前往？");

		// A page with an invalid certificate is never opened: 繼續 cancels it as 取消 does.
		builder.setNegativeButton("繼續", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});

		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Close finishes the activity. Back and forward move only when history allows, so a click with
	 * no history does nothing.
	 */
	private void initViews() {
		btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (wv.canGoBack()) {
					wv.goBack();
				}
			}
		});

		btnForward = (Button) findViewById(R.id.btn_forward);
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (wv.canGoForward()) {
					wv.goForward();
				}
			}
		});

		btnReload = (Button) findViewById(R.id.btn_reload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				wv.reload();
			}
		});
	}

	/**
	 * Each arrow gets its normal drawable when it can move and its gray drawable when it cannot.
	 */
	private void setBtnStatus() {
		btnBack.setBackgroundResource(wv.canGoBack() ? R.drawable.web_arrow_left : R.drawable.web_arrow_left_gray);
		btnForward.setBackgroundResource(wv.canGoForward() ? R.drawable.web_arrow_right : R.drawable.web_arrow_right_gray);
	}

	private void initBtn() {
		// Reads storage once; later clicks keep isInDB in step without reading it again.
		isInDB = checkNewsBySerialNo(serialNo);

		btn1 = (Button) findViewById(R.id.btFunction);

		// 60 by 35, with a top margin of 5, each passed through ImageTool.dip2px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageTool.dip2px(this, 60), ImageTool.dip2px(this, 35));
		lp.topMargin = ImageTool.dip2px(this, 5);
		btn1.setLayoutParams(lp);
		btn1.setBackgroundResource(R.drawable.year_search_btn);

		// Items whose "type" is "R" get no bookmark button at all.
		if ("R".equals(dataMap.get("type"))) {
			btn1.setVisibility(View.GONE);
		} else {
			btn1.setVisibility(View.VISIBLE);
		}

		if (!isInDB) {
			btn1.setText("收藏");
		} else {
			btn1.setText("取消");
		}

		// Each click toggles between saving dataMap and removing every stored item whose serialNo
		// matches, and swaps the label between 收藏 and 取消 to match.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInDB) {
					btn1.setEnabled(false);
					saveNewsData();
					btn1.setEnabled(true);
					btn1.setText("取消");
					isInDB = true;
				} else {
					isInDB = false;
					btn1.setText("收藏");
					removeNewsDataBySerialNo(serialNo);
				}
			}
		});
	}

	/**
	 * Reads the "attachment" extra as a JSON array of objects and copies each into a map of
	 * strings. Null entries are skipped, so later attachments shift to lower indexes. If parsing
	 * fails, the items read before the failure are kept.
	 */
	public void openAttFile() {
		ArrayList<HashMap<String, String>> attList = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray json = new JSONArray(bundle.getString("attachment"));

			for (int i = 0; i < json.length(); i++) {
				HashMap<String, String> aMap = new HashMap<String, String>();
				if (!json.isNull(i)) {
					JSONObject jsonObj = json.getJSONObject(i);

					for (Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
						String key = (String) iterator.next();
						aMap.put(key, jsonObj.getString(key));
					}
					attList.add(aMap);
				}
			}
		} catch (Exception e) {
			Log.d(TAG + "Parse attList Json Exception", e.toString());
		}

		Button btnAtt1 = (Button) findViewById(R.id.attBtn1);
		Button btnAtt2 = (Button) findViewById(R.id.attBtn2);
		Button btnAtt3 = (Button) findViewById(R.id.attBtn3);
		Button btnAtt4 = (Button) findViewById(R.id.attBtn4);
		Button btnAtt5 = (Button) findViewById(R.id.attBtn5);
		Button btnAtt6 = (Button) findViewById(R.id.attBtn6);

		// All six buttons start hidden. The first five show when attachments 0 to 4 have a
		// non-empty file_path, and the sixth shows when the "url" extra is non-empty.
		btnAtt1.setVisibility(View.GONE);
		btnAtt2.setVisibility(View.GONE);
		btnAtt3.setVisibility(View.GONE);
		btnAtt4.setVisibility(View.GONE);
		btnAtt5.setVisibility(View.GONE);
		btnAtt6.setVisibility(View.GONE);

		// This local shadows the url field; the sixth button reloads this page address.
		String url = bundle.getString("url");
		if (attList.size() > 0 && attList.get(0).get("file_path") != null && !"".equals(attList.get(0).get("file_path")))
			btnAtt1.setVisibility(View.VISIBLE);
		if (attList.size() > 1 && attList.get(1).get("file_path") != null && !"".equals(attList.get(1).get("file_path")))
			btnAtt2.setVisibility(View.VISIBLE);
		if (attList.size() > 2 && attList.get(2).get("file_path") != null && !"".equals(attList.get(2).get("file_path")))
			btnAtt3.setVisibility(View.VISIBLE);
		if (attList.size() > 3 && attList.get(3).get("file_path") != null && !"".equals(attList.get(3).get("file_path")))
			btnAtt4.setVisibility(View.VISIBLE);
		if (attList.size() > 4 && attList.get(4).get("file_path") != null && !"".equals(attList.get(4).get("file_path")))
			btnAtt5.setVisibility(View.VISIBLE);
		if (url != null && !"".equals(url))
			btnAtt6.setVisibility(View.VISIBLE);

		btnAtt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = attList.get(0).get("file_path");
				// The file path is URL-encoded and passed as the url parameter of an embedded
				// document viewer page.
				wv.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(filePath));
			}
		});

		btnAtt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = attList.get(1).get("file_path");
				wv.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(filePath));
			}
		});

		btnAtt3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = attList.get(2).get("file_path");
				wv.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(filePath));
			}
		});

		btnAtt4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = attList.get(3).get("file_path");
				wv.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(filePath));
			}
		});

		btnAtt5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = attList.get(4).get("file_path");
				wv.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(filePath));
			}
		});

		btnAtt6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.loadUrl(url);
			}
		});
	}

	/**
	 * Scans "items" for an object whose "serialNo" equals the argument. An empty or one-character
	 * store returns false at once. An item with no "serialNo" throws, which ends the scan with
	 * false even if a later item matches. A null argument also throws and yields false.
	 */
	public Boolean checkNewsBySerialNo(String serialNo) {
		Log.d(TAG, "checkNewsBySerialNo start and serialNo is " + serialNo);
		String result = sharedData.getString("NewData", "");
		Log.d(TAG, "result is :" + result.toString());
		try {
			if (result.length() > 1) {
				JSONObject json = new JSONObject(result);
				JSONArray jsons = json.getJSONArray("items");
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject obj = jsons.getJSONObject(i);
					if (serialNo.equals(obj.getString("serialNo"))) {
						Log.d(TAG, "serialNo is exist in NewData");
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "checkNewsBySerialNo Error:" + e.toString());
		}
		Log.d(TAG, "checkNewsBySerialNo end ");
		return false;
	}

	/**
	 * Rebuilds "items" without the matching objects and commits it, removing duplicates too. Any
	 * JSON error aborts before the commit, so storage stays unchanged.
	 */
	public void removeNewsDataBySerialNo(String SerialNo) {
		Log.d(TAG, "removeNewsDataBySerialNo start and SerialNo is " + SerialNo);
		String result = sharedData.getString("NewData", "");
		Log.d(TAG, "removeNewsDataBySerialNo result is :" + result.toString());
		try {
			if (result.length() > 1) {
				JSONObject json = new JSONObject(result);
				JSONArray jsons = json.getJSONArray("items");
				JSONArray newjsons = new JSONArray();
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject obj = jsons.getJSONObject(i);
					if (!SerialNo.equals(obj.getString("serialNo")))
						newjsons.put(obj);
				}
				JSONObject obj = new JSONObject();
				obj.put("items", newjsons);
				SharedPreferences.Editor editor = sharedData.edit();
				editor.putString("NewData", obj.toString());
				editor.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, "removeNewsDataById Error:" + e.toString());
		}
		Log.d(TAG, "removeNewsDataById end ");
	}

	/**
	 * Appends dataMap to "items", or starts a new {"items":[...]} when the store is empty. Nothing
	 * checks for duplicates; checkNewsBySerialNo finds the saved copy only if dataMap has a
	 * "serialNo" entry equal to this item's serialNo.
	 */
	public void saveNewsData() {
		Log.d(TAG, "saveNewsData start ");
		String newData = sharedData.getString("NewData", "");
		try {
			if (newData.length() > 1) {
				JSONObject json = new JSONObject(newData);
				JSONArray jsons = json.getJSONArray("items");
				jsons.put(new JSONObject(dataMap));
				SharedPreferences.Editor editor = sharedData.edit();
				editor.putString("NewData", json.toString());
				editor.commit();
			} else {
				JSONArray jsons = new JSONArray();
				jsons.put(new JSONObject(dataMap));
				JSONObject obj = new JSONObject();
				obj.put("items", jsons);
				SharedPreferences.Editor editor = sharedData.edit();
				editor.putString("NewData", obj.toString());
				editor.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, "saveNewsData Error:" + e.toString());
		}
		Log.d(TAG, "saveNewsData end ");
	}

	/**
	 * Parses a JSON array of objects into maps with trimmed string values. It returns an empty
	 * list when jsonStr is one character or shorter, skips null entries, and on malformed JSON
	 * keeps what was read before the error.
	 */
	ArrayList<HashMap<String, String>> parseData(String jsonStr) {
		ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();
		try {
			if (jsonStr.length() > 1) {
				JSONArray json = new JSONArray(jsonStr);

				for (int i = 0; i < json.length(); i++) {
					HashMap<String, String> aMap = new HashMap<String, String>();
					if (!json.isNull(i)) {
						JSONObject jsonObj = json.getJSONObject(i);
						for (Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();
							aMap.put(key, jsonObj.getString(key).trim());
						}
						newsList.add(aMap);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newsList;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, the first back press steps back in the WebView. Without it, startTracking
		// lets the default Activity key-up handling treat the release as a back press. Repeats
		// from a held key fall through to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (wv.canGoBack()) {
				wv.goBack();
				boolean webcanback = wv.canGoBack();
				return true;
			}
			event.startTracking();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.news_content_v2;
	}

	/**
	 * Passes alerts through unchanged and drives the progress bar during loads.
	 */
	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		public void onProgressChanged(WebView view, int progress) {
			progressbar.setProgress(progress);
			// The bar stays visible while progress is below 100 and is removed from the layout at
			// 100.
			progressbar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			super.onProgressChanged(view, progress);
		}

	}

}
