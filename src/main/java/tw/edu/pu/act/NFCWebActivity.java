/*
 * Shows the web page given as info in the extras and, while this screen is resumed, turns each NFC
 * card read into a cardID query parameter on that page's address. The reader is enabled in
 * onResume and disabled in onPause, so cards reach this page only while it is in front. A phone
 * without NFC just shows the page.
 */
package tw.edu.pu.act;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * NFC功能專區的網頁(title、info)；畫面開啟時讀到的NFC卡號以 cardID 交給該網頁
 */
public class NFCWebActivity extends BasicActivity {
	private static final String TAG = NFCWebActivity.class.getSimpleName();
	private WebView webView;
	private String info;
	private NfcAdapter nfcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));
		// info is both the first address and the base that each card reload is built on.
		info = bundle.getString("info");

		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(info);

		//手機沒有NFC時為null
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		Log.d(TAG, "onCreate End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		//畫面開啟時由此畫面接收NFC卡片
		if (nfcAdapter != null) {
			// FLAG_ACTIVITY_SINGLE_TOP brings the tag to this instance through onNewIntent.
			Intent intent = new Intent(this, NFCWebActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null) {
			return;
		}
		//卡號轉成16進位字串
		StringBuilder cardID = new StringBuilder();
		for (byte b : id) {
			// b & 0xff makes the byte unsigned, so -1 prints as FF, and four bytes give eight hex
			// digits.
			cardID.append(String.format("%02X", b & 0xff));
		}
		Log.d(TAG, "cardID is " + cardID);
		// The parameter is joined with & when info already has a query, so "page?x=1" becomes
		// "page?x=1&cardID=0A1B". Each read starts again from info, so earlier cardID values do
		// not pile up.
		webView.loadUrl(info + (info.contains("?") ? "&" : "?") + "cardID=" + cardID);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_page;
	}
}
