package tw.edu.pu.gcm;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    /**
     * 來自 Google APIs Console 的 project number.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String TAG = "GCMDemo";

    /**
     * intent 廣播動作Action string
     */
    public static String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent 傳遞訊息的 key.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * 通知APP使用者, 有訊息接收到.
     * 
     * @param context 
     *     application's context.
     * @param message 
     *     message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text under
        // EXTRA_MESSAGE; the broadcast carries nothing else.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
}
