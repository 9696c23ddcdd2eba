/*
 * Shows a menu list that begins with two fixed entries and is extended from a server reply, then
 * starts the screen each tapped entry calls for. onCreate shows the progress dialog and starts
 * GetServerData. Its background step first loads the copy cached in SharedPreferences, then asks
 * the server when a network is up, and then sends CLOSE_PROGRESSBAR to handler. The handler runs
 * on the main thread, closes the dialog and calls showList, which shows the fixed titles followed
 * by the parsed "children" entries. A tapped title picks a screen or dialog, and each protected
 * screen is swapped for AuthorizationActivity unless isLoginV2 or isDebug is set.
 */
package tw.edu.pu.act;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import tw.edu.pu.tool.EncodeTool;
import tw.edu.pu.tool.SystemInfoTool;

public class MyPUActivity extends BasicActivity {
    private static final String TAG = "MyPUActivity";

    /**
     * Message code that doInBackground sends to handler once serverDataList is filled;
     * handleMessage answers it with showList.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    private ListView lv;

    /**
     * Written by the background task and read on the main thread by showList, which only runs
     * after the CLOSE_PROGRESSBAR message, so the list is already assigned when it is read.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private SharedPreferences sharedData;

    /**
     * Titles that always head the list; each matches a branch in showList's click handler, so
     * these rows never reach the WebActivity branch.
     */
    private String[] funAry = new String[]{
            "點名系統",
            "活動簽到"
    };
    private String url;
    private MyApplication globalVariable;
    /**
     * Filled by parseNFCList for each "NFC功能專區" tap and read later by the NFC dialog's click
     * listener by list position.
     */
    private ArrayList<HashMap<String, String>> nfcDataList;
    /**
     * Kept as a field so the item and cancel listeners, which run after builder.show() has
     * returned, can close the same dialog.
     */
    private AlertDialog dialog4NFC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "Data" preferences hold both the isEnableNFC flag and the cached server reply,
        // stored under the TAG key.
        sharedData = getSharedPreferences("Data", 0);
        setTitle(getResources().getString(R.string.icon_title_4));
        globalVariable = (MyApplication) getApplication();

        lv = (ListView) findViewById(R.id.listView);

        // The dialog stays up until handleMessage dismisses it, which happens for each message the
        // background task sends.
        progressDialog.show();
        url = getResources().getString(R.string.URL_MYPU);

