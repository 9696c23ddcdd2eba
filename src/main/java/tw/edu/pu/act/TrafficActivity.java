/*
 * Shows a list of traffic items fetched from a server, and opens a page for the item that is
 * tapped. onCreate shows the progress dialog and starts the getServerData task. In the background,
 * that task loads the saved JSON copy and replaces it with a fresh server read when the network is
 * up, saving the fresh reply. The task then messages the UI-thread handler, which dismisses the
 * dialog and binds serverDataList to the ListView through showList. A failed server read also
 * posts a retry dialog, whose retry button starts the same task again.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

/** 交通資訊的Activity */
public class TrafficActivity extends BasicActivity {

    private static final String TAG = "TrafficActivity";
    private ListView lv; //ListView容器

    private SharedPreferences sharedData; //存放在SharedPreferences

    private SimpleAdapter adapter; //ListView的Adapter
    private ArrayList<HashMap<String, String>> serverDataList; //每一筆資料都是一個項目

    private String url; //取得網址所在

    /**
     * Message code telling the handler that loading has ended and the list can be drawn; code 3000
     * instead marks a failed server read.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    /** 處理背景執行緒訊息的Handler */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Dismissed on every message, so a 3000 message hides the dialog too; the retry button
            // shows it again before starting a new task.
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    new AlertDialog.Builder(TrafficActivity.this)
                        .setTitle("目前連線錯誤")
                        .setMessage("選擇重新連線或取消連線")
                        .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.show();
                                // A new task object is needed because an AsyncTask instance can be
                                // executed only once.
                                new getServerData().execute(1000);
                            }
                          })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                            }
                          }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected int getLayoutId(){
        return R.layout.traffic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);

        // Private preferences file that holds the last server reply as a JSON string under the key
        // TAG.
        sharedData = getSharedPreferences("Data", Context.MODE_PRIVATE);

        display = this.getWindowManager().getDefaultDisplay();
        this.setTitle(getResources().getString(R.string.icon_title_traffic));

        lv = (ListView)findViewById(R.id.listView);

        url = getResources().getString(R.string.URL_TRAFFIC_DATA);

        progressDialog.show();
        new getServerData().execute(1000);

        Log.d(TAG, "onCreate End");
    }

    /** 把資料顯示在ListView上 */
    private void showList() {
        // Guards the adapter against a null list, so showList still binds an empty list.
        if(serverDataList==null){
            serverDataList=new ArrayList<>();
        }

        //建立「動態公車」項目的資料（並未加入清單中）
        HashMap<String, String> new_map = new HashMap<>();
        new_map.put("name", "動態公車");
        // Each row shows only the name value of its item, in the title view of the row layout.
        adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
                R.layout.traffic_list_item,
                new String[]{"name"},
                new int[]{R.id.title});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //取得被點選的項目
                HashMap item = (HashMap) lv.getItemAtPosition(position);
                //取得被點選的標題
                String title = (String) item.get("name");
                //建立一個通往下個Activity的Intent物件
                Intent intent = new Intent(TrafficActivity.this, BusActivity.class);
                // Routes by the name value: 動態公車 opens BusActivity, and every other item opens
                // WebActivity with its content as HTML; those items must carry a content key, or
                // the unescape calls fail on null.
                if("動態公車".equals(title)){
                    //放入動態公車的標題
                    intent.putExtra("title", (String) item.get("name"));
                    startActivity(intent);
                }else if("自行開車".equals(title)){
                    //把webview的內容準備好，前置「<html><body>內容</body></html>」
                    intent = new Intent(TrafficActivity.this, WebActivity.class);
                    //把server資料中的HTML跳脫字元轉換回來，並移除反斜線
                    intent.putExtra("loadData", "<html><body>"+
                            ((String) item.get("content"))
                                    .replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">")
                                    .replaceAll("&amp;", "&")
                                    .replaceAll("\\\\", "")
                            +"</body></html>");
                    //放入webview上面的title文字
                    intent.putExtra("title", (String) item.get("name"));
                    startActivity(intent);
                }else{
                    //把webview的內容準備好，前置「<html><body>內容</body></html>」
                    String htmlContent = "<html><body>"+
                            ((String) item.get("content"))
                                    .replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">")
                                    .replaceAll("&amp;", "&")
                                    .replaceAll("\\\\", "")
                            +"</body></html>";
                    // The unescape runs in this order. With "&amp;lt;", the &lt; pass finds
                    // nothing and the &amp; pass leaves "&lt;". Every backslash is dropped, so
                    // \"x\" becomes "x".
                    intent = new Intent(TrafficActivity.this, WebActivity.class);
                    intent.putExtra("loadData", htmlContent);
                    intent.putExtra("title", (String) item.get("name"));
                    // Only this item adds the navigation flag and the school gate coordinates from
                    // string resources; other items get plain page extras.
                    if("交通資訊".equals(title)){
                        //交通資訊要顯示導航，並利用設定的經緯度定位
                        intent.putExtra("showNavigating", "true");
                        //放入學校大門的經度
                        intent.putExtra("longitude",
                                getResources().getString(R.string.school_door_longitude));
                        //放入學校大門的緯度
                        intent.putExtra("latitude",
                                getResources().getString(R.string.school_door_latitude));
                    }

                    startActivity(intent);
                }
            }
        });
    }

    /** 從網址中取得遠端資料。 */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        // Starts from the saved copy, so no network or a server read that throws still returns the
        // last saved items.
        result = readSharedPreferencesData();
        //如果網路沒有連線
        if (!isNetworkAlive()) {
            // Message 2000 goes to mainHandler, not to this class's handler, and the saved items
            // are returned as they are, without trying the server.
            mainHandler.sendEmptyMessage(2000);
            return result;
        } else {
            try {
                // readServerData fills tmp, and its result entry is saved under TAG, the same key
                // readSharedPreferencesData parses on the next load.
                HashMap<String, String> tmp = new HashMap<>();
                result = serverResource.readServerData(url, tmp);
                //取得網址中的資料，成功後要存入SharedPreferences中
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString(TAG, tmp.get("result"));
                editor.commit();
            } catch (Exception e) {
                // Only the handler is told here; result keeps the saved copy and doInBackground
                // still sends CLOSE_PROGRESSBAR afterwards, so the saved items are listed behind
                // the retry dialog.
                handler.sendEmptyMessage(3000);
            }
        }
        return result;
    }

    /** 從SharedPreferences中取得json格式資料 */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData(){
        // With nothing saved, the default fails the length check and an empty list is returned.
        String result = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

        try {
            if (result.length() > 1) {
                //建立一個JSONObject物件，並取得裡面的items名稱的值
                JSONObject e = new JSONObject(result);
                JSONArray items = e.getJSONArray("items");

                // 迴圈處理每個項目
                for (int i = 0; i < items.length(); i++) {
                    HashMap<String, String> item = new HashMap<>();
                    // Null entries are skipped, so list positions need not match JSON array
                    // indexes.
                    if(!items.isNull(i)){
                        JSONObject obj = items.getJSONObject(i);
                        Iterator it = obj.keys();//取得該obj底下所有標籤的迴圈
                        while (it.hasNext()){//開始一個一個處理
                            String key = (String)it.next();
                            // getString turns numbers and booleans into text, and each value is
                            // trimmed of outer whitespace.
                            item.put(key, obj.getString(key).trim());
                        }
                        mList.add(item);
                    }
                }
            }
        }catch (Exception e) {
            // A parse error ends reading, but items added before it are still returned.
            Log.d(TAG, "Error:" + e.toString());
        }
        return mList;
    }

    /** 背景工作：從網址中取得資料 */
    private class getServerData extends AsyncTask<Integer, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the UI thread, so it only stores the list and posts to the handler;
            // showList then reads serverDataList on the UI thread.
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}
