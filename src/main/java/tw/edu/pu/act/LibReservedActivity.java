/*
 * Shows the signed-in user's library reservations in a list and lets the user cancel one. onCreate
 * shows the progress dialog and starts GetServerData. Its background step calls
 * readServerDataList, which uses methodName to choose between the list request and the cancel
 * request, and parseGdata, which turns the JSON reply into maps and sets isSuccess and cause. It
 * then posts CLOSE_PROGRESSBAR so that showList runs on the handler's thread. methodName,
 * transactionId and serverDataList are fields shared between the UI callbacks and the background
 * task. A successful cancel switches methodName back to "reserved" and fetches the list again.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class LibReservedActivity extends BasicActivity {
	/**
	 * Receives the background task's messages. Every message dismisses the progress dialog, so
	 * each task start is paired with progressDialog.show(). When the request throws, 3000 is
	 * queued before CLOSE_PROGRESSBAR, so the retry dialog appears and then showList still runs on
	 * the empty result.
	 */
	private Handler handler ;
	private String url;
	
    private final static String TAG = LibReservedActivity.class.getSimpleName();
    private SharedPreferences sharedData;
	private ListView lv;
	private SimpleAdapter adapter ;
	
	private Bundle bundle;
	private ArrayList<HashMap<String, String>> serverDataList;
	private MyApplication globalVariable;
	
	/**
	 * Sent once per finished GetServerData run to hand the parsed result to showList.
	 */
	private final int CLOSE_PROGRESSBAR=10;
	
	/**
	 * "reserved" makes readServerDataList fetch the list. Any other value, here "cancel", sends
	 * the cancel request. showList reads it again to decide how to present the result.
	 */
	private String methodName = "reserved";
	/**
	 * Set by an item click and appended as the last path segment of the cancel URL.
	 */
	private String transactionId="";
	
	/**
	 * Both are reset to "" at the start of each parseGdata call and hold the last reply's values.
	 */
	private String isSuccess ;
	private String cause ;
	
    public LibReservedActivity(){
        handler = new Handler(){ 

        	@Override  
        	public void handleMessage(Message msg) { 

        		// Dismissed before the isFinishing check, so the dialog is closed even when the
        		// screen is going away.
        		progressDialog.dismiss();
        		// A screen that has been left shows nothing more.
        		if (isFinishing()) return;
        		switch(msg.what)
        		{
        			case CLOSE_PROGRESSBAR:
        				showList();
        				break;
        			// Sent by readServerDataList when the request throws.
        			case 3000 :      				
        				new AlertDialog.Builder(LibReservedActivity.this) 
            			.setTitle("目前連線錯誤") 
            			.setMessage("選擇重新連線或取消連線")
            			.setPositiveButton("重新連線", new DialogInterface.OnClickListener(){ //監聽按鈕

            				@Override
            				public void onClick(DialogInterface dialog, int which) { 
            					progressDialog.show();
            					// Retries with the current methodName, so a failed cancel is
            					// retried as a cancel and not as a list fetch.
            					new GetServerData().execute(1000);
            				}		 				 				 
            			} )

            			.setNegativeButton("取消", new DialogInterface.OnClickListener(){ //監聽按鈕

            				@Override
            				public void onClick(DialogInterface dialog, int which) { //監聽是否按下

            				}	 				 				 
            			} )
            			.show(); //顯示	
            			break;
        		}
        		super.handleMessage(msg); 
        	}

        };    	
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		
		// getExtras returns null when the intent carries no extras, and the getString call below
		// would then throw, so callers must supply a "title" extra.
		bundle = getIntent().getExtras();
		sharedData = getSharedPreferences("Data", 0);
		globalVariable = (MyApplication)getApplication();		
		display = getWindowManager().getDefaultDisplay();
	
		this.setTitle(bundle.getString("title"));
		lv = (ListView)this.findViewById(R.id.listView);
	    // Only a starting value: readServerDataList overwrites url on every request.
	    url = getResources().getString(R.string.URL_LIB_RESERVED_DATA);  
    
        progressDialog.show();
	    new GetServerData().execute(1000); //執行緒		 
		Log.d(TAG, "onCreate End");
	}
	
	private void showList(){
		// On a cancel reply, "1" means success: methodName returns to "reserved" and the list is
		// fetched again so the cancelled entry disappears.
		if("cancel".equals(methodName)){
			if("1".equals(isSuccess)){
				Toast toast = Toast.makeText(LibReservedActivity.this, "取消成功", Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
		        methodName = "reserved";
		        progressDialog.show();
		        new GetServerData().execute(1000); //執行緒
			}else{
				Toast toast = Toast.makeText(LibReservedActivity.this, "預約失敗\n"+cause, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();				
			}
		}else{
			// An empty list covers both having no reservations and any failed fetch or parse,
			// because parseGdata returns an empty list on error.
			if(serverDataList==null||serverDataList.size()==0){
				lv.setAdapter(null);
				new AlertDialog.Builder(LibReservedActivity.this)
					.setTitle("警示訊息")
					.setMessage("查無資料")
					.setNegativeButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {							
						}
					}).show();
			}else{
				// Adds display keys to the same maps that the adapter binds to the five text
				// views. For example, materialType "Book" becomes "資料類型:Book". A missing key is
				// concatenated as the text "null".
				for(HashMap<String,String> item:serverDataList){
						item.put("title1", item.get("title"));
						item.put("title2","資料類型:"+item.get("materialType"));
						item.put("title3","館藏地:"+item.get("locationName"));
						item.put("title4","預約日期:"+item.get("openDate"));
						item.put("title5","預約結束日期:"+item.get("dueDate"));
				}
					adapter=new SimpleAdapter(LibReservedActivity.this,serverDataList,R.layout.lib_reserved_list_item,
							new String[]{"title1","title2","title3","title4","title5"},
							new int[]{R.id.title1,R.id.title2,R.id.title3,R.id.title4,R.id.title5});
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The adapter was built on serverDataList, so the item is that list's
							// map and still carries the raw server keys.
							HashMap<String,String> dataMap = (HashMap<String, String>) lv.getItemAtPosition(position);
							transactionId = dataMap.get("transactionId");
							Log.d(TAG, "transactionId is "+transactionId);
							AlertDialog.Builder dialog=new AlertDialog.Builder(LibReservedActivity.this);
							final String message = "館藏地:"+dataMap.get("locationName")+"\n條碼號:"+dataMap.get("itemNumber");
		    		        dialog.setTitle("預約資訊");            
		    		        dialog.setMessage(message);
		    		        dialog.setPositiveButton("取消預約", new DialogInterface.OnClickListener(){ //監聽按鈕
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) { //監聽是否按下
		    							// Setting methodName before the task starts makes
		    							// readServerDataList build the cancel URL from the
		    							// transactionId stored above.
		    							methodName = "cancel";
		    					        progressDialog.show();
		    					        new GetServerData().execute(1000); //執行緒
		    						}	 				 				 
		    					} );
		    		        dialog.setNegativeButton("離開", new DialogInterface.OnClickListener(){ //監聽按鈕
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) { //監聽是否按下

		    					}	 				 				 
		    				} );
		    		        dialog.show();
						}
					});
			}				
		}
	}
	
	
	/**
	 * Does the whole fetch and parse off the UI thread and reports through handler, not
	 * onPostExecute. The Integer argument and the returned string are not used.
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String>
	{

		@Override
		protected void onPreExecute() { 
			super.onPreExecute(); //呼叫父類別
		}

		@Override
		protected String doInBackground(Integer... params) {			
			// Assigned on the background thread; showList reads it only after the
			// CLOSE_PROGRESSBAR message has arrived.
			serverDataList = parseGdata(readServerDataList());    
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
		 
		@Override
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);
		}
		
	}
	
	
	
	/**
	 * Returns the raw reply text. It returns "" when offline or when the request throws, and
	 * parseGdata turns "" into an empty list.
	 */
	private String readServerDataList() { 
		String results="";
        ServerResource serverResource=ServerResource.getInstance(getApplicationContext()); 
		
        // When offline, only message 2000 goes to mainHandler. doInBackground still posts
        // CLOSE_PROGRESSBAR afterwards.
        if (!isNetworkAlive()) { 
	         mainHandler.sendEmptyMessage(2000);
	         return "";
	     } 
         
   	    try {
   	    	HashMap<String,String> postData = new HashMap<String,String>();
   	    	String finalurl;
   	    	// All arguments travel in the path. A list fetch for UserID "u1" posts to <list
   	    	// URL>/u1, and a cancel with transactionId "42" posts to <cancel URL>/u1/42.
   	    	if("reserved".equals(methodName)){
   	    		 postData = new HashMap<String,String>(); 	    		 
	 	    	 url = getResources().getString(R.string.URL_LIB_RESERVED_DATA);
	 	    	 finalurl = url +"/"+globalVariable.UserID;
	 			 Log.d(TAG, "finalurl is : "+finalurl);	
   	    	}else{
   	    		postData = new HashMap<String,String>();   	    		
	 	    	 url = getResources().getString(R.string.URL_CANCEL_RESERVED_BOOK);
	 	    	 finalurl = url +"/"+globalVariable.UserID+"/"+ transactionId;
	 			 Log.d(TAG, "finalurl is : "+finalurl);	

				}			
       		
	       	 
   	    	// postData is always an empty map here.
   	    	results = serverResource.getWebServiceDataUsingPost(finalurl, postData);  
            
        }
        catch(Exception e)
        {
        	Log.d(TAG, "error is : "+e.toString());
        	handler.sendEmptyMessage(3000);          
        }              
        
        return results ;
	}
	
	
	
	/**
	 * Expects {"items":{"isSuccess":..,"result":[..]}}. When isSuccess is not "1", "result" is
	 * read as an object holding "cause". The following getJSONArray then throws, which is caught,
	 * so the caller gets an empty list while isSuccess and cause keep the failure values.
	 */
	private ArrayList<HashMap<String,String>> parseGdata(String JsonData) {  
		// This local shadows the field; the caller stores the returned list into the field.
		ArrayList<HashMap<String,String>> serverDataList = new ArrayList<HashMap<String,String>>();
		isSuccess = "";
		cause = "";
		try { 
			 // Input of length 0 or 1 is skipped, giving an empty list with isSuccess "".
			 if(JsonData.length() > 1) {
				 JSONObject obj = new JSONObject(JsonData);			 
				 JSONObject itemsobj = obj.getJSONObject("items");
				 isSuccess = itemsobj.getString("isSuccess");
				 Log.d(TAG, "isSuccess is "+isSuccess);
				 if(!"1".equals(isSuccess)){
					 JSONObject result = itemsobj.getJSONObject("result");
					 cause= result.getString("cause");
				 }				 
				 JSONArray items = itemsobj.getJSONArray("result");
				 for(int i =0; i < items.length(); i++) { 			       
				      HashMap<String,String> serverData = new HashMap<String,String>();  
				      // Null array entries are skipped, so the list can be shorter than the JSON
				      // array.
				      if(!items.isNull(i)) {				         
				         JSONObject item = items.getJSONObject(i);				         
				         Iterator<String> iterator = item.keys(); 
				         while( iterator.hasNext()) { 
				            String key = iterator.next();
				            // getString converts non-string values to text, and every value is
				            // trimmed.
				            String value = item.getString(key);
				            serverData.put(key, value.trim()); 
				         } 	      
				      serverDataList.add(serverData);
				      } 
				 } 
		 	} 
		 	} 
		 	catch (Exception e) { 
		 	Log.d(TAG, "praseGdata Exception:"+e.toString()); 
		 	} 
  		return serverDataList ;
	}

	
	/**
	 * Flattens the same way as parseGdata, but reads JSON stored under the key TAG in the "Data"
	 * preferences and expects "items" to be the array itself. On empty or malformed data it
	 * returns an empty list.
	 */
	public ArrayList<HashMap<String,String>> readSharedPreferencesData() {  
		String JsonData = sharedData.getString(TAG, "");
		ArrayList<HashMap<String,String>> sharedPreferencesDataList = new ArrayList<HashMap<String,String>>();
		try { 
			 if(JsonData.length() > 1) {
				 JSONObject obj = new JSONObject(JsonData);			 
				 JSONArray items = obj.getJSONArray("items");
				 for(int i =0; i < items.length(); i++) { 			       
				     HashMap<String,String> sharedPreferencesData = new HashMap<String,String>();  
				      if(!items.isNull(i)) {				         
				         JSONObject item = items.getJSONObject(i);				         
				         Iterator<String> iterator = item.keys(); 
				         while( iterator.hasNext()) { 
				            String key = iterator.next();
				            String value = item.getString(key);
				            sharedPreferencesData.put(key, value.trim()); 
				         } 	      
				         sharedPreferencesDataList.add(sharedPreferencesData);
				      } 
				 } 
		 	} 
		 	} 
		 	catch (Exception e) { 
		 	Log.d(TAG, "Error:"+e.toString()); 
		 	} 
  		return sharedPreferencesDataList ;
	}	
	
	
	protected void onDestroy() {
		Log.d(TAG, "onDestroy Start");
		
		//釋放
    	if(globalVariable.isLock){    		
    		globalVariable.isLoginV2=false;
    		globalVariable.UserPassWord = "";
    	} 	
		super.onDestroy();
	}
		
	@Override
	protected int getLayoutId() {
		return R.layout.lib_reserved_page;
	}
}
