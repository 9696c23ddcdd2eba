/*
 * Lists the available galleries, each with its picture count, and opens GalleryActivity for the
 * chosen one. onCreate shows the progress dialog and starts getServerData, whose background step
 * calls readServerDataList: it begins with the copy saved in SharedPreferences and, when the
 * network is up, replaces it with fresh server data and stores the raw result. The worker then
 * posts CLOSE_PROGRESSBAR, and the UI-thread handler builds the list from whatever was read. A
 * failed fetch also posts 3000, which offers a retry dialog.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class GalleryListActivity extends BasicActivity {
    // 常數
    private static final String TAG = GalleryListActivity.class.getSimpleName();
    private final int CLOSE_PROGRESSBAR = 10;
    // 宣告
    private SharedPreferences sharedData;
    /**
     * Result of the last fetch; written on the worker thread and read by showList on the UI thread
     * after CLOSE_PROGRESSBAR arrives.
     */
    private ArrayList<HashMap<String, String>> newServerDataList;
    private ListView lv;
    private String url;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        setTitle(R.string.icon_title_gallery);
        url = getResources().getString(R.string.URL_GALLERY);
        // 顯示讀取視窗
        progressDialog.show();
        // 開始在背景執行緒抓Server端資料
        new getServerData()
                .execute(new Integer[] { 1000 });
    }

    // 將資料顯示成列表
    private void showList() {
        // layout:view_all_gallery.xml的viewAllGalleryView
        lv = (ListView) findViewById(R.id.viewAllGalleryView);

        // Adds a display-only "count" key to each entry from the length of its picList JSON; when
        // picList fails to parse, the entry gets no count and its second line shows blank.
        for (int i = 0; i < newServerDataList.size(); i++) {
            HashMap<String, String> iTemp = newServerDataList.get(i);
            JSONArray jArr;

            try {
                jArr = new JSONArray(iTemp.get("picList"));
                // With a picList holding 3 objects the text ends in 3.
                iTemp.put("count", "展覽圖片數量:" + jArr.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                newServerDataList, R.layout.gallerytype_list_item_phone,
                new String[] { "name", "count" }, new int[] {
                        R.id.gallery_type, R.id.desc });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int posn,
                    long id) {
                Intent intent = new Intent(getApplicationContext(),
                        GalleryActivity.class);
                // Every key of the chosen row, the added count included, becomes a string extra,
                // so GalleryActivity receives "name" and "picList" under the names it reads.
                HashMap<String, String> x = (HashMap<String, String>) lv
                        .getItemAtPosition(posn);
                Set<String> y = x.keySet();
                for (String cur_key : y)
                    intent.putExtra(cur_key, x.get(cur_key));
                startActivity(intent);
            }
        });
    }

    private ArrayList<HashMap<String, String>> readServerDataList() {
        ServerResource serverResource = ServerResource
                .getInstance(getApplicationContext());// 取得service
        ArrayList<HashMap<String, String>> tempServerDataList = new ArrayList<HashMap<String, String>>();
        // The saved copy is the fallback: it is what is returned when there is no network or the
        // fetch throws.
        tempServerDataList = readSharedPreferencesData();

        if (isNetworkAlive() == false) {
            // With no network, code 2000 goes to mainHandler and the saved list is used.
            mainHandler.sendEmptyMessage(2000);
        } else {
            try {
                HashMap<String, String> parameterPacket = new HashMap<String, String>();
                // readServerData fills parameterPacket; its "result" entry is stored under TAG and
                // must be the JSON text that readSharedPreferencesData can parse on a later start.
                tempServerDataList = serverResource.readServerData(url,
                        parameterPacket);
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString(TAG, parameterPacket.get("result"));
                editor.commit();

            } catch (Exception ex) {
                // A failure posts 3000 to the local handler for the retry dialog, and the saved
                // list is still returned.
                handler.sendEmptyMessage(3000);
            }
        }
        return tempServerDataList;
    }

    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {

        // An empty string comes back when nothing is saved, and only text longer than one
        // character is parsed. It must be a JSON object whose "items" array holds the entries;
        // null elements are skipped and each value is kept as trimmed text.
        String data = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        try {
            if (data.length() > 1) {
                JSONArray jsonArray = new JSONObject(data)
                        .getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> local_poi = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {// 跳過空值
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        Iterator<String> it = jObj.keys();
                        while (it.hasNext()) {
                            String cur_key = it.next();
                            local_poi.put(cur_key, jObj.getString(cur_key)
                                    .trim());
                        }
                        mylist.add(local_poi);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error is logged and the entries read before it are returned.
            Log.d(TAG, "Error:" + e.toString());
        }
        return mylist;
    }

    // 匯入Activity layout
    protected int getLayoutId() {
        return R.layout.view_all_gallery;
    }

    /**
     * The Integer argument is never read; doInBackground only runs the fetch and posts the close
     * message.
     */
    private class getServerData extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Integer... integers) {

            // 讀取主機資料
            newServerDataList = readServerDataList();
            // Posted whatever the fetch outcome, so the list is built from server data or the
            // saved copy.
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Runs on the UI thread and dismisses the progress dialog for every message. CLOSE_PROGRESSBAR
     * builds the list; 3000 shows a dialog whose retry button shows the progress dialog again and
     * starts a new fetch, while cancel only closes the dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
            // 將資料顯示在畫面
            case CLOSE_PROGRESSBAR: {
                showList();

            }
                break;
            case 3000: {
                // 使用對話窗重新連接
                progressDialog.dismiss();
                new AlertDialog.Builder(GalleryListActivity.this) // 重新連接之([試]畫面)
                        .setTitle("目前連線錯誤")
                        .setMessage("選擇重新連線或取消連線")
                        .setPositiveButton(
                                "重新連線",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        progressDialog.show();
                                        // A new task object is needed because an AsyncTask
                                        // instance can execute only once.
                                        new getServerData()
                                                .execute(new Integer[] { 1000 });

                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                    }
                                }).show();
                        break;
            }

            }
            super.handleMessage(msg);
        }
    };
}