        // 此位置無法顯示清單, 因為 serverDataList 還沒拿到資料(還沒執行 GetServerData)
        new GetServerData().execute(1000);
    } // end of onCreate()


    /**
     * 設定功能按鈕的點擊事件
     */
    public void initBtn() {
        // Score query: passes the user ID and an MD5 of the password as extras, unless the login
        // check below replaces the intent.
        Button btnIcon1 = (Button) findViewById(R.id.btnIcon1);
        btnIcon1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyPUActivity.this, ScoreQueryActivity.class);
                intent.putExtra("studentID", globalVariable.UserID);
                intent.putExtra("password", EncodeTool.encryptMD5(globalVariable.UserPassWord));
                // When the user has not logged in through V2 and debug is off, the target is
                // dropped and AuthorizationActivity gets the target class as its "class" extra, so
                // the ID and password extras are not sent in that case.
                if (!globalVariable.isLoginV2 && !isDebug) {
                    intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                    intent.putExtra("class", ScoreQueryActivity.class);
                }
                startActivity(intent);
            }

        });

        Button btnIcon2 = (Button) findViewById(R.id.btnIcon2);
        btnIcon2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyPUActivity.this, MyScheduledClassActivity.class);
                intent.putExtra("studentID", globalVariable.UserID);
                intent.putExtra("password", EncodeTool.encryptMD5(globalVariable.UserPassWord));
                if (!globalVariable.isLoginV2 && !isDebug) {
                    intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                    intent.putExtra("class", MyScheduledClassActivity.class);
                }
                startActivity(intent);
            }

        });

        // Roll call: staff get TeaCourseActivity, students get StuCourseActivity, and any other
        // role value, null included, gets a "no permission" dialog.
        Button btnIcon3 = (Button) findViewById(R.id.btnIcon3);
        btnIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog;
                if ("staff".equals(globalVariable.role)) {
                    Intent intent = new Intent(MyPUActivity.this, TeaCourseActivity.class);
                    if (!globalVariable.isLoginV2 && !isDebug) {
                        intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                        intent.putExtra("class", TeaCourseActivity.class);
                    }
                    startActivity(intent);

                } else if ("student".equals(globalVariable.role)) {
                    Intent intent = new Intent(MyPUActivity.this, StuCourseActivity.class);
                    if (!globalVariable.isLoginV2 && !isDebug) {
                        intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                        intent.putExtra("class", StuCourseActivity.class);
                    }
                    startActivity(intent);

                } else {
                    // The OK button's listener is empty; the dialog closes through the default
                    // button action.
                    dialog = new AlertDialog.Builder(MyPUActivity.this);
                    dialog.setTitle("無權限使用")
                            .setPositiveButton("確定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }
                            )
                            .show();
                }
            }
        });

    } // end of initBtn()


    /**
     * Builds the adapter rows: first one map per funAry title, then one map per non-null object in
     * the "children" array of serverDataList's first entry, so the fixed entries always come
     * first.
     */
    private void showList() {
        ArrayList<HashMap<String, String>> serverData = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> temp = new HashMap<String, String>();


        // Each fixed row only has a "title" key, which is the one key the adapter binds to
        // R.id.title.
        for (String name : funAry) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("title", name);
            serverData.add(m);
        } // end of for loop

        //從伺服器接收到的 json 資料有存到 serverDataList 中
        //只從 serverDataList 中的 children 這個 json 物件 (物件陣列) 資料中的陣列取得資料
        try {
            //取得 serverDataList 第一筆資料中 children 這個 json 物件(物件陣列)的內容
            JSONObject json = new JSONObject(serverDataList.get(0));
            Log.d(TAG, "json is :" + json.toString());
            Log.d(TAG, "children is :" + json.getString("children"));
            // "children" is held as a JSON text string inside the map, so it is parsed a second
            // time here; an empty serverDataList, a missing key or bad JSON throws, is caught
            // below, and leaves only the two fixed rows.
            JSONArray jsonAry = new JSONArray(json.getString("children"));
            for (int i = 0; i < jsonAry.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Null array slots are skipped, so server rows can outnumber the rows added; every
                // value is trimmed and stored as a string, nested objects included.
                if (!jsonAry.isNull(i)) {
                    JSONObject obj = jsonAry.getJSONObject(i);
                    for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                        String name = (String) iter.next();
                        String value = obj.getString(name).trim();
                        map.put(name, value);
                    }
                    serverData.add(map);
                }
            } // end of for loop

        } catch (Exception e) {
            Log.d(TAG, "parse children Error:" + e.toString());
        }//end of try catch


        // 設定 SimpleAdapter
        SimpleAdapter simpleAdapter = new SimpleAdapter(this.getApplicationContext(), serverData,
                R.layout.lib_page_list_item, new String[]{"title"}, new int[]{R.id.title});

        // The listener reads the row back through lv.getItemAtPosition, so the position maps to
        // the serverData list built above.
        lv.setAdapter(simpleAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 取得被點擊元件的資料
                HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
                AlertDialog.Builder dialog;
                // Dispatch is by the displayed title text, so a server entry titled like a
                // built-in function takes the built-in branch instead of opening its "info" URL.
                String functionName = item.get("title");

                if ("成績查詢".equals(functionName)) {
                    Intent intent = new Intent(MyPUActivity.this, ScoreQueryActivity.class);
                    intent.putExtra("studentID", globalVariable.UserID);
                    intent.putExtra("password", EncodeTool.encryptMD5(globalVariable.UserPassWord));
                    // Same login check as in initBtn: without a V2 login, and outside debug, the
                    // target activity is passed to AuthorizationActivity as the "class" extra.
                    if (!globalVariable.isLoginV2 && !isDebug) {
                        intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                        intent.putExtra("class", ScoreQueryActivity.class);
                    }
                    startActivity(intent);

                } else if ("課表查詢".equals(functionName)) {
                    Intent intent = new Intent(MyPUActivity.this, MyScheduledClassActivity.class);
                    intent.putExtra("studentID", globalVariable.UserID);
                    intent.putExtra("password", EncodeTool.encryptMD5(globalVariable.UserPassWord));
                    if (!globalVariable.isLoginV2 && !isDebug) {
                        intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                        intent.putExtra("class", MyScheduledClassActivity.class);
                    }
                    startActivity(intent);

                } else if ("點名系統".equals(functionName)) {
                    if ("staff".equals(globalVariable.role)) {
                        Intent intent = new Intent(MyPUActivity.this, TeaCourseActivity.class);
                        if (!globalVariable.isLoginV2 && !isDebug) {
                            intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                            intent.putExtra("class", TeaCourseActivity.class);
                        }
                        startActivity(intent);

                    } else if ("student".equals(globalVariable.role)) {
                        Intent intent = new Intent(MyPUActivity.this, StuCourseActivity.class);
                        if (!globalVariable.isLoginV2 && !isDebug) {
                            intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                            intent.putExtra("class", StuCourseActivity.class);
                        }
                        startActivity(intent);

                    } else {
                        dialog = new AlertDialog.Builder(MyPUActivity.this);
                        dialog.setTitle("無權限使用")
                                .setPositiveButton("確定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }
                                )
                                .show();
                    }

                } else if ("活動簽到".equals(functionName)) {
                    Intent intent = new Intent(MyPUActivity.this, EventListActivity.class);
                    intent.putExtra("studentID", globalVariable.UserID);
                    intent.putExtra("password", EncodeTool.encryptMD5(globalVariable.UserPassWord));
                    if (!globalVariable.isLoginV2 && !isDebug) {
                        intent = new Intent(MyPUActivity.this, AuthorizationActivity.class);
                        intent.putExtra("class", EventListActivity.class);
                    }
                    startActivity(intent);

                } else if ("NFC功能專區".equals(functionName)) {
                    // For this entry the row's "children" value is a JSON array string of NFC
                    // items, copied from the server object by the flattening loop above.
                    String nfcStr = item.get("children");
                    parseNFCList(nfcStr);
                } else {
                    // Any other title is treated as a web page: the row's "info" value is a URL
                    // template that is filled in and then opened in WebActivity.
                    Intent intent = new Intent(MyPUActivity.this, WebActivity.class);
                    String url = item.get("info");
                    // Both placeholders are replaced at every occurrence, e.g.
                    // "…?u={id}&p={password}" gets the user ID and the hex MD5 of the password.
                    url = url.replaceAll("\\{id\\}", globalVariable.UserID);
                    url = url.replaceAll("\\{password\\}", EncodeTool.encryptMD5(globalVariable.UserPassWord));

                    intent.putExtra("title", item.get("title"));
                    intent.putExtra("sourceClass", "MyPU");
                    intent.putExtra("url", url);
                    intent.putExtra("fillWidth", "true");
                    startActivity(intent);
                }

            } // end of onItemClick()
        });

    } // end of showList()


    /**
     * parse nfc list
     * @param nfcStr
     */
    private void parseNFCList(String nfcStr) {
        Log.d(TAG, "parseNFCList start:");

        // A new list replaces the old one on every call, so a parse error leaves the dialog with
        // only the items read before that error.
        nfcDataList = new ArrayList<HashMap<String, String>>();
        try {
            // Uses the same flattening as showList: each non-null array object becomes a map of
            // trimmed string values.
            JSONArray jsonAry = new JSONArray(nfcStr);
            for (int i = 0; i < jsonAry.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (!jsonAry.isNull(i)) {
                    JSONObject obj = jsonAry.getJSONObject(i);
                    for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                        String name = (String) iter.next();
                        String value = obj.getString(name).trim();
                        map.put(name, value);
                    }//end of for loop
                    nfcDataList.add(map);

                }//end of if(!jsonAry.isNull)
            } // end of for loop
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // showNFCDialog is called even after a parse error; with an empty list it returns without
        // showing anything.
        Log.d(TAG, "nfcDataList size is:" + nfcDataList.size());
        showNFCDialog();

    } // end of parseNFCList()

    /** 顯示呼叫 NFC 的列表*/
    private void showNFCDialog(){
        // Guards against a list that is empty or was never built, which would otherwise produce a
        // dialog with no items.
        if(nfcDataList==null || nfcDataList.size()==0) {
            return;
        }
        // Items keep the order of nfcDataList, so a tapped position indexes straight back into
        // that list.
        String[] items = new String[nfcDataList.size()];
        for(int i=0; i<nfcDataList.size(); i++){
            items[i] = nfcDataList.get(i).get("title");
        }

        // put layout file dialog_listview.xml into dialog
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.dialog_listview, null);
        ListView myListView = (ListView) v.findViewById(R.id.lv);

        ArrayAdapter adapter = new ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                items
        );
        myListView.setAdapter(adapter);

        myListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(MyPUActivity.this, NFCWebActivity.class);
                        // Each key of the chosen item is passed as a string extra under the same
                        // name, so NFCWebActivity receives every field from the server object.
                        HashMap<String, String> map = nfcDataList.get(position);
                        Set mapKey = map.keySet();
                        for (String key : (Set<String>) mapKey) {
                            intent.putExtra(key, map.get(key));
                        } // end of for loop
                        startActivity(intent); //啟動 NFCWebActivity
                        // Closes the picker after the activity starts, so the NFC list is not left
                        // open when the user comes back.
                        dialog4NFC.dismiss();

                    }
                }
        );

        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setTitle("NFC功能專區");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog4NFC.dismiss();
            }
        });
        // show() both builds and displays the dialog; the returned instance is stored for the two
        // listeners above.
        dialog4NFC = builder.show();

    } // end of showNFCDialog()


    /**
     * Loads the menu data off the main thread; the params value (1000) and the result string are
     * not used by the shown methods.
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // readServerDataList falls back to the cached list, which may be empty, when there is
            // no network or the request fails.
            serverDataList = readServerDataList();
            // Sent after the list is assigned, so the handler's showList always sees the new data;
            // after a failed request the 3000 message is queued first, so the retry dialog appears
            // and the cached list is shown as well.
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    } // end of class GetServerData

    /**
     * Created along with the activity on the main thread, so handleMessage runs where UI work is
     * allowed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, so the progress dialog also closes for the error code before
            // the retry dialog shows.
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList(); //show list
                    break;
                // Error code sent by readServerDataList when the request throws; offers a retry or
                // a no-op cancel.
                case 3000:

                    new AlertDialog.Builder(MyPUActivity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressDialog.show();
                                            // Retry reopens the progress dialog and runs a new
                                            // task, and that task again ends in a
                                            // CLOSE_PROGRESSBAR message.
                                            new GetServerData().execute(1000);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .show();
                    break;
            }

            super.handleMessage(msg);
        }
    }; //end of Handler


    /**
     * 整理功能名稱的上傳參數
     */
    public void uploadFuncName(String action) {
        // Collects the device serial, the free memory in MB and the action into a request map.
        Log.d(TAG, "uploadFuncName start: "+action);

        HashMap<String, String> reqParams = new HashMap<String, String>();
        String id = SystemInfoTool.getSerial();
        reqParams.put("deviceID", id);
        String memory = getSystemAvailableMemorySize();
        reqParams.put("memory", memory);
        // Wraps the action as a one-element JSON array string, e.g. "scan" becomes ["scan"]; the
        // action text is inserted as is.
        String actionJson = "[\""+action+"\"]";
        reqParams.put("action", actionJson);
        reqParams.put("remark", "1");

        Log.d(TAG, "uploadFuncName end ");

    } //end of uploadFuncName()


    /**
     * get phone's available memory
     * @return memory
     */
    private String getSystemAvailableMemorySize(){
        // MemoryInfo is filled in by the system service, and availMem holds the free memory in
        // bytes.
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem);
        long availMem = mem.availMem;
        Formatter.formatFileSize(this, availMem);
        // Integer division rounds down to whole megabytes, e.g. 1,610,612,736 bytes / 1,048,576
        // gives "1536".
        return "" + availMem / (1024 * 1024); //MB

    }

    @Override
    protected void onResume() {
        super.onResume();

    } // end of onResume


    /**
     * Returns the server list when the request succeeds, otherwise the list cached in
     * SharedPreferences; any error goes out as a handler message instead of an exception.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ServerResource serverResource = ServerResource.getInstance(getApplicationContext());
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // Loaded first so the caller still gets the last saved menu when offline or after a failed
        // request.
        result = readSharedPreferencesData();

        // Code 2000 goes to mainHandler, not to this class's handler, so it gets no retry dialog
        // here; the caller still sends CLOSE_PROGRESSBAR, so the cached rows are shown.
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return result;
        }

        try {
            HashMap<String, String> req = new HashMap<String, String>();
            req.put("method", "post");
            // The stored NFC setting is sent as the string "true" or "false", and defaults to
            // "false" when it has never been saved.
            Boolean isEnableNFC = sharedData.getBoolean("isEnableNFC", false);
            String isNfc = (isEnableNFC) ? "true" : "false";
            req.put("isNfc", isNfc);
            result = serverResource.readServerData(url, req);
            SharedPreferences.Editor editor = sharedData.edit();

            // Caches the value held under "result" in req after the call, under the TAG key;
            // readSharedPreferencesData expects it to be a JSON object with an "items" array.
            editor.putString(TAG, req.get("result"));
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "error is : " + e.toString());
            // On failure result still holds the cached list, unless the exception came after
            // readServerData returned.
            handler.sendEmptyMessage(3000);

        }//end of try catch

        return result;
    }//end of readServerDataList


    /**
     * Rebuilds the saved list from the JSON text under the TAG key, with each non-null "items"
     * element turned into a map of trimmed string values.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String jsonData = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> historyDataList =
            new ArrayList<HashMap<String, String>>();
        try {
            // Skips parsing when nothing is stored, because the default is the empty string, and
            // also for a single-character value.
            if (jsonData.length() > 1) {
                JSONObject jsonObj = new JSONObject(jsonData);
                JSONArray jsonAry = jsonObj.getJSONArray("items");

                for (int i = 0; i < jsonAry.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonAry.isNull(i)) {
                        JSONObject obj = jsonAry.getJSONObject(i);
                        for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                            String name = (String) iter.next();
                            String value = obj.getString(name).trim();
                            map.put(name, value);
                        } //end of for loop
                        historyDataList.add(map);

                    } //end of if(!jsonAry.isNull)
                } // end of for loop
            }
        } catch (Exception e) {
            // Any error, such as bad JSON or a missing "items" key, is logged, and the rows parsed
            // before it are still returned.
            Log.d(TAG, "Error:" + e.toString());
        }//end of try catch

        return historyDataList;
    } // end of readSharedPreferencesData()

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        // When the lock setting is on, leaving this screen clears the V2 login and the stored
        // password, so protected entries go through AuthorizationActivity next time.
        if (globalVariable.isLock) {
            globalVariable.isLoginV2 = false;
            globalVariable.UserPassWord = "";
        }
        super.onDestroy();
    } // end of onDestroy()


    @Override
    public boolean isFunctionButtonExist() {
        return true;
    }//是否現有功能按鈕在畫面上

    @Override
    protected int getLayoutId() {
        return R.layout.lib_page;
    }//使用的 layout

} // end of class MyPUActivity
