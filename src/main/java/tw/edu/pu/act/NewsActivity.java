/*
 * Shows a paged news list with one tab button per news category, plus a saved-items tab. Startup
 * chains two AsyncTasks: GetServerData_Type loads the categories into typeDataList, then
 * GetServerData loads the first page of the selected category into serverDataList. The handler's
 * CLOSE_PROGRESSBAR message renders that page with showList, and initBtn then builds the tabs.
 * Scrolling to the bottom runs updateNewsFromServer for the next page, which the handler appends
 * and redraws through updateAdapter. Each server read starts from a copy cached in the "Data"
 * preferences, replaces it with the server reply when the network is up, and caches that reply;
 * tapping a row opens NewsContentActivity with the row's fields.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.ImageTool;

public class NewsActivity extends BasicActivity {
	private static final String TAG = "NewsActivity";
	/**
	 * Rows of the current category as read from the server, growing page by page as the handler
	 * appends each new page.
	 */
	private ArrayList<HashMap<String,String>> serverDataList;
	/**
	 * Rows currently bound to the adapter; the same map objects as the source rows, with display
	 * keys added.
	 */
	private ArrayList<HashMap<String,String>> dataList;
	/**
	 * Category rows; initBtn reads each row's "name" and readServerDataList reads its "type".
	 */
	private ArrayList<HashMap<String,String>> typeDataList;
	private SharedPreferences sharedData;
	private LinearLayout btnLayout;
    private SimpleAdapter adapter;
    private ListView lv;
    private Button [] buttonAry;
    private int [] buttonIdAry;
	/**
	 * Message code that makes the handler render the first page through showList.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	private int page =1;// 頁次
	private int size = 15;//每頁資料筆數 //預設值是15
	/**
	 * List position restored by setSelection after updateAdapter rebuilds the list; 0 sends a
	 * fresh tab to the top.
	 */
	private int count = 1 ;// 計數器
	private int cellWidth=0;
	/**
	 * Once the list holds this many items, the scroll listener stops paging and drops the footer.
	 */
	private int Maxcount =250;// 表格可儲存的數量

	/**
	 * Server "type" value of the selected category; it is also part of the page cache key.
	 */
	private String queryType ="1";// 查詢的分類
	/**
	 * Index into typeDataList; a value equal to typeDataList.size() selects the extra saved-items
	 * tab.
	 */
	private int queryTypeIndex = 0;
	private Bundle bundle;
	private View footView;

	boolean shouldRefresh = true;// 頁面是否在更新
	boolean isRefreshing = false;
	/**
	 * Set by onScroll when the bottom is reached, and read by onScrollStateChanged to decide
	 * whether to fetch.
	 */
	boolean shouldLoadData = true;// 有沒有需要更新
	/**
	 * Guards against starting a second page fetch before updateAdapter clears it.
	 */
	boolean isLoadingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();
		sharedData = getSharedPreferences("Data",MODE_PRIVATE);
		
		setTitle(getResources().getString(R.string.icon_title_news));
		display = getWindowManager().getDefaultDisplay();// 螢幕尺寸

	    lv = (ListView)findViewById(R.id.newsListView);
	    
	    initListFooter();

		if (bundle!=null){
			
			String getTabIndex = bundle.getString("tabIndex");
			// tabIndex is 1-based, so "3" selects index 2. It must be present and numeric whenever
			// extras exist, or parseInt throws.
			queryTypeIndex = Integer.parseInt(getTabIndex)-1;
			page =1;
			Log.d(TAG, "bundle tabIndex is " + getTabIndex + " and queryTypeIndex is " + queryTypeIndex );
		}
		
		progressDialog.show();
		
		// The argument is ignored by doInBackground; this task chains into GetServerData when it
		// finishes.
		new GetServerData_Type().execute(1000); // 多加一個非同步工作的執行緒來讀取新聞分類
		Log.d(TAG, "onCreate End");

	}

	private void initListFooter() {
		// The footer starts hidden and is attached or detached later, depending on how many rows
		// are shown.
		footView = LayoutInflater.from(this).inflate(R.layout.news_footer, null);
	    footView.setVisibility(View.GONE);
	    lv.addFooterView(footView); 		// 加到Listview底下
				// 3.加監聽事件
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Fetches only when the scroll settles or flings, so a single swipe to the bottom
				// triggers one request rather than one per onScroll call.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {		
					// 滑動到底部了並且shouldLoadData =true且不在下載資料狀態中
					boolean isRefreshable = shouldRefresh;
					// The saved-items tab is read from local preferences and has no pages.
					if (shouldLoadData && isLoadingData==false && queryTypeIndex!=typeDataList.size()) {
						progressDialog.show();
						isLoadingData = true;
						
						// The page advances before the fetch because readServerDataList builds
						// both the request and the cache key from this field.
						page++;
						// Remembers the current item count so that updateAdapter can scroll back
						// near where the new rows begin.
						count = lv.getCount();
						
						new updateNewsFromServer().execute(1000); // 多加一個非同步工作的執行緒來讀取下一頁新聞
						
					}
				}
				
			}



			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 當滑動到尾端時，自動載入下一頁
				 			shouldLoadData = false;
				 			shouldRefresh = false;
				 
				 			// 滑動到頂端時
				 			if (firstVisibleItem == 0) {
				 				shouldRefresh = true;
				 				
				 				
				 			}
				 			// 滑動到底部
				 			else if (firstVisibleItem + visibleItemCount == totalItemCount) {
				 				
				 				// 是否可讀取下一頁
				 				if (lv.getCount() < Maxcount) {
				 					
				 					shouldLoadData = true;
				 				} else {
				 					// 當到達最大可儲存 資料格數 時
				 					footView.setVisibility(View.GONE);
				 					lv.removeFooterView(footView);
				 					shouldRefresh = false;
				 				}
				 			}
		
						}
		});
		
		
	}

	private void initBtn(ArrayList<HashMap<String, String>> typeDataList2) {
    	
    	btnLayout = (LinearLayout) findViewById(R.id.linearLayout2);
    	btnLayout.removeAllViews();
    	// Width is the screen split among the categories plus the saved tab, but never narrower
    	// than 100 dp. If 100 dp converts to 200 px, a 1080 px screen with 5 categories gives
    	// 1080/6 = 180, so 200 is used.
    	cellWidth = display.getWidth()/(typeDataList2.size()+1)>ImageTool.dip2px(this,100)?display.getWidth()/(typeDataList2.size()+1):ImageTool.dip2px(this,100);
    	for (int i = 0; i <typeDataList2.size(); i++) {
    		HashMap<String, String> dataItem = typeDataList2.get(i);
    		btnLayout.addView(
    				getButtonView(dataItem.get("name"),i),
					cellWidth,
					ImageTool.dip2px(this, 50));
		}
    	// The saved-items button takes index typeDataList2.size(), which is the index value that
    	// the other methods treat as the saved tab.
    	btnLayout.addView(getButtonView("我的收藏",typeDataList2.size()),
						cellWidth,
						ImageTool.dip2px(this, 50));
    	
    	// Re-highlights the current tab, because every button was recreated above.
    	setBtnColor(queryTypeIndex);
    	
	}
	
	public View getButtonView(String name, final int qType) {
		// 0.宣告物件
		Button button;
		// 1.建立按鈕元件物件
		button = new Button(this);
		// 2.建立 LinearLayout.LayoutParams 物件(定義與容器有關的配置屬性)
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(cellWidth, ImageTool.dip2px(this, 50));
		// 2-2.設定控制項與上層的 上下左右 距離
		params.topMargin = ImageTool.dip2px(this,2);
		
		// 3.配置控制項的 LinearLayout.LayoutParams 屬性
		button.setLayoutParams(params);
		// 4.配置按鈕的屬性 (以下為參考選項)
		button.setTag(name);
		// 4-1.單行
		button.setSingleLine(true);
		// 4-3.顯示文字
		button.setText("" + name);
		// 4-4.文字大小的單位
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// 4-6文字位置
		button.setGravity(Gravity.CENTER);// CENTER

		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// qType is the button's index, captured when the button was created, so each
				// button selects its own tab.
				setBtnAction(qType);				
			}
		});

		return button;
	}

	private void setBtnAction(int qType) {
		// setBtnColor is what changes queryTypeIndex, so it must run before the saved-tab check
		// below.
		setBtnColor(qType);
		
		if (queryTypeIndex==typeDataList.size()){
			// The saved tab reads local data only, so no server task or page reset is needed.
			updateAdapter();
			
			count = 0;		
		} else {
			
			count = 0;
  			// A category switch restarts at page 1; GetServerData then replaces serverDataList and
  			// rebuilds the tabs.
  			page =1;
  			progressDialog.show();
  			new GetServerData().execute(1000);	
		}

	}

	private void setBtnColor(int qType) {
		queryTypeIndex=qType;
		for (int i = 0 ; i<btnLayout.getChildCount();i++){
			Button childNode = (Button)btnLayout.getChildAt(i);
			
			if (i==qType){
				// Only the button whose index equals qType is highlighted; all others are reset,
				// so exactly one tab shows as selected.
				childNode.setBackgroundDrawable(getResources().getDrawable(R.drawable.baseline_red));
				childNode.setTextColor(Color.RED);
			}else {
				childNode.setBackgroundColor(Color.WHITE);

				childNode.setTextColor(Color.BLACK);

			}
		}
	}
	

	

	
	public String stripHtml(String html) { 	 
		     // Converts the HTML to styled text and keeps only its plain characters, so tags do
		     // not show in the title.
		     return Html.fromHtml(html).toString(); 	 
	} 
	
    private void updateAdapter() {
    	// Clears the loading guard and dismisses the progress dialog before any early return, so
    	// the scroll listener can fetch again.
    	isLoadingData =false;
    	progressDialog.dismiss();
    
    	
    	Log.d(TAG + " updateAdapter", "queryType:" + queryType);
    	// 選到我的收藏時改讀本機儲存的資料
    	if (queryTypeIndex==typeDataList.size()){
 
    		updateAdapter4MyNews();

    		return;
    	}
    	
    	
    	ArrayList<HashMap<String, String>>  rowsList = serverDataList;
        // Keeps whatever the list currently shows when there are no rows.
        if (rowsList == null ||rowsList.size()==0){
        	
        	return;
        }
        dataList=new ArrayList<HashMap<String,String>>();
        for(HashMap<String,String> row : rowsList)
        {
        	// Uses the title, or the content stripped of HTML when the title is empty. The
        	// category and dateTime keep only the text before the first space, so only the date
        	// part of a date-time value is shown.
        	row.put("title1", "".equals(row.get("title")) ? stripHtml(row.get("content")):row.get("title"));
			row.put("category1", "單位:"+row.get("category").split(" ")[0]);
        	row.put("time", "日期:"+row.get("dateTime").split(" ")[0]);
        	dataList.add(row) ;
        }
        adapter = new SimpleAdapter(this, dataList,
    			R.layout.news_page_list_item,
    			new String[]{"title1","category1","time"} ,
    			new int[]{R.id.title1,R.id.title2,R.id.title3});
        // Clearing the adapter first makes the ListView drop its old adapter before the new one is
        // bound.
        lv.setAdapter(null);
        lv.setAdapter(adapter);
        lv.removeFooterView(footView); 
        // The footer is added again only after more than one page is loaded; with size 15, 30 rows
        // get a footer and 10 rows do not.
        if ((dataList.size()>size))
        {
        	lv.addFooterView(footView);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@SuppressWarnings({ "deprecation", "unchecked" })
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        		// The item is the row map itself, so each of its keys is copied into the extras,
        		// and the whole map is passed as "dataMap" too.
        		HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
        		Intent intent = new Intent(NewsActivity.this,
        				NewsContentActivity.class);
        		// 用鍵/值的方式將資料放入 Intent
        		for (String key : item.keySet()) {
        			intent.putExtra(key, item.get(key));
        		}
        		intent.putExtra("dataMap", item);
        		startActivity(intent);
        		
        	}
        });
        // Returns to the position saved before the next-page fetch, or to the top after a tab tap.
        lv.setSelection(count);
        lv.postInvalidate();
	}

	private void updateAdapter4MyNews(){
	    Log.d(TAG,"updateAdapter4MyNews is start ");
	    // Reads the saved rows again on every call, so changes to the NewData preference show up
	    // on the next refresh.
	    dataList = readMyData();

        for(HashMap<String,String> row : dataList)
        {
        	
        	row.put("title1", "".equals(row.get("title")) ? stripHtml(row.get("content")):row.get("title"));
			row.put("category1", "單位:"+row.get("category").split(" ")[0]);
        	row.put("time", "日期:"+row.get("dateTime").split(" ")[0]);
        	
        }
        adapter = new SimpleAdapter(this, dataList,
    			R.layout.news_page_list_item,
    			new String[]{"title1","category1","time"} ,
    			new int[]{R.id.title1,R.id.title2,R.id.title3});
        lv.setAdapter(null);
        lv.setAdapter(adapter);
        // Saved items are never paged, so the footer is always removed.
        lv.removeFooterView(footView); 
        
       lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@SuppressWarnings({ "deprecation", "unchecked" })
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        		HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
        		Intent intent = new Intent(NewsActivity.this,
        				NewsContentActivity.class);
        		// 用鍵/值的方式將資料放入 Intent
        		for (String key : item.keySet()) {
        			intent.putExtra(key, item.get(key));
        		}
        		intent.putExtra("dataMap", item);
        		startActivity(intent);
        		
        	}
        });
        lv.postInvalidate();
	}
    
    private void showList() {
    	// First-page render; unlike updateAdapter it keeps the footer, and it does not restore a
    	// scroll position.
    	dataList=new ArrayList<HashMap<String,String>>();
        for(HashMap<String,String> row : serverDataList)
        {
        	row.put("title1", "".equals(row.get("title")) ? stripHtml(row.get("content")):row.get("title"));
			row.put("category1", "單位:"+row.get("category").split(" ")[0]);
        	row.put("time", "日期:"+row.get("dateTime").split(" ")[0]);
        	dataList.add(row) ;
        }

        
    	adapter = new SimpleAdapter(this, dataList,	R.layout.news_page_list_item, new String[]{"title1","category1","time"} ,new int[]{R.id.title1,R.id.title2,R.id.title3});
        lv.setAdapter(adapter);

        // A page shorter than size is the last page, so the footer is removed; a full page keeps
        // it for further loading.
        if (serverDataList.size()<  size){

        	lv.removeFooterView(footView); 
        }
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@SuppressWarnings({ "deprecation", "unchecked" })
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        		HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
        		Intent intent = new Intent(NewsActivity.this,
        				NewsContentActivity.class);
        		// 用鍵/值的方式將資料放入 Intent
        		for (String key : item.keySet()) {
        			intent.putExtra(key, item.get(key));
        		}
        		intent.putExtra("dataMap", item);
        		startActivity(intent);
        		
        	}
        });

    }
	

	@Override
	protected int getLayoutId() {
		
		// The same layout is returned whether or not isPad is set.
		if (isPad)
		{
			
		}
		
		return R.layout.news_page_phone_v2;
	}
	
	private ArrayList<HashMap<String, String>> readTypeDataList() {
		ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
	    ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
	    // Cached categories are the fallback; they are replaced only if the server read below
	    // returns.
	    result = readSharedPreferencesData(1);
	    if (isNetworkAlive())
        try {
	      Map<String,Object> parameters = new HashMap<String,Object>();
	      // readServerData is expected to store the raw reply under "result" in parameters, and
	      // that reply is what gets cached.
	      result = serverResource.readServerData(getResources().getString(R.string.URL_NEWS_TYPE),parameters);

	      SharedPreferences.Editor prefsPrivateEdit = sharedData.edit();	
		  prefsPrivateEdit.putString(TAG+"-newstype", (String)parameters.get("result"));
		  prefsPrivateEdit.commit();
	      

	    }catch(Exception e){
	      Log.d(TAG,"Exception:"+e.toString());
	    }
	    else{
	    	mainHandler.sendEmptyMessage(2000);	
	    }
	    return result;
}


	
	private ArrayList<HashMap<String, String>> readServerDataList() {
		
		ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
	    ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
	    
	    if (isPad)
	    {
	    	// Pads use 25 rows per page, which also changes the cache key below.
	    	size = 25;
	    }

	    // Needs queryTypeIndex to be below typeDataList.size(); callers skip this method for the
	    // saved tab.
	    queryType = typeDataList.get(queryTypeIndex).get("type");
	    // The cached copy is looked up with the page, type and size just set, so it matches the
	    // request below.
	    result = readSharedPreferencesData(2);
	    if (isNetworkAlive())
	    try {
	      Map<String,Object> parameters = new HashMap<String,Object>();
	      List<String> viewParams = new ArrayList<String> ();
	      
	      viewParams.add(page+"");
	      viewParams.add(size+"");
	      viewParams.add(queryType+"");

	      
	      Log.d(TAG + " readServerDataList", "readServerDataList page is :" + page + " and queryType is :" + queryType);
	      result = serverResource.readServerData(getResources().getString(R.string.URL_NEWS),parameters,viewParams);

	      SharedPreferences.Editor prefsPrivateEdit = sharedData.edit();	
		  // Key example: page 2, type "1", size 15 gives "NewsActivity-2-1-15".
		  prefsPrivateEdit.putString(TAG+"-"+page+"-"+queryType+"-"+size, (String)parameters.get("result"));
		  prefsPrivateEdit.commit();
	    }catch(Exception e){
	      Log.d(TAG,"Exception:"+e.toString());
	      
	      // Message 3000 opens the reconnect dialog. Retrying restarts from the category load and
	      // the first page.
	      handler.sendEmptyMessage(3000);
	    }
	    else{
	    	mainHandler.sendEmptyMessage(2000);	
	    }
	    return result;
}

	
    public ArrayList<HashMap<String,String>> readSharedPreferencesData(int mode){
  	  
    	String inJson = "";
    	  
    	// Mode 2 reads the cached news page for the current page, queryType and size; any other
    	// mode reads the cached categories.
    	if (mode==2){
    		
    		 inJson = sharedData.getString(TAG+"-"+page+"-"+queryType+"-"+size, "");
    		
    	}else{
    		
    		 inJson = sharedData.getString(TAG+"-newstype", "");
    	
    	}
	    ArrayList<HashMap<String,String>> rowsList = new ArrayList<HashMap<String,String>>();
	    try{
	      // An absent preference yields "" and thus an empty list; only longer text is parsed as
	      // {"items": [...]}.
	      if (inJson.length()>1){
		   JSONObject jsonObj = new JSONObject(inJson);
	   	   JSONArray jsonArray= jsonObj.getJSONArray("items");
	   	   for (int i = 0; i < jsonArray.length(); i++)
	   	   {
			   	   HashMap<String,String> map = new HashMap<String,String>();
			       // Null entries in the array are skipped, so the result can hold fewer rows than
			       // the array.
			       if (!jsonArray.isNull(i)){
	               JSONObject temp = jsonArray.getJSONObject(i);  
	               Iterator<String> iter = temp.keys();
	     		   while (iter.hasNext()){
	                 String key = iter.next();
	                 String value = temp.getString(key);
	                 // getString turns any JSON value into text; values are trimmed before
	                 // storing.
	                 map.put(key, value.trim());
	     		   }
	               
	     		   rowsList.add(map);
			       }
		    }
	      }
	    }catch(Exception e){
	      // On a parse error, the rows parsed so far are returned.
	      Log.d(TAG,"Error:"+e.toString());
	    }
        return rowsList;
    }
    
    public ArrayList<HashMap<String,String>> readMyData(){
    	
    	String inJson = "";
  	  
  	  
  		 // Saved items are kept as JSON in the same {"items": [...]} shape as the cached pages.
  		 inJson = sharedData.getString("NewData", "");
  		
  	
	    ArrayList<HashMap<String,String>> rowsList = new ArrayList<HashMap<String,String>>();
	    try{
	      if (inJson.length()>1){
		   JSONObject jsonObj = new JSONObject(inJson);
	   	   JSONArray jsonArray= jsonObj.getJSONArray("items");
	   	   for (int i = 0; i < jsonArray.length(); i++)
	   	   {
			   	   HashMap<String,String> map = new HashMap<String,String>();
			       if (!jsonArray.isNull(i)){
	               JSONObject temp = jsonArray.getJSONObject(i);  
	               Iterator<String> iter = temp.keys();
	     		   while (iter.hasNext()){
	                 String key = iter.next();
	                 String value = temp.getString(key);
	                 map.put(key, value.trim());
	     		   }
	               
	     		   rowsList.add(map);
			       }
		    }
	      }
	    }catch(Exception e){
	      Log.d(TAG,"readMyData Error:"+e.toString());
	    }
      return rowsList;
  }

	
    @Override
    protected void onResume() {
    	Log.d(TAG, "onResume");
    	
    	// Redraws after returning from another screen; serverDataList is null until the first page
    	// has loaded.
    	if (serverDataList!=null ){
    		
    		updateAdapter();
    	}
    	
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
    	// Dismisses the dialog so it is not left showing while the activity is in the background.
    	progressDialog.dismiss();
    	super.onPause();
    }
    
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
	    serverDataList = null;
        super.onDestroy();
    }
    
    private class GetServerData_Type extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer ... number) 
        {
          int sourceMode = 1;

      	  // One worker is submitted, and the loop blocks this thread until it finishes, so
      	  // typeDataList is set before onPostExecute starts GetServerData.
      	  ExecutorService worker = Executors.newFixedThreadPool(10); //10個執行緒
      	  worker.execute(new WorkerThread(sourceMode));
      	  
          worker.shutdown();
          while(!worker.isTerminated());
          Log.d(TAG,"Finished all threads");
      	  
          return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
      	  // Runs on the main thread after the categories are loaded, because readServerDataList
      	  // needs typeDataList.
      	  new GetServerData().execute(); 
        }
        
      }

    
    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer ... number) 
        {
          int sourceMode = 2;

      	  ExecutorService worker = Executors.newFixedThreadPool(10); //10個執行緒
      	  worker.execute(new WorkerThread(sourceMode));
      	  
          worker.shutdown();
          while(!worker.isTerminated());
          Log.d(TAG,"Finished all threads");
          
          // Enqueued before doInBackground returns, so the first page is handed to showList on the
          // main thread.
          handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
          
          return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
      	  // Builds the tabs on the main thread once the categories and the first page have been
      	  // read.
      	  initBtn(typeDataList);
          super.onPostExecute(result);
        }
        
        
      }  
    
    private class updateNewsFromServer extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer ... number) 
        {
       	 
           	   // The next page is read here; 1004 appends it to the existing rows on the main
           	   // thread and makes updateAdapter rebuild the whole list from them.
           	   handler.obtainMessage(1004, readServerDataList()).sendToTarget();
      	   
          
          return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
        }
        
        
      }  
    
    

    

    /**
     * Runs one load on a pool thread: mode 1 fills typeDataList, and any other mode fills
     * serverDataList.
     */
    private class WorkerThread implements Runnable{
      int loadType;
      public WorkerThread(int mode){
    	loadType = mode;
      }

      @Override
      public void run() {
        processCommand(loadType);
      }

      private void processCommand(int mode) {
        try {
            if (mode==1){
            	typeDataList = readTypeDataList();
            
            }else
            {
            	serverDataList  = readServerDataList();
            	
            }
             	
        } catch (Exception e) {
          
          // Errors are only logged, so the target field keeps its previous value.
          Log.d(TAG, Thread.currentThread().getName()+ " error and error is " + e.toString() );
        }   
      }

    }
    
    /**
     * Created when the activity is constructed on the main thread, so messages sent from
     * background threads run their UI work on that thread.
     */
    private Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
      	// Every message ends the current wait, including the error dialog.
      	progressDialog.dismiss();
        switch(msg.what){
          
 		  case CLOSE_PROGRESSBAR:
			showList();
 			
 	  		  break;
 	  		  
 	 	   case 1004:
 		   		// readServerDataList always returns a list, possibly cached or empty, so the next
 		   		// page is appended before the list is rebuilt.
 		   		serverDataList.addAll((ArrayList<HashMap<String,String>>) msg.obj);
 		   		updateAdapter();
 		   		break;
 		   
          case 3000:
  	        new AlertDialog.Builder(NewsActivity.this)
  	        .setTitle("目前連線錯誤")
  	        .setMessage("選擇重新連線或取消連線")
  	        .setPositiveButton("重新連線", 
  	          new DialogInterface.OnClickListener(){
  	            public void onClick(
  	              DialogInterface dialog, int which){
  	            	page =1;
  	            	new GetServerData_Type().execute(1000); 
  	            }
  	          }
  	        )
  	        .setNegativeButton("取消",
  			      new DialogInterface.OnClickListener(){
  			        @Override
  			        public void onClick(
  			          DialogInterface arg0, int arg1) {
  			        }
  			      }
  				)
  	        .show();
  	        break; 
        
        }
        
        super.handleMessage(msg);
      }
    }; 

}
