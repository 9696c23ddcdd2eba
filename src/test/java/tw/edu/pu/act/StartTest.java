/*
 * Robolectric tests of the app's start: the splash screen and its choice of certificate pair, the
 * main page's buttons and permission requests, the version check, device registration with the
 * push token, push notices and their taps, token login and error logging. Each test drives the
 * fake school server through its StartServices part, whose recorded devices, version and logs the
 * tests read or change, and waits with waitFor because the app's requests run asynchronously.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import school.server.StartServices;
import tw.edu.pu.fcm.MyFirebaseInstanceIDService;
import tw.edu.pu.fcm.MyFirebaseMessagingService;

public class StartTest extends AppTestBase {

    /**
     * Each call reads the part from the current server, so it still works after a test replaces
     * server.
     */
    private StartServices start() {
        return server.part(StartServices.class);
    }

    @Test
    public void launchShowsTheVersionThenTheMainPageWithItsButtons() {
        // The splash shows the app's version as a fixed string, so this changes with every
        // release.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("2.3.6", ((TextView) splash.findViewById(R.id.appVersion_info)).getText().toString());
        MainPageActivity main = launch();
        assertTrue(server.requests.contains("GET /news_type"));
        // The "Data" preferences hold the certificate choice as raw resource ids, so the stored
        // value is the id itself, here the 2026 pair.
        assertEquals(R.raw.pu_cer_2026, main.getSharedPreferences("Data", 0).getInt("cer", 0));
        assertEquals(R.raw.pu_bks_2026, main.getSharedPreferences("Data", 0).getInt("cerBKS", 0));
        for (int i = 1; i <= 15; i++) {
            int id = main.getResources().getIdentifier("btn" + i, "id", main.getPackageName());
            assertTrue("btn" + i, main.findViewById(id).isShown());
        }
        assertEquals("最新消息", ((TextView) main.findViewById(R.id.title1)).getText().toString());
    }

    @Test
    public void anUntrustedCertificateMakesTheSplashStoreThe2025Pair() throws Exception {
        server.stop();
        // A server started with "2025" presents a certificate the 2026 pair does not accept, so
        // the splash must fall back.
        server = school.server.SchoolServer.start("2025");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the main page", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(R.raw.pu_cer_2025, splash.getSharedPreferences("Data", 0).getInt("cer", 0));
        assertEquals(R.raw.pu_bks_2025, splash.getSharedPreferences("Data", 0).getInt("cerBKS", 0));
        // The fallback happens before the main page's requests, so no news types are fetched on
        // this server.
        assertFalse(server.requests.contains("GET /news_type"));
    }

    @Test
    public void permissionsGrantedDeniedForGoodAndDenied() {
        launch();
        waitFor("the device registration", () -> !start().devices.isEmpty());

        // Not granted: the page asks; a permanent denial brings the 權限提示 dialog.
        String[] asked = mainPermissions();
        shadowOf(app()).denyPermissions(asked);
        // A fresh page is built after the denial so its start-up permission request sees them
        // ungranted and asks for all five at once.
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        int[] denied = new int[asked.length];
        // -1 is PackageManager.PERMISSION_DENIED, and 100 is the request code the page is expected
        // to use.
        Arrays.fill(denied, -1);
        main.onRequestPermissionsResult(100, asked, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("權限提示", shadowOf(dialog).getTitle().toString());

        // A denial that may be asked again closes the page.
        MainPageActivity again = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        for (String permission : asked) {
            // A rationale being available marks the denial as not permanent, which makes the page
            // finish instead of showing the dialog.
            shadowOf(again.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        again.onRequestPermissionsResult(100, asked, denied);
        assertTrue(again.isFinishing());
    }

    private String[] mainPermissions() {
        return new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.READ_CALENDAR};
    }

    @Test
    public void aNewerVersionBringsTheDialogAndTheSameVersionNone() {
        MainPageActivity main = launch();
        waitFor("the version check", () -> server.requests.contains("GET /version"));
        waitFor("the registration", () -> !start().devices.isEmpty());
        assertFalse(shownDialog("最新版本"));

        // Raising the server's version above the installed one makes a newly built page show the
        // dialog.
        start().version = "2.4.0";
        Robolectric.buildActivity(MainPageActivity.class).setup();
        waitFor("the 最新版本 dialog", () -> shownDialog("最新版本"));
        assertNotNull(main);
    }

    @Test
    public void theDeviceRegistersAtStartAndOnATokenRefresh() throws Exception {
        launch();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("the registration", () -> start().devices.containsKey(token));
        JSONObject device = start().devices.get(token);
        assertEquals("android", device.getString("os"));

        // Clearing the recorded devices proves the refresh registers again, as the same token can
        // only reappear through a new request.
        start().devices.clear();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        waitFor("the registration of the refreshed token", () -> start().devices.containsKey(token));
    }

    @Test
    public void aPushNoticeIsPostedAndItsTapOpensTheNews() {
        MainPageActivity main = launch();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<String, String>();
        data.put("android", "新的公告");
        // The second number of func becomes the news tab index, so "1,2" opens tab "2".
        data.put("func", "1,2");
        service.onMessageReceived(new RemoteMessage("sender", data, null));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("新的公告", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainPageActivity.class.getName(), tap.getComponent().getClassName());
        main.onNewIntent(tap);
        NewsActivity news = follow(main, NewsActivity.class);
        assertEquals("2", news.getIntent().getStringExtra("tabIndex"));

        // "9,…" opens the messages, through the login when no user is stored.
        data.put("func", "9,1");
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        main.onNewIntent(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent());
        AuthorizationActivity login = follow(main, AuthorizationActivity.class);
        assertEquals(MsgActivity.class, login.getIntent().getSerializableExtra("class"));

        // With notices off, nothing is posted.
        manager.cancelAll();
        main.getSharedPreferences("Data", 0).edit().putBoolean("isEnableGCM", false).commit();
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void aValidTokenLogsInWithTheRoleAndAnInvalidOneIsDropped() throws Exception {
        MainPageActivity main = launchSignedIn("t0001");
        assertTrue(app().nfcAuth);

        app().getSharedPreferences("Data", 0).edit().putString("token", "expired").commit();
        Robolectric.buildActivity(MainPageActivity.class).setup();
        // The app removes the token after the server rejects it, so this waits for the key to
        // vanish, then checks that the in-memory login state is reset.
        waitFor("the token to be dropped", () -> !app().getSharedPreferences("Data", 0).contains("token"));
        assertFalse(app().isLoginV2);
        assertEquals("", app().token);
        assertNotNull(main);
    }

    @Test
    public void anExceptionInOnCreateIsPostedToTheLog() {
        launch();
        // userId is stored as an int; the test expects the ClassCastException this causes in
        // onCreate to reach the server as an Exception log.
        app().getSharedPreferences("Data", 0).edit().putInt("userId", 7).commit();
        Robolectric.buildActivity(MainPageActivity.class).create();
        waitFor("the error log", () -> !server.part(StartServices.class).logs.isEmpty());
        Map<String, String> log = start().logs.get(0);
        assertEquals("Exception", log.get("action"));
        assertTrue(log.get("remark").contains("ClassCastException"));
    }
}
