/*
 * Turns incoming Firebase data messages into notifications. onMessage reloads the stored
 * "isEnableGCM" switch, which is true if it was never saved. Only when the switch is on does it
 * record the function and tab indexes on the application object and post a notification that opens
 * MainPageActivity. saveSharedPreferencesData adds a title and timestamp to a JSON history in the
 * same preferences. It reads sharedData, which only onMessage assigns, so onMessage must run first
 * on this instance.
 */
package tw.edu.pu.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.pu.act.MainPageActivity;
import tw.edu.pu.act.MyApplication;
import tw.edu.pu.act.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class
            .getSimpleName();
    private MyApplication globalVariable ;
    private SharedPreferences sharedData ;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        for (String s : remoteMessage.getData().keySet()) {
            Log.e(TAG,"s is :"+s +" fcm data:"+remoteMessage.getData().get(s));
        }

        // Either key may be missing, which gives null. A null or empty action clears the stored
        // indexes below.
        onMessage(remoteMessage.getData().get("android"),remoteMessage.getData().get("func"));

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }
    protected void onMessage(String message,String action) {
        Log.d(TAG, "Received message");

        globalVariable = (MyApplication) getApplication();
        sharedData = getApplicationContext().getSharedPreferences("Data",0);
        // The switch is read again for every message, so a change to the preference applies from
        // the next message.
        globalVariable.isEnableGCM = sharedData.getBoolean("isEnableGCM",true);

        Log.d(TAG, "globalVariable.isEnableGCM is "+globalVariable.isEnableGCM );
        if(globalVariable.isEnableGCM){
            if (action != null && !"".equals(action)) {

                // The action has the form "function,tab": "3,1" gives function "3" and tab "1". It
                // needs at least one comma, because index 1 of the split is read.
                globalVariable.functionIndex = action.split(",")[0];
                globalVariable.tabIndex = action.split(",")[1];
                if("9".equals(action.split(",")[0])){

                }
            }else{
                globalVariable.functionIndex ="";
                globalVariable.tabIndex ="";
            }
            sendNotification(message,action);
        }

    }

    private void handleNow() {

        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(final String messageBody,final String function) {
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.putExtra("android", messageBody);

        if (function != null && !"".equals(function)) {
            intent.putExtra("functionIndex", function.split(",")[0]);
            intent.putExtra("tabIndex", function.split(",")[1]);
            Log.d(TAG, "tabIndex is : "+function.split(",")[1]);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A random request code keeps each PendingIntent separate, so a new notification does not
        // reuse the extras of an earlier one. Recent Android versions require FLAG_IMMUTABLE.
        PendingIntent pi = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE);

        final String CHANNEL_ID = getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_push_logo)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0. Creating a channel whose ID already exists changes
        // nothing, so doing it for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "靜宜大學", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Every notification uses ID 0, so a new one replaces the one still on screen.
        notificationManager.notify(0, notificationBuilder.build());

    }

    public void saveSharedPreferencesData(String title){
        String TAG = "MyFirebaseMessagingService";
        Log.d(TAG,"saveSharedPreferencesData start ");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String today = df.format(c.getTime());
        Log.d(TAG,"today is "+today);
        String string4Print = sharedData.getString("MsgActivity", "");
        try {

            JSONObject json = new JSONObject();
            // A stored string longer than one character counts as existing history, and the new
            // entry is added to its "items" array. An empty string starts a new {"items": [...]}
            // root. Invalid JSON or a missing "items" key throws; the error is logged and the
            // stored value stays unchanged.
            if (string4Print.length() > 1) {
                json = new JSONObject(string4Print);
                JSONArray listGroupItem = json.getJSONArray("items");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("title", title);
                jsonObj.put("time", today);
                listGroupItem.put(jsonObj);
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString("MsgActivity", json.toString());
                editor.commit();
                Log.d(TAG, "json is :"+json.toString());
            } else {
                JSONArray listGroupItem = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("title", title);
                jsonObj.put("time", today);
                listGroupItem.put(jsonObj);
                JSONObject root = new JSONObject();
                root.put("items", listGroupItem);
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString("MsgActivity", root.toString());
                Log.d(TAG, "root is :"+root.toString());
                editor.commit();
            }

        } catch (Exception e) {
            Log.d(TAG,"saveSharedPreferencesData Error:"+e.toString());
        }
    }
}
