package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import school.server.SchoolServer;
import tw.edu.pu.resource.ServerResource;

/**
 * Runs the app under Robolectric against the stand-in school server, started anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(serverKeyYear());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String serverKeyYear() {
        return "2026";
    }

    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, and the clock with it, until the condition holds (10 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step with no network, then gives the network back. */
    protected void offline(Runnable step) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        step.run();
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /** Grants what the main page asks for, as a user would. */
    protected void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_CALENDAR);
    }

    /** Starts the app from SplashActivity, as the launcher does, and gives the main page it opens. */
    protected MainPageActivity launch() {
        grantAll();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the main page", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, MainPageActivity.class);
    }

    /** Stores a login of the account as AuthorizationActivity does once the server accepts it. */
    protected void signIn(String accountId) throws Exception {
        JSONObject account = server.accounts.get(accountId);
        app().getSharedPreferences("Data", 0).edit().putString("userId", accountId)
                .putString("userPassWord", account.getString("password")).putString("token", server.login(accountId))
                .putBoolean("nfcAuth", account.getBoolean("nfcAuth")).putBoolean("hasLogin", true).commit();
    }

    /** Launches the app with the account's login stored, and waits for the main page's session check. */
    protected MainPageActivity launchSignedIn(String accountId) throws Exception {
        signIn(accountId);
        MainPageActivity main = launch();
        String role = server.accounts.get(accountId).getString("role");
        waitFor("the session check", () -> app().isLoginV2 && role.equals(app().role));
        return main;
    }

    /** The signed-in account's MyPU menu (main page button 4, NFC on or off), its rows read. */
    protected MyPUActivity openMyPu(String accountId, boolean nfc) throws Exception {
        MainPageActivity main = launchSignedIn(accountId);
        app().getSharedPreferences("Data", 0).edit().putBoolean("isEnableNFC", nfc).commit();
        main.findViewById(R.id.btn4).performClick();
        MyPUActivity mypu = follow(main, MyPUActivity.class);
        ListView lv = (ListView) mypu.findViewById(R.id.listView);
        waitFor("the MyPU menu", () -> lv.getAdapter() != null);
        return mypu;
    }

    /** Taps the first row of the list whose value under key is value. */
    protected static void tap(ListView lv, String key, String value) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (value.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get(key))) {
                shadowOf(lv).performItemClick(i);
                return;
            }
        }
        fail("no row with " + key + " " + value);
    }

    /** The page at the URL, read from the server as the app reads it. */
    protected String fetch(String url) throws Exception {
        return ServerResource.getInstance(app()).getWebServiceDataUsingGet(url, new HashMap<String, String>());
    }

    /** Whether an AlertDialog with this title is showing. */
    protected static boolean shownDialog(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** The activity that `from` started last, created and shown; it must be of the given class. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
