/*
 * Drives the app's account screens under Robolectric against the school server that the base class
 * keeps in server. Each test clicks through the main page, settings or MyPU screen, then compares
 * what the server recorded (sessions, Wi-Fi users, its request log, registered devices) with the
 * app's "Data" preferences and application fields. Replies arrive in the background, so checks
 * that follow a request wait with waitFor on a toast, a dialog or a server counter. Small helpers
 * fill the login form, count logged requests and read list rows by their title.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import school.server.AccountServices;
import school.server.StartServices;

public class AccountTest extends AppTestBase {

    /**
     * The server part whose wifiUsers set gains an id for each accepted campus Wi-Fi login.
     */
    private AccountServices account() {
        return server.part(AccountServices.class);
    }

    /**
     * Mode 0 is private mode. The app keeps token, userId, nfcAuth and the setting toggles here,
     * so the assertions read what the app committed.
     */
    private SharedPreferences data() {
        return app().getSharedPreferences("Data", 0);
    }

    /**
     * Passes as soon as the newest toast has this text. If the same text is already the latest
     * toast, it passes at once, which is why the last join below resets ShadowToast first.
     */
    private static void waitToast(AppTestBase test, String text) {
        test.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The id and password go in exactly as given. Any trimming or case folding is left to the app,
     * as the mixed-case id below shows.
     */
    private void login(AuthorizationActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.edit1)).setText(id);
        ((EditText) login.findViewById(R.id.edit2)).setText(password);
        login.findViewById(R.id.btn).performClick();
    }

    @Test
    public void loginChecksThePasswordStoresTheLoginAndOpensTheTarget() {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn4).performClick();
        AuthorizationActivity login = follow(main, AuthorizationActivity.class);

        // The empty password is refused before any request is sent, so the toast is checked
        // without waiting.
        login(login, "s1110001", "");
        assertEquals("帳號或密碼不能空白", ShadowToast.getTextOfLatestToast());
        login(login, "s1110001", "student");
        waitToast(this, "登入失敗");
        // A refused password leaves the server with no session and the form still editable.
        assertTrue(server.sessions.isEmpty());
        assertTrue(login.findViewById(R.id.edit1).isEnabled());

        // "S1110001 " with a trailing space becomes the session and userId "s1110001", so the app
        // lowercases and trims the id before storing it.
        login(login, "S1110001 ", "student123");
        waitToast(this, "已登入");
        String token = data().getString("token", "");
        assertEquals("s1110001", server.sessions.get(token));
        assertEquals("s1110001", data().getString("userId", ""));
        // This student account is stored with nfcAuth false; the teacher login in the next test
        // stores true.
        assertFalse(data().getBoolean("nfcAuth", true));
        assertEquals("student", app().role);
        assertEquals("登出", ((TextView) login.findViewById(R.id.btn)).getText().toString());

        // MyPU opens only after the success toast, so the test waits for the started activity. The
        // login screen then finishes itself.
        waitFor("the MyPU screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MyPUActivity mypu = follow(login, MyPUActivity.class);
        assertEquals("我的校園", mypu.getIntent().getStringExtra("title"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithTheServerDownOffersToRetry() throws Exception {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn14).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.btn2).performClick();
        AuthorizationActivity login = follow(setting, AuthorizationActivity.class);
        // Stopping the server first makes the login request fail, which brings up the retry dialog
        // instead of a failure toast.
        server.stop();
        login(login, "t0001", "teacher123");
        waitFor("the retry dialog", () -> shownDialog("目前連線錯誤"));

        // server is reassigned, so the assertions after the retry read the restarted server's
        // sessions.
        server = school.server.SchoolServer.start(serverKeyYear());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button sends the same login again.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(this, "已登入");
        assertEquals("t0001", server.sessions.get(data().getString("token", "")));
        assertTrue(data().getBoolean("nfcAuth", false));
        // No class to open: the login screen stays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // getNextStartedActivity, unlike peek, takes the entry, and null means nothing was started
        // during the two idle seconds.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheSessionAndDropsTheToken() throws Exception {
        MainPageActivity main = launchSignedIn("s1110001");
        // The token is read before logout so the server can be checked for its removal afterwards.
        String token = data().getString("token", "");
        main.findViewById(R.id.btn14).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.btn2).performClick();
        AuthorizationActivity logout = follow(setting, AuthorizationActivity.class);
        TextView button = (TextView) logout.findViewById(R.id.btn);
        assertEquals("登出", button.getText().toString());
        // When signed in, the id field is locked and the same button logs out.
        assertFalse(logout.findViewById(R.id.edit1).isEnabled());

        button.performClick();
        waitToast(this, "已登出");
        assertFalse(server.sessions.containsKey(token));
        assertFalse(data().contains("token"));
        assertFalse(app().isLoginV2);
        assertEquals("登入", button.getText().toString());

        // A session that the server no longer has cannot be logged out.
        signIn("s1110001");
        // The app is marked logged in with a token the server never issued, so the logout request
        // is refused and isLoginV2 stays true.
        app().isLoginV2 = true;
        app().token = "ended";
        // A new screen built straight from the class reads the state set above.
        AuthorizationActivity again = org.robolectric.Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        again.findViewById(R.id.btn).performClick();
        waitToast(this, "登出失敗");
        assertTrue(app().isLoginV2);
    }

    @Test
    public void campusWifiLogsInAtTheStartAndFromTheSettingsToggle() throws Exception {
        MainPageActivity main = launchSignedIn("s1110001");
        // Starting signed in logs the account in to campus Wi-Fi without any tap.
        waitFor("the Wi-Fi login", () -> account().wifiUsers.contains("s1110001"));

        // Clearing the set means any id that shows up later comes from a new login.
        account().wifiUsers.clear();
        main.findViewById(R.id.btn14).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        ToggleButton wifi = (ToggleButton) setting.findViewById(R.id.btnWifi);
        assertTrue(wifi.isChecked());
        wifi.performClick();
        // The toggle commits isEnableWifi at once, so no wait is needed.
        assertFalse(data().getBoolean("isEnableWifi", true));
        // Switched off, a start does not log in; the version check runs after it on AsyncTask's serial executor.
        int versions = count("GET /version");
        org.robolectric.Robolectric.buildActivity(MainPageActivity.class).setup();
        waitFor("the version check", () -> count("GET /version") > versions);
        assertTrue(account().wifiUsers.isEmpty());
        wifi.performClick();
        assertTrue(data().getBoolean("isEnableWifi", false));
        waitFor("the Wi-Fi login from the toggle", () -> account().wifiUsers.contains("s1110001"));

        // A wrong stored password is refused.
        account().wifiUsers.clear();
        // Stores a wrong password. The rise in POST /wifi_login shows the attempt was made before
        // wifiUsers is checked for staying empty.
        data().edit().putString("userPassWord", "student").commit();
        int before = count("POST /wifi_login");
        org.robolectric.Robolectric.buildActivity(MainPageActivity.class).setup();
        waitFor("the refused Wi-Fi login", () -> count("POST /wifi_login") > before);
        assertTrue(account().wifiUsers.isEmpty());
    }

    private int count(String request) {
        // Walks the server's request log while holding the server's monitor. It counts exact
        // matches, so count("GET /version") is 2 after two version checks.
        synchronized (server) {
            int n = 0;
            for (String r : server.requests) {
                n += r.equals(request) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void settingsTogglesClearTheCacheAndShowTheNfcToggle() throws Exception {
        MainPageActivity main = launchSignedIn("t0001");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is shown on the settings screen with the quotes added, as 目前狀態:"campus" below
        // checks.
        shadowOf(info).setSSID("campus");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        main.findViewById(R.id.btn14).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        assertEquals("設定", ((TextView) setting.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("目前狀態:\"campus\"", ((TextView) setting.findViewById(R.id.descWifi)).getText().toString());

        // Notices off: a push posts nothing.
        setting.findViewById(R.id.btn).performClick();
        assertFalse(data().getBoolean("isEnableGCM", true));
        // A push with the text and func "1,1" is handed straight to the messaging service; with
        // notices off, the notification manager stays empty.
        Map<String, String> push = new HashMap<String, String>();
        push.put("android", "新的公告");
        push.put("func", "1,1");
        org.robolectric.Robolectric.buildService(tw.edu.pu.fcm.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("sender", push, null));
        android.app.NotificationManager manager = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Clearing the cache removes the files.
        File picture = new File(setting.getFilesDir(), "gallery/a.png");
        picture.getParentFile().mkdirs();
        // Creating the file empty is enough, since only its existence is checked after clearing.
        new FileOutputStream(picture).close();
        setting.findViewById(R.id.btn3).performClick();
        assertTrue(shownDialog("線上藝廊快取"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-looper work so the clearing has happened before the file is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(picture.exists());
        // Clearing removes the contents; the files directory itself stays.
        assertTrue(setting.getFilesDir().isDirectory());

        // The NFC toggle shows for an account with nfcAuth, and not for one without.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.nfc_layout).getVisibility());
        setting.findViewById(R.id.btnNFC).performClick();
        assertTrue(data().getBoolean("isEnableNFC", false));
        data().edit().putBoolean("nfcAuth", false).commit();
        // After nfcAuth is set false, a newly built settings screen hides nfc_layout.
        SettingActivity other = org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.nfc_layout).getVisibility());

        setting.findViewById(R.id.btn2).performClick();
        follow(setting, AuthorizationActivity.class);
    }

    @Test
    public void nineTapsJoinAndLeaveTheTestDeviceList() throws Exception {
        MainPageActivity main = launchSignedIn("t0001");
        // The device is registered on the server under this push token, so the same key finds its
        // entry after each join or leave.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        waitFor("the registration", () -> server.part(StartServices.class).devices.containsKey(token));
        main.findViewById(R.id.btn14).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        // The first pass joins the test device list and the second leaves it; the action word
        // starts both the dialog title and the toast.
        for (String action : new String[] {"加入", "離開"}) {
            // Eight taps bring up no dialog and the ninth does. The second pass again needs nine
            // taps, so the count starts over after a dialog.
            for (int i = 0; i < 8; i++) {
                setting.findViewById(R.id.btnAdd).performClick();
            }
            assertFalse(shownDialog(action + "測試設備清單"));
            setting.findViewById(R.id.btnAdd).performClick();
            assertTrue(shownDialog(action + "測試設備清單"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitToast(this, action + "成功");
            JSONObject device = server.part(StartServices.class).devices.get(token);
            // isDebug and isDebugDevice are true after the join and false after the leave, and the
            // device entry carries the signed-in account t0001.
            assertEquals("加入".equals(action), device.getBoolean("isDebug"));
            assertEquals("t0001", device.getString("account"));
            assertEquals("加入".equals(action), data().getBoolean("isDebugDevice", false));
        }

        // A join that cannot be sent says the join failed.
        offline(() -> {
            for (int i = 0; i < 9; i++) {
                setting.findViewById(R.id.btnAdd).performClick();
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitToast(this, "加入失敗");
        });
        // The failed join leaves isDebugDevice false, the value the leave pass set.
        assertFalse(data().getBoolean("isDebugDevice", true));

        // So does one the server refuses, as it does a device without a push token.
        app().regId = "";
        // The latest toast is already 加入失敗, so without the reset waitToast would pass before the
        // refused request is answered.
        ShadowToast.reset();
        setting.findViewById(R.id.btnAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitToast(this, "加入失敗");
    }

    /** The signed-in account's MyPU screen from the main page, its menu read. */
    private static List<String> rows(ListView lv) {
        // Items that are maps give their "title" entry, and others give String.valueOf, so the
        // MyPU menu and the NFC dialog list are read the same way.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            titles.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("title") : String.valueOf(item));
        }
        return titles;
    }

    private static void click(ListView lv, String title) {
        // Taps the row whose title matches. A title not in the list gives index -1.
        shadowOf(lv).performItemClick(rows(lv).indexOf(title));
    }

    @Test
    public void myPuMenuOpensLinksWithTheAccountAndTheNfcDialog() throws Exception {
        MyPUActivity mypu = openMyPu("t0001", true);
        ListView lv = (ListView) mypu.findViewById(R.id.listView);
        // A teacher with nfcAuth sees NFC功能專區 as the last menu row.
        assertEquals(java.util.Arrays.asList("點名系統", "活動簽到", "成績查詢", "課表查詢", "請假系統", "校園影音", "NFC功能專區"), rows(lv));

        click(lv, "請假系統");
        Intent link = shadowOf(mypu).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        String url = link.getStringExtra("url");
        // The link carries the account id and a password digest of 32 lowercase hex digits, the
        // length of an MD5 digest written in hex.
        assertTrue(url, url.matches("https://localhost:8443/web/leave\\?id=t0001&password=[0-9a-f]{32}"));
        assertEquals("請假系統", link.getStringExtra("title"));
        assertEquals("MyPU", link.getStringExtra("sourceClass"));
        assertEquals("true", link.getStringExtra("fillWidth"));
        // Fetching the link shows the page accepts the digest and names the teacher.
        assertTrue(fetch(url).contains("李老師（t0001）"));
        // The page refuses another password.
        try {
            // The student's password digest is swapped into the link, and the page must answer
            // 403, which fetch raises as an IOException.
            fetch(url.replaceAll("password=.*", "password=" + tw.edu.pu.tool.EncodeTool.encryptMD5("student123")));
            // An AssertionError is not an IOException, so it escapes the catch and fails the test
            // if the page accepts the wrong password.
            throw new AssertionError("the page took a wrong password");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("403"));
        }

        click(lv, "NFC功能專區");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shownDialog("NFC功能專區"));
        ListView nfc = (ListView) dialog.findViewById(R.id.lv);
        assertEquals(java.util.Arrays.asList("門禁刷卡"), rows(nfc));
        // The dialog offers one row, and tapping it starts NFCWebActivity with the door page in
        // "info" and closes the dialog.
        click(nfc, "門禁刷卡");
        Intent door = shadowOf(mypu).getNextStartedActivity();
        assertEquals(NFCWebActivity.class.getName(), door.getComponent().getClassName());
        assertEquals("https://localhost:8443/web/nfc_door", door.getStringExtra("info"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nfcRowsOnlyForAnAccountWithNfcAuthThatTurnedNfcOn() throws Exception {
        // A student without nfcAuth gets no NFC row, even with NFC switched on.
        MyPUActivity mypu = openMyPu("s1110001", true);
        assertFalse(rows((ListView) mypu.findViewById(R.id.listView)).contains("NFC功能專區"));
        data().edit().putBoolean("isEnableNFC", false).commit();
        signIn("t0001");
        // The token is copied into the app because the screen is built directly, not reached
        // through a login.
        app().token = data().getString("token", "");
        MyPUActivity off = org.robolectric.Robolectric.buildActivity(MyPUActivity.class).setup().get();
        ListView lv = (ListView) off.findViewById(R.id.listView);
        // The menu adapter is set later, so the test waits for it before reading rows.
        waitFor("the menu", () -> lv.getAdapter() != null);
        assertFalse(rows(lv).contains("NFC功能專區"));
    }
}
