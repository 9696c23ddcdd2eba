/*
 * Lists the topics read from URL_ABOUT_SCHOOL. onCreate shows the progress dialog and starts an
 * AsyncTask whose background step loads the rows, then posts CLOSE_PROGRESSBAR. handler receives
 * that message on the main thread, dismisses the dialog and fills the list. Rows come from the
 * last response cached in SharedPreferences and are replaced by a fresh server read when the
 * network is up. Tapping a row parses its nested "detailList" JSON and picks the next screen from
 * it, or from the row's name and description.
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

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;

public class AboutSchoolActivity extends BasicActivity {


    private ListView lv;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> serverDataList;
    private SharedPreferences sharedData;
    private String url;
    private final static String TAG = AboutSchoolActivity.class.getSimpleName();
    /**
     * Message codes for handler: CLOSE_PROGRESSBAR shows the list and 3000 shows the
     * connection-error dialog. Every message also dismisses the progress dialog.
     */
    private final int CLOSE_PROGRESSBAR = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate Start");

        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; this file keeps the cached JSON under the key TAG.
        sharedData = getSharedPreferences("Data", 0);
        lv = (ListView) findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_ABOUT_SCHOOL);

        setTitle(getResources().getString(R.string.icon_title_about_school));
        progressDialog.show();
        // Runs readServerDataList off the main thread; the list appears once handler receives
        // CLOSE_PROGRESSBAR.
        new getServerData().execute(1000);
        Log.d(TAG, "onCreate End");
    }

    /**
     * Shows the collected elements in the list view.
     */
    private void showList() {
        // Leaves the list empty when neither the cache nor the server gave any rows; the progress
        // dialog has already been dismissed by handler.
        if (serverDataList == null ||serverDataList.size() == 0) {
            //Maybe it's out of network.
            return;
        }
        // Only each row's "name" is displayed, bound to R.id.title.
        adapter = new SimpleAdapter(
                getApplicationContext(),
                serverDataList,
                R.layout.about_school_list_item,
                new String[]{"name"},
                new int[]{R.id.title});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);

                Intent intent = new Intent(AboutSchoolActivity.this, WebActivity.class);
                ArrayList<HashMap<String, String>> detailList = new ArrayList<HashMap<String, String>>();
                // Nested rows are parsed from the row's "detailList" string. If parsing fails
                // partway, the rows parsed before the failure are kept and used, and an invalid
                // value leaves the list empty. Null entries are skipped and values are not
                // trimmed.
                try {
                    JSONArray summaryDetailArray = new JSONArray(item.get("detailList"));
                    for (int i = 0; i < summaryDetailArray.length(); i++) {
                        HashMap<String, String> temp = new HashMap<String, String>();

                        if (!summaryDetailArray.isNull(i)) {
                            JSONObject attrObj = summaryDetailArray.getJSONObject(i);
                            Iterator<String> keys = attrObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                temp.put(key, attrObj.getString(key));
                            }
                            detailList.add(temp);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG + "Parse attList Json Exception", e.toString());
                }
                // Any detail rows open AboutSchoolLevel2Activity, or AboutSchoolLevel2v2Activity
                // when the first row's type is "url". Otherwise a row whose name matches the
                // literal opens GalleryListActivity. Otherwise a non-empty description goes as
                // HTML to WebActivity, or to SchoolSongActivity when the name matches. With none
                // of these, WebActivity opens with only a title.
                if (detailList.size() > 0) {

                    intent = new Intent(AboutSchoolActivity.this, AboutSchoolLevel2Activity.class);
                    // Rows that are links (type "url") open in the list of links.
                    if ("url".equals(detailList.get(0).get("type"))) {
                        intent = new Intent(AboutSchoolActivity.this, AboutSchoolLevel2v2Activity.class);
                    }
                    intent.putExtra("detailList", detailList);
                    intent.putExtra("name", item.get("name"));
                } else if ("線上藝廊".equals(item.get("name"))) {
                    intent = new Intent(AboutSchoolActivity.this, GalleryListActivity.class);
                } else {
                    if (!item.get("description").equals("")) {
                        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<". Every
                        // backslash is removed.
                        String loadData = "<html><body>" + item.get("description").
                                replaceAll("&lt;", "<").
                                replaceAll("&gt;", ">").
                                replaceAll("&amp;", "&").
                                replaceAll("\\\\", "") + "</body></html>";

                        if("校歌".equals(item.get("name"))){
                            intent = new Intent(AboutSchoolActivity.this, SchoolSongActivity.class);
                        }
                        intent.putExtra("loadData", loadData);
                    }
                }
                // Every branch receives the row's name as "title".
                intent.putExtra("title", item.get("name"));
                startActivity(intent);
            }
        });
    }


    /**
     * Starts from the cached rows so that a failed read still has something to show. Offline, it
     * posts 2000 to mainHandler and returns the cache. Online, it reads url with an empty
     * parameter map and caches whatever that map holds under "result" afterwards. If the read
     * throws, the cache is returned and 3000 is posted, so handler receives 3000 before
     * CLOSE_PROGRESSBAR.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ServerResource server = ServerResource.getInstance(getApplicationContext());
        ArrayList<HashMap<String, String>> map = new ArrayList<HashMap<String, String>>();
        map = readSharedPreferencesData();
        //We had problem of network, so we need to get file from device
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return map;
        }

        try {
            HashMap<String, String> parameter = new HashMap<String, String>();
            map = server.readServerData(url, parameter);
            SharedPreferences.Editor edit = sharedData.edit();
            edit.putString(TAG, parameter.get("result"));
            edit.commit();

        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return map;

    }

    /**
     * Parses the cached text as an object with an "items" array and turns each non-null element
     * into a map of its keys with trimmed string values. An empty or one-character string yields
     * an empty list, and a parse error returns the rows built so far.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String jsonStr = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        try {
            if (jsonStr.length() <= 1) return dataList;
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray items = jsonObj.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                HashMap<String, String> temp = new HashMap<String, String>();

                if (!items.isNull(i)) {
                    JSONObject attrObj = items.getJSONObject(i);
                    Iterator<String> keys = attrObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        temp.put(key, attrObj.getString(key).trim());
                    }
                    dataList.add(temp);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }
        return dataList;
    }

    /**
     * Only doInBackground does work. It stores the rows in serverDataList before posting
     * CLOSE_PROGRESSBAR, so showList finds them when it runs on the main thread.
     */
    private class getServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            serverDataList = readServerDataList();

            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so it is bound to the
     * main looper and messages posted by the background task are handled where views may be
     * touched.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 3000:
                    progressDialog.dismiss();
                    // Retry shows the progress dialog again and starts a fresh task; Cancel only
                    // closes the alert. In both cases the cached rows still appear through the
                    // CLOSE_PROGRESSBAR message that follows.
                    new AlertDialog.Builder(AboutSchoolActivity.this).setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線").setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    new getServerData().execute(1000);
                                }
                            }
                    ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    break;
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
            }

            super.handleMessage(msg);
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }
}
