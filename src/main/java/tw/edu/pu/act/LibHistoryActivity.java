/*
 * Shows a user's library borrowing history one page at a time. onCreate and each << or >> press
 * show the progress dialog and start GetServerData. On a worker thread, GetServerData posts the
 * account and page number to the history URL, parses the JSON reply into serverDataList and sets
 * returnCode and poinumbers, then sends CLOSE_PROGRESSBAR to handler. On the main thread, handler
 * dismisses the dialog and calls showList, which sets the paging buttons from currentpage and
 * poinumbers and fills the ListView. currentpage, poinumbers and returnCode are shared by these
 * steps and keep their values between fetches.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class LibHistoryActivity extends BasicActivity{
	
	private String TAG=LibHistoryActivity.class.getSimpleName();
	private ServerResource serverResource;
	private Bundle bundle;
	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;
	private ListView lv;
	private Button near,far;
	/**
	 * Message code that handler turns into a showList call once a fetch has finished.
	 */
	private final int CLOSE_PROGRESSBAR=10;
	
	/**
	 * Holds the reply's "result" field, where "0" means no records; an empty or failed reply
	 * leaves the previous value in place.
	 */
	private String returnCode="";
	private int pagesize=10;
	/**
	 * The page number is 1-based and is appended to the request URL.
	 */
	private int currentpage=1;
	/**
	 * Total record count, read from the reply's "totalBook".
	 */
	private int poinumbers;
	/**
	 * The 1-based range of rows on the current page; for example, 25 books on page 3 gives 21 to
	 * 25.
	 */
	private int startnumber,endnumber;
	private int maxpoinumber;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		
		bundle=this.getIntent().getExtras();
		globalVariable=(MyApplication)getApplication();
		serverResource=ServerResource.getInstance(getApplicationContext());
		initBtn();
		this.setTitle(bundle.getString("title"));
		// Base of the history URL; readServerDataList appends "/" and the page number.
		url=getResources().getString(R.string.URL_LIB_HISTORY_DATA);
		progressDialog.show();
		// The list is filled only after handler receives CLOSE_PROGRESSBAR from this task.
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.lib_history_page; 
	}

	//按鈕事件監聽器
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		Button bt=(Button)v;
			// The page moves before the button states are recomputed, so the states below reflect
			// the new page.
			switch(bt.getId()){
			case R.id.btFunction://前一頁
				getNear();
				break;
			case R.id.btFunctionR2://後一頁
				getFar();
				break;
			}
			near.setEnabled(true);
			far.setEnabled(true);
				if(currentpage<=1)
				{
					near.setEnabled(false);
				}				
				// Dividing as a double keeps the partial last page: with 25 books, 25/10.0 = 2.5,
				// so >> turns off only from page 3.
				if(currentpage>= poinumbers/(double)pagesize)
				{
					far.setEnabled(false);
				}
				progressDialog.show();
				// These button states are set before the new page arrives; showList sets them
				// again from the fetched total.
				new GetServerData().execute(1000);
			
		};
	};
	
	private void initBtn() {
			near=(Button)findViewById(R.id.btFunction);
			near.setText("<<");
			near.setVisibility(View.VISIBLE);
			near.setBackgroundResource(R.drawable.bus_map_btn);
			near.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);// 4 設為16SP大小字體
			near.setTextColor(0xffffffff);// 5 設定其文字顏色
			LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(ImageTool.dip2px(this, 50),ImageTool.dip2px(this, 40));//新增原件
			rlp.topMargin=ImageTool.dip2px(this, 5);
			near.setLayoutParams(rlp);
			far=(Button)findViewById(R.id.btFunctionR2);
			far.setText(">>");
			far.setVisibility(View.VISIBLE);
			far.setBackgroundResource(R.drawable.bus_map_btn);
			far.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);// 4 設為16SP大小字體
			far.setTextColor(0xffffffff);// 5 設定其文字顏色
			far.setLayoutParams(rlp);
	}
    public void getFar(){
		// Advances only while the page is below the fractional page count; with 25 books, page 2 <
		// 2.5 moves to page 3, and page 3 stays.
		if(currentpage < poinumbers/(float)pagesize)
			{
				currentpage+=1;
				startnumber=(currentpage-1)*pagesize+1;
				// Integer division picks the end: if the total covers currentpage full pages, the
				// end is currentpage*pagesize, otherwise the total modulo that; 25 books on page 3
				// gives 25/30 = 0, so the end is 25 % 30 = 25.
				endnumber= (int) ((poinumbers / (currentpage*pagesize)) >=1 == true ? currentpage*pagesize : poinumbers%(currentpage*pagesize));
			}		
    }
    public void getNear(){
    	// Stops at page 1, so the page never drops below the first.
    	if(currentpage>1)
    	{
    		currentpage-=1;
			startnumber=(currentpage-1)*pagesize+1;
    		endnumber= (int) ((poinumbers / (currentpage*pagesize)) >=1 == true ? currentpage*pagesize : poinumbers%(currentpage*pagesize));
    	}	
    }

	private void showList() {
		// The paging listeners are attached only here, so << and >> do nothing until the first
		// fetch has been shown.
		near.setOnClickListener(onClickListener);
		far.setOnClickListener(onClickListener);
		// Page 1 range: 20 books gives 20/10.0 = 2 ≥ 1, so the end is 10; 7 books gives 0.7, so
		// the end is 7 % 10 = 7.
		if ( currentpage ==1)
		{
			startnumber = 1;
			if ( ((poinumbers / (double) pagesize)) >= 1) 
				endnumber =pagesize ;
			else 
				endnumber = poinumbers%pagesize;
		}
		
		// As in onClickListener, both are re-enabled first, so a total that arrives on a retry
		// turns >> back on.
		near.setEnabled(true);
		far.setEnabled(true);
		if(currentpage<=1)
		{
			near.setEnabled(false);
		}	
		if(currentpage>= poinumbers/(double)pagesize)
		{
			far.setEnabled(false);
		}	
		// With "0" the alert is shown instead of rebuilding the list, so the ListView keeps its
		// previous adapter.
		if("0".equals(returnCode))
		{
	         new AlertDialog.Builder(this)
		       .setTitle("警示訊息")
			   .setMessage("查無資料")
		       .setNegativeButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
					
				}).show();
				return;
		}

		lv = (ListView) findViewById(R.id.listView);

			// Derives display keys for each row from name, mainCode and returnDate; the adapter
			// below binds title1 to title3 to the matching TextViews of lib_history_list_item.
			for (HashMap<String, String> hashMap : serverDataList) {	
				hashMap.put("title1", hashMap.get("name"));
				hashMap.put("title2", "狀態:"+hashMap.get("mainCode"));
				hashMap.put("title3", "歸還日期:"+hashMap.get("returnDate"));			
			}
			// 4. 串接欄位和項目的名稱
			String[] columnName = { "title1", "title2", "title3"};
			// 5. 指定欄位對應的TextView
			int[] columnId = { R.id.title1, R.id.title2, R.id.title3};
			// 6. 銜接列表和陣列
			SimpleAdapter simpleAdapter = new SimpleAdapter(this,serverDataList, R.layout.lib_history_list_item, columnName, columnId);
			// 7. 把listview與simpleAdapter做連結
			lv.setAdapter(simpleAdapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView <?> parent, View view, int position, long id) {

				}
			});
	}
	/**
	 * Records "result" as returnCode, and unless it is "0", reads totalBook into maxpoinumber and
	 * poinumbers and turns each non-null bookList entry into a map of trimmed string values. Input
	 * shorter than two characters, such as the "" from readServerDataList, yields an empty list.
	 * Any exception is logged, and the rows parsed before it are returned.
	 */
	private ArrayList<HashMap<String, String>> parseGdata(String jsonObjectString) {
		ArrayList<HashMap<String, String>> result=new ArrayList<HashMap<String,String>>();
		try {
			if(jsonObjectString.length()>1)
			{
				JSONObject root=new JSONObject(jsonObjectString);
				returnCode= root.getString("result");
				Log.d(TAG, "returnCode is : "+ returnCode);
				if(!"0".equals(returnCode))
				{
					JSONObject item= root.getJSONObject("item");
					JSONObject extra= root.getJSONObject("extra");
					maxpoinumber=Integer.parseInt(extra.getString("totalBook"));
					Log.d(TAG, "maxpoinumber is "+maxpoinumber);
					poinumbers=Integer.parseInt(extra.getString("totalBook"));
					JSONArray bookList= item.getJSONArray("bookList");
					for(int i=0;i< bookList.length();i++)
					{
						HashMap<String, String> temp=new  HashMap<String, String>();
						// Null entries are skipped, so every row in the result is a real record.
						if(!bookList.isNull(i))
						{
							JSONObject jobject=bookList.getJSONObject(i);
							Iterator<String> it=jobject.keys();
							while(it.hasNext())
							{
								String key=it.next();
								temp.put(key,jobject.getString(key).trim());
							}
							result.add(temp);
						}
					}
				}
			}
		
		} catch (Exception e) {
			Log.d(TAG,"praseGdata Exception:" + e.toString());
		}

		return result;
	}
	
       /**
        * Runs on the worker thread. Without a network it sends 2000 to mainHandler, and on an
        * exception it sends 3000 to handler; both paths return "", which parseGdata turns into an
        * empty list.
        */
       private String readServerDataList() {
   		 if (!isNetworkAlive()) {
			 mainHandler.sendEmptyMessage(2000);// 顯示錯誤網路資訊
			 return "";
		 } 
   		ArrayList<HashMap<String, String>> result=new ArrayList<HashMap<String,String>>();
		try {
			Log.d(TAG, "UserID is : "+globalVariable.UserID);
			// For example, page 2 is requested as url + "/2", with account set to the logged-in
			// UserID.
			String fURL=url+"/"+currentpage;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("method", "post");
			params.put("account", globalVariable.UserID);
			return serverResource.getWebServiceDataUsingPost(fURL,params);
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
			 handler.sendEmptyMessage(3000);// 顯示錯誤網路資訊
			 return "";
		}

	}
    	
	/**
	 * Created in a field initializer, so it runs on the main thread, where views may be touched by
	 * messages sent from the task.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// A screen that has been left shows nothing more.
			if (isFinishing()) return;
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			case 1013:
				progressDialog.dismiss();
				break;
			// On a failed request this arrives before CLOSE_PROGRESSBAR, so the list step still
			// runs; the retry button fetches the same currentpage again.
			case 3000:
				new AlertDialog.Builder(LibHistoryActivity.this)
				.setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {// 重新連線
						progressDialog.show();
						new GetServerData().execute(1000);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
			}
			
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		super.onDestroy();
	}

	/**
	 * doInBackground both fetches and parses, then hands off through handler rather than
	 * onPostExecute.
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... msc) {
			// serverDataList is assigned on the worker thread, and showList reads it only after
			// CLOSE_PROGRESSBAR arrives.
			serverDataList=parseGdata(readServerDataList());
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
