/*
 * Settings screen that mirrors flags between the "Data" shared preferences and MyApplication. The
 * GCM, Wifi and NFC toggles load their saved value into both the button and globalVariable in
 * onCreate, and each click writes the new state back. A hidden counter on btnAdd toggles
 * isDebugDevice through a server call: UpdateDeviceData runs addServerData off the UI thread,
 * parseReturnCode reads the reply, and onPostExecute flips and saves the flag only when the code
 * is "1". Failures reach the UI through handler (message 3000, a retry dialog) or the base class's
 * mainHandler (2000). Other buttons open AuthorizationActivity or empty the app's files directory.
 */
package tw.edu.pu.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.pu.resource.ServerResource;
import tw.edu.pu.tool.OpenWifi;
import tw.edu.pu.tool.SystemInfoTool;

public class SettingActivity extends BasicActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();
    private SharedPreferences sharedData;
    private ToggleButton btnNFC;
    private MyApplication globalVariable;
    /**
     * Taps on btnAdd so far; it resets to 0 only after a successful debug toggle.
     */
    private int count = 0;
    private String packageName;
    private LinearLayout nfc_layout;
    private WifiInfo wifiInfo;
    /**
     * Created with the activity, so addServerData can send to it from the background thread and
     * the dialog still runs on this handler's thread. Message 3000 means the post failed. Every
     * message first dismisses progressDialog, and only 3000 shows the retry dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            SettingActivity.this.progressDialog.dismiss();
            if (msg.what == 3000) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("目前連線錯誤")
                        .setMessage("選擇重新連線或取消連線")
                        .setCancelable(false)
                        .setPositiveButton("重新連線",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Retrying reopens the progress dialog and starts a fresh
                                        // UpdateDeviceData; an AsyncTask instance can run only
                                        // once.
                                        SettingActivity.this.progressDialog
                                                .show();
                                        new UpdateDeviceData()
                                                .execute(new Integer[] { 1000 });
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        packageName = getResources().getString(R.string.packageName);
        setTitle(getResources().getString(R.string.icon_title_setting));

        // Mode 0 is MODE_PRIVATE. Every toggle and the debug flag share this "Data" file.
        sharedData = getSharedPreferences("Data", 0);
        globalVariable = (MyApplication) getApplication();
        nfc_layout = (LinearLayout) findViewById(R.id.nfc_layout);
        final ToggleButton btn = (ToggleButton) findViewById(R.id.btn);
        // Defaults when nothing is saved: GCM on, Wifi on, NFC off. Each is copied to
        // globalVariable too, so other code sees the saved value even before the user touches a
        // toggle.
        btn.setChecked(sharedData.getBoolean("isEnableGCM", true));
        globalVariable.isEnableGCM = sharedData
                .getBoolean("isEnableGCM", true);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn.isChecked()) {
                    globalVariable.isEnableGCM = true;
                } else {
                    globalVariable.isEnableGCM = false;
                }
                // commit writes synchronously, so the saved value is on disk before the click
                // handler returns.
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putBoolean("isEnableGCM", globalVariable.isEnableGCM);
                editor.commit();
            }
        });

        ((Button) findViewById(R.id.btn2))
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingActivity.this,
                                AuthorizationActivity.class);
                        startActivity(intent);
                    }
                });

        ((Button) findViewById(R.id.btn3))
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SettingActivity.this)
                                .setTitle("線上藝廊快取")
                                .setMessage("是否清除快取?")
                                .setCancelable(false)
                                .setPositiveButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        })
                                .setNegativeButton("清除",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Deletes everything under getFilesDir, including
                                                // the directory itself, then recreates it empty so
                                                // later writes to it do not fail.
                                                File file = new File(
                                                        getFilesDir()
                                                                .getAbsolutePath());
                                                if (file.exists()) {
                                                    deleteDirectory(file);
                                                    file.mkdirs();
                                                }
                                            }
                                        }).show();
                    }
                });

        TextView descWifi = (TextView) findViewById(R.id.descWifi);
        WifiManager mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiInfo = mainWifi.getConnectionInfo();
        // When getSSID() returns null or the unknown SSID (not connected), the not-connected
        // text is shown instead.
        descWifi.setText("目前狀態:"
                + (wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())
                        ? "未連結" : wifiInfo.getSSID()));
        final ToggleButton btnWifi = (ToggleButton) findViewById(R.id.btnWifi);
        btnWifi.setChecked(sharedData.getBoolean("isEnableWifi", true));
        globalVariable.isEnableWifi = sharedData
                .getBoolean("isEnableWifi", true);
        btnWifi.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnWifi.isChecked()) {
                    globalVariable.isEnableWifi = true;
                    // Turning Wifi on also tries to connect right away; turning it off only
                    // records the choice.
                    openWiFi();
                } else {
                    globalVariable.isEnableWifi = false;
                }
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putBoolean("isEnableWifi", globalVariable.isEnableWifi);
                editor.commit();
            }
        });

        initDebugBtn();

        btnNFC = (ToggleButton) findViewById(R.id.btnNFC);
        btnNFC.setChecked(sharedData.getBoolean("isEnableNFC", false));
        globalVariable.isEnableNFC = sharedData.getBoolean("isEnableNFC",
                false);
        btnNFC.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnNFC.isChecked()) {
                    globalVariable.isEnableNFC = true;
                } else {
                    globalVariable.isEnableNFC = false;
                }
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putBoolean("isEnableNFC", globalVariable.isEnableNFC);
                editor.commit();
            }
        });

        Log.d(TAG, "onCreate End");
    }

    public void openWiFi() {
        // Runs OpenWifi with the stored account only when the password is not the empty string.
        if (!"".equals(globalVariable.UserPassWord)) {
            OpenWifi openWifi = new OpenWifi(globalVariable.UserID,
                    globalVariable.UserPassWord, this);
            openWifi.execute(new Integer[] { 1000 });
        }
    }

    private void initDebugBtn() {
        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is re-read from preferences on each tap, so the dialog title reflects
                // the last saved state.
                globalVariable.isDebugDevice = sharedData.getBoolean(
                        "isDebugDevice", false);
                Log.d(TAG, "count is " + count);
                count++;
                // The dialog first appears on the ninth tap. Because count is not cleared on
                // cancel or failure, every later tap shows it again.
                if (count > 8) {
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(
                                    globalVariable.isDebugDevice ? "離開測試設備清單"
                                            : "加入測試設備清單")
                            .setCancelable(false)
                            .setPositiveButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    })
                            .setNegativeButton("確定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Only the negative button starts the update; the
                                            // positive one just closes the dialog.
                                            progressDialog.setTitle("更新中...");
                                            progressDialog.show();
                                            new UpdateDeviceData()
                                                    .execute(new Integer[] { 1000 });
                                        }
                                    }).show();
                }
            }
        });
    }

    private class UpdateDeviceData extends AsyncTask<Integer, Integer, String> {
        /**
         * Set by doInBackground and read in onPostExecute, which runs after it on the UI thread.
         */
        private String returnCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // An empty or malformed response makes parseReturnCode return "", which onPostExecute
            // treats as failure.
            returnCode = parseReturnCode(addServerData());
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "UpdateDeviceData returnCode is " + returnCode);
            progressDialog.dismiss();
            // The server is asked for the opposite of the current state, so success means flipping
            // the local flag. For example, with isDebugDevice false the request sends isDebug "1",
            // and a reply code of "1" sets the flag to true and saves it.
            if ("1".equals(returnCode)) {
                Log.d(TAG,
                        "BF globalVariable.isDebugDevice is "
                                + globalVariable.isDebugDevice);
                globalVariable.isDebugDevice = !globalVariable.isDebugDevice;
                String message = globalVariable.isDebugDevice ? "加入成功"
                        : "離開成功";
                Log.d(TAG,
                        "AF globalVariable.isDebugDevice is "
                                + globalVariable.isDebugDevice);
                Toast toast = Toast.makeText(SettingActivity.this, message,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                SharedPreferences.Editor editor = sharedData.edit();
                editor.putBoolean("isDebugDevice", globalVariable.isDebugDevice);
                editor.commit();
                count = 0;
            } else {
                // On failure the flag is unchanged, and the message names the direction that was
                // attempted.
                String message = globalVariable.isDebugDevice ? "離開失敗"
                        : "加入失敗";
                Toast toast = Toast.makeText(SettingActivity.this, message,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            super.onPostExecute(result);
        }
    }

    private String addServerData() {
        String response = "";

        // Without a network no request is made. The base class's mainHandler receives 2000, and
        // the empty response leads to the failure toast.
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return response;
        }

        ServerResource server = ServerResource
                .getInstance(getApplicationContext());
        try {
            String url = getResources().getString(R.string.URL_UPDATEMACHINE);
            HashMap<String, String> postDatas = new HashMap<String, String>();
            Log.d(TAG, "globalVariable.regId is " + globalVariable.regId);
            postDatas.put("account", globalVariable.UserID);
            postDatas.put("t", globalVariable.regId);
            postDatas.put("os", "android");
            postDatas.put("osVersion", "" + Build.VERSION.RELEASE);
            postDatas.put("deviceID", "" + SystemInfoTool.getSerial());
            postDatas.put("device", "" + Build.MODEL);
            // Sends "1" to join and "" to leave, the opposite of the current flag.
            postDatas.put("isDebug", globalVariable.isDebugDevice ? "" : "1");
            postDatas.put("method", "post");
            // Any exception here sends 3000 to handler and leaves response as "". The caller then
            // sees both the retry dialog and the failure toast.
            response = server.getWebServiceDataUsingPost(url, postDatas);
        } catch (Exception ex) {
            handler.sendEmptyMessage(3000);
        }
        return response;
    }

    /**
     * Depth-first: files are deleted, subdirectories are recursed into, and then the directory
     * itself is removed. Only the result of that last delete is returned; failures on children are
     * ignored. If listFiles returns null, only the final delete is tried.
     */
    public boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (directory.delete());
    }

    /**
     * Expects {"items":{"result":[{...}, ...]}}. Each non-null array element becomes a map of key
     * to trimmed string value, and null elements are skipped. A JSON error is logged and the rows
     * parsed so far are returned, so the result may be empty or partial.
     */
    public ArrayList<HashMap<String, String>> parseData(String output) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject parseData = new JSONObject(output)
                    .getJSONObject("items");
            JSONArray json = parseData.getJSONArray("result");
            for (int i = 0; i < json.length(); i++) {
                HashMap<String, String> temp = new HashMap<String, String>();
                if (!json.isNull(i)) {
                    JSONObject obj = json.getJSONObject(i);
                    Iterator<?> it = obj.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        temp.put(key, obj.getString(key).trim());
                    }
                    result.add(temp);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "parseData error is " + e.toString());
        }
        return result;
    }

    /**
     * Expects {"items":[{"result":...}]} and returns the first item's "result" as a string. An
     * empty string, a missing key or any other JSON error gives "".
     */
    public String parseReturnCode(String output) {
        String result = "";
        try {
            JSONObject parseData = new JSONObject(output)
                    .getJSONArray("items").getJSONObject(0);
            result = parseData.getString("result");
        } catch (JSONException e) {
            Log.d(TAG, "parseReturnCode error is " + e.toString());
        }
        return result;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume Start");
        super.onResume();
        // Re-read on every resume, so the NFC section's visibility follows the "nfcAuth"
        // preference each time this screen returns to the front.
        nfc_layout.setVisibility(sharedData.getBoolean("nfcAuth", false) ? View.VISIBLE
                : View.GONE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_page;
    }
}
