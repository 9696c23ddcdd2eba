/*
 * Searches the library catalog by title, author or ISBN and shows the catalog's own result page in
 * a WebView. A search starts either from the button, which requires non-empty text, or from a scan
 * returned by QRCodeCaptureActivity, which fills in the text and switches the field to ISBN.
 * showList builds a URL-encoded query from the spinner's field code and searchWord, configures the
 * WebView and loads the page. The progress dialog follows page loads on the catalog host.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LibKeyWordActivity extends BasicActivity implements TextView.OnEditorActionListener{

	private String TAG=LibKeyWordActivity.class.getSimpleName();
	private EditText edit1;
	private ListView lv;
	private Button btn;
	private String searchWord;
	
	private Bundle bundle;
	private Spinner typeSpinner;
	/**
	 * typeKey holds the spinner labels, and typeValue holds the code sent as search_field at the
	 * same index, so the two arrays must keep the same length and order.
	 */
	private String[] typeKey={"書名", "作者", "ISBN"};
	private String[] typeValue= {"TI", "PN", "ISBN"};
	private ArrayList<HashMap<String, String>> serverDataList;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		bundle=this.getIntent().getExtras();
		this.setTitle(bundle.getString("title"));
		
		edit1=(EditText)findViewById(R.id.edit1);
		edit1.setOnEditorActionListener(this);
		edit1.setHint("請輸入關鍵字");
		
		initBtn();
		initSpinner();
		webView=(WebView)findViewById(R.id.webView);
		webView.setBackgroundColor(0);
		Log.d(TAG, "onCreate End");
	}
	
	@Override
	protected int getLayoutId() {
		
		return R.layout.lib_keyword_page; 
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	Log.d(TAG, "onActivityResult start");
		if (resultCode == RESULT_OK)
		{
			// The scanned value arrives in the "isbn" extra and becomes the search text.
			edit1.setText(intent.getStringExtra("isbn"));
			searchWord=edit1.getText().toString();
			// typeKey.length-1 is 2, the index of "ISBN" in both arrays, so the search runs on the
			// ISBN field.
			typeSpinner.setSelection(typeKey.length-1);
			showList();
		}
    }
    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId)
		{
		   case EditorInfo.IME_ACTION_DONE:
			hideKeyBoard();
		   break;
		}
		// Returns true for every action, so the editor never falls back to its default handling;
		// only Done hides the keyboard.
		return true;
	}
	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit1.getWindowToken(),0);
	}
	private void initSpinner() {
		typeSpinner=(Spinner)findViewById(R.id.type);
		ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, typeKey);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(arrayAdapter);
		typeSpinner.setEnabled(true);
	}
	private void initBtn() {
		btn=(Button)findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text only shows a centered toast and sends no request.
				if(edit1.getText().toString().length()==0)
				{
					Toast toast = Toast.makeText(LibKeyWordActivity.this, "關鍵字不能空白", Toast.LENGTH_LONG); 
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show();
				}
				else
				{
					searchWord=edit1.getText().toString();
					showList();
					
					hideKeyBoard();
				}
			}
		});
		((Button)findViewById(R.id.btnScan)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LibKeyWordActivity.this, QRCodeCaptureActivity.class);
				intent.putExtra("title", "館藏查詢");
				// The scan result comes back through onActivityResult.
				startActivityForResult(intent,100);
			}
		});
	}

	private void showList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("search_field", typeValue[typeSpinner.getSelectedItemPosition()]));
		params.add(new BasicNameValuePair("search_input", searchWord));
		params.add(new BasicNameValuePair("execodeHidden", "true"));
		params.add(new BasicNameValuePair("execode", ""));
		// Joins the pairs as name=value separated by &, encoded in UTF-8, for example
		// search_field=TI&search_input=...&execodeHidden=true&execode=.
		String reString=URLEncodedUtils.format(params, "utf-8");	
		String url = getResources().getString(R.string.URL_WEBPACMOBILE)+"/booksearch.do?"+reString; // URL of the page to load	

		// The settings and a new client are applied again on every search; JavaScript is enabled
		// for the catalog pages.
		final WebSettings webSettings = webView.getSettings(); // Get webSettings to manage the webview		
		webSettings.setSupportZoom(true); // enable zoom		
		webSettings.setBuiltInZoomControls(true); // enable build in zoom controls		
		webSettings.setJavaScriptEnabled(true); // enable Java Script		
		WebViewClient myWebClient=new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading url is "+url);
				// Every link opens inside this WebView instead of leaving the app.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Defers to WebViewClient's default, which cancels the load on a certificate
				// error.
				super.onReceivedSslError(view, handler, error);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted url is "+url);
				// The dialog is shown and dismissed only for URLs containing the catalog base, so
				// pages on other hosts leave it alone.
				if(url.contains(getResources().getString(R.string.URL_WEBPACMOBILE)))
				{
					Log.d(TAG, "loading start");
					progressDialog.show(); // show progress dialog
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished url is "+url);
				if(url.contains(getResources().getString(R.string.URL_WEBPACMOBILE)))
				{
					progressDialog.dismiss(); // dismiss progress dialog
					Log.d(TAG, "loading end");
				}
				super.onPageFinished(view, url);
			}
		}; // for displaying the webpage in webView		
		webView.setWebViewClient(myWebClient); // assign the WebViewClient to the WebView
		webView.loadUrl(url); // load the URL	
	}
}
