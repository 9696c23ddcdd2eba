/*
 * Login and logout screen that keeps its state in the MyApplication globals and in the "Data"
 * preferences. The button acts as a toggle read at click time. When logged in, it runs LogOut.
 * Otherwise it checks both fields, locks them and runs ReadDataFromServer, which posts the account
 * to the verify URL in the background and stores the raw reply in resultString. updateData then
 * parses that reply on the UI thread. On success it saves the credentials and token, then either
 * returns an "itemid" result to its caller or, after one second, opens the activity class named in
 * the extras. A request failure posts 3000 to handler, which offers a retry.
 */
package tw.edu.pu.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.EncodeTool;

/**
 * 驗證帳號及密碼狀態
 */
public class AuthorizationActivity extends BasicActivity
{
	private final static String TAG = AuthorizationActivity.class.getSimpleName();
    /**
     * Raw verify reply, written by readServerDataList on the worker thread and read by updateData
     * afterwards; an empty string means no reply.
     */
    private String resultString;
    private String url;
    /**
     * Captured when the button is clicked and reused by retries and by updateData, so they always
     * hold the last submitted values.
     */
    private String userId;
    private String password;
    private EditText edit1; //帳號
    private EditText edit2; //密碼   
    private Button btn;
    private Bundle bundle;
    private MyApplication globalVariable;
    /**
     * Opened with mode 0 (private). Holds the persisted login: userId, userPassWord, token,
     * nfcAuth and hasLogin.
     */
    private SharedPreferences sharedData;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);

		setTitle("帳號");

		//取得換頁至此的Bundle訊息
		bundle = this.getIntent().getExtras();

		//設定驗證網址
		url = getResources().getString(R.string.URL_VERIFY);

		//取得全域變數
		globalVariable = ((MyApplication) AuthorizationActivity.this.getApplication());

		//取得sharePreferences
		sharedData = getSharedPreferences("Data", 0);

		edit1 =  (EditText)findViewById(R.id.edit1);
		edit2 =  (EditText)findViewById(R.id.edit2);

		edit1.setHint("請輸入帳號");
		edit2.setHint("請輸入密碼");

		//顯示帳號
		edit1.setText(globalVariable.UserID.equals("") ? "" : globalVariable.UserID);
		edit2.setText(globalVariable.UserPassWord.equals("") ? "" : globalVariable.UserPassWord);

		//隱密式
		edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());

		Log.d(TAG, "globalVariable.isLoginV2 is " + globalVariable.isLoginV2);

		btn = (Button) findViewById(R.id.btn);

		// Already logged in: the fields are locked so the shown account cannot be edited until
		// logout.
		if(globalVariable.isLoginV2){
			btn.setText("登出");
			edit1.setEnabled(false);
			edit2.setEnabled(false);
		}else{
			btn.setText("登入");
		}

		//按下登入按鈕
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//驗證網路是否有效
				if (!isNetworkAlive()) {
					//網路無效警告
					mainHandler.sendEmptyMessage(2000);
				} else {
					if(globalVariable.isLoginV2){
						new LogOut().execute();
					}else{
						//判斷帳號密碼欄是否有輸入內容
						if(edit1.getText().toString().length() == 0 || edit2.getText().toString().length() == 0){
							Toast msg = Toast.makeText(AuthorizationActivity.this, "帳號或密碼不能空白", Toast.LENGTH_LONG);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
						}
						else
						{//帳號密碼都有輸入
							userId = edit1.getText().toString().toLowerCase().trim();
							password = edit2.getText().toString();
							//在開始下載資料之前顯示讀取圖示
							progressDialog.show();
							//開始讀取遠端資料
							new ReadDataFromServer().execute(1000);
							// The fields stay locked while the request runs; updateData unlocks
							// them only on failure.
							edit1.setEnabled(false);
							edit2.setEnabled(false);
						}
					}
				}
			}
		});
		Log.d(TAG, "onCreate End");
	}


	/**
	 * 從伺服器上讀取資料
	 */
	private class ReadDataFromServer extends AsyncTask<Integer, Integer, String>
	{
		boolean resultStatus= false;

		/**
		 * 在doInBackground執行前所要運作的內容。永遠會在主緒中運作:ui
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * 背景作業，抓取網路資源會對主緒造成頓現，因此將其放入doInBackground中執行
		 * doInBackground執行完成後就直接執行onPostExecute
		 */
		@Override
		protected String doInBackground(Integer... params) {
			//執行讀取伺服器資料的函式
			resultString = readServerDataList();
			return "更新完成";
		}

		/**
		 * 在doInBackground程序執行完成後所要執行的程序
		 */
		@Override
		protected void onPostExecute(String result) {
			//讀取完成就把讀取圖示關閉
			progressDialog.dismiss();

			super.onPostExecute(result);
			// Runs on the UI thread after the progress dialog closes, so it can update views and
			// show toasts.
			updateData();
		}
	}

	/**
	 * 讀取伺服器上所有資料
	 */
	private String readServerDataList()
	{
		//檢查網路有效性
		if (!isNetworkAlive()) {
			//停止讀取
			mainHandler.sendEmptyMessage(2000);
			// An empty reply makes updateData show the plain login-failed toast.
			return "";
		}

		String returnString = "";
		//取得serverResource的實體(與伺服器連結)
		ServerResource sr = ServerResource.getInstance(getApplicationContext());
		ArrayList<Object> params = new ArrayList<Object>();

		//連接伺服器，錯誤更新handler
		try {
			Map<String,String> params2 = new HashMap<String,String>();

			// The "t" parameter carries regId, or a fixed fallback when regId is empty.
			if(!globalVariable.regId.equals("")){
				params2.put("t",globalVariable.regId);
			}else{
				params2.put("t","XDXD");
			}
			params2.put("account", userId);
			// Only the encrypted password is sent; the plain text stays in the field for saving
			// later.
			params2.put("password", EncodeTool.encrypt(password, this));
			params2.put("method","post");
			returnString = sr.getWebServiceDataUsingPost(url, params2);
		}

		catch (Exception e) {
			//异常update
			handler.sendEmptyMessage(3000);
		}

		return returnString;
	}

	/*
     * 嘗試更新帳號密碼
     */
	private void updateData(){
		boolean resultStatus = false;
		String message = "登入失敗";
		// resultStatus becomes true only for a non-empty reply whose items.result is true. For
		// example, {"items":{"result":false}} gives 登入失敗, while malformed JSON gives 系統發生錯誤.
		try {
			if(!resultString.equals("")){
				JSONObject jsonObject = new JSONObject(resultString);
				jsonObject = jsonObject.getJSONObject("items");
				resultStatus = jsonObject.getBoolean("result");
			}
		} catch (Exception e) {
			Log.d(TAG,"updateData Exception is " + e.toString());
			message = "系統發生錯誤";
		}
		if(!resultStatus){
			Toast msg = Toast.makeText(AuthorizationActivity.this, message, Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			edit1.setEnabled(true);
			edit2.setEnabled(true);
		}else{
			btn.setText("登出");
			globalVariable.isLoginV2 = true;
			globalVariable.UserID = userId;
			globalVariable.UserPassWord = password;
			try {
				// If a key is missing, the JSONException skips that assignment and every later
				// one, but the login above already stands.
				globalVariable.token = new JSONObject(resultString).getJSONObject("items").getString("token");
				globalVariable.role = new JSONObject(resultString).getJSONObject("items").getString("role");
				globalVariable.nfcAuth = new JSONObject(resultString).getJSONObject("items").getBoolean("nfcAuth");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// role is not persisted. commit writes to storage synchronously before continuing.
			SharedPreferences.Editor editor = sharedData.edit();

			editor.putString("userId", globalVariable.UserID);
			editor.putString("userPassWord", globalVariable.UserPassWord);
			editor.putString("token", globalVariable.token);
			editor.putBoolean("nfcAuth",globalVariable.nfcAuth);
			editor.putBoolean("hasLogin", true);
			editor.commit();

			Toast msg = Toast.makeText(AuthorizationActivity.this, "已登入",Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			if (bundle != null){

				Log.d(TAG,"bundle itemid is "+bundle.getString("itemid"));

				Log.d(TAG,"bundle class is "+bundle.getSerializable("class"));

				Log.d(TAG,"bundle title is "+bundle.getSerializable("title"));

			}

			// 有itemid時回傳結果給呼叫的頁面
			if(bundle != null &&
					bundle.getString("itemid") != null){

				Log.d(TAG,"Booking is start and  itemid is " + bundle.getString("itemid"));

				Intent intent = new Intent();
				intent.putExtra("itemid", bundle.getString("itemid"));
				setResult(Activity.RESULT_OK, intent);
				finish();
				//點擊換頁
			}else if(bundle != null){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						@SuppressWarnings("unchecked")
						Class<BasicActivity> c = (Class<BasicActivity>) bundle.getSerializable("class");
						Intent intent2 = new Intent(AuthorizationActivity.this, c);
						intent2.putExtra("title", bundle.getString("title"));
						if(bundle.containsKey("type")){
							intent2.putExtra("type", bundle.getString("type"));
						}
						startActivity(intent2);
						finish();
					}
				},1000L);
			}
		}
	}

	/**
	 * 已登入狀態登出
	 */
	private void doLogOutAction(){
		// Logout clears only the login flag, the token and the password field. UserID and the
		// saved userId, userPassWord and hasLogin values are kept, so the account stays filled in.
		globalVariable.isLoginV2 = false;
		globalVariable.token = "";
		btn.setText("登入");
		Toast msg = Toast.makeText(AuthorizationActivity.this, "已登出",Toast.LENGTH_LONG);
		msg.setGravity(Gravity.CENTER, 0, 0);
		msg.show();
		edit2.setText("");
		SharedPreferences.Editor editor = sharedData.edit();
		editor.remove("token");
		editor.commit();
		edit1.setEnabled(true);
		edit2.setEnabled(true);
		edit2.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts an empty parameter map to the logout URL. Local logout happens only when the reply's
	 * "result" reads "true"; any exception leaves returnCode empty and shows 登出失敗.
	 */
	private class  LogOut extends AsyncTask<String,Integer,String>
	{
		private String result = "";
		private String resultString = "";
		//登出網址
		private String url = getResources().getString(R.string.URL_OUTH_LOGOUT);
		//回傳結果字串
		private String returnCode = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();//在開始下載資料之前顯示讀取圖示
		}
		@Override
		//網路遠端資料抓取動作
		protected String doInBackground(String... arg0) {
			try{
				Map<String,String> params2 = new HashMap<String,String>();
					resultString = serverResource.getWebServiceDataUsingPost(url,params2);
					returnCode = new JSONObject(resultString).getString("result");
				result = "true";
			}catch (Exception e){
				//传输错误
				result = "false";
				Log.d(TAG,"Exception:"+e.toString());
			}

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//讀取完成就把讀取圖示關閉
			progressDialog.dismiss();

			if(returnCode.equals("true")){
				doLogOutAction();
			}else{
				Toast msg = Toast.makeText(AuthorizationActivity.this, "登出失敗",Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
		}

	}


	@Override
	protected int getLayoutId() {
		return R.layout.auth_page;
	}
	
	/**
	 * 讀取遠端資料時發生異常處理器
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(AuthorizationActivity.this).setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								//在開始下載資料之前顯示讀取圖示
								progressDialog.show();
								//開始讀取遠端資料
								new ReadDataFromServer().execute(1000);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				}).show();
				break;
				case 1015:
					updateData();
			}
			super.handleMessage(msg);
		}
	};
}
