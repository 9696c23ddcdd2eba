/*
 * Exercises the library screens under Robolectric against the in-process test server: the menu
 * reached from the main page's sixth button, the catalogue search, the loan, history, reservation
 * and overdue lists, and a book's copy detail. The static helpers menu and tap drive the menu by
 * its row labels, and open chains them with follow and waitFor so that each list test starts from
 * a screen whose progress dialog has closed. Several tests edit the server's per-account JSON
 * through library() between screen builds, so what a screen shows depends on the data present when
 * it was created or reloaded. Expected dates are computed from today's date by day.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import school.server.LibraryServices;
import school.server.SchoolServer;

public class LibraryTest extends AppTestBase {

    /**
     * The library part of the running server; its accounts map, keyed by account id, is edited in
     * place by tests to change what later requests return.
     */
    private LibraryServices library() {
        return server.part(LibraryServices.class);
    }

    /** The library menu, from the main page's button 6. */
    static LibActivity menu(MainPageActivity main) {
        main.findViewById(R.id.btn6).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees a
        // newer start and a second call would not return this one again.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LibActivity.class.getName(), intent.getComponent().getClassName());
        // The real LibActivity is built from the very intent the main page started, so any extras
        // it carries reach the screen as they would on a device.
        return Robolectric.buildActivity(LibActivity.class, intent).setup().get();
    }

    /** Taps the menu row with this label. */
    static void tap(LibActivity lib, String label) {
        ListView rows = (ListView) lib.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Menu items are maps, and only their "name" entry is compared; the first row whose
            // label matches exactly is clicked.
            if (label.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("name"))) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        // Failing here, rather than returning quietly, makes a renamed or missing row fail the
        // test at the tap instead of at some later assertion.
        throw new AssertionError("no row " + label);
    }

    /** The screen that the menu row opens, once its list has loaded. */
    private <T extends BasicActivity> T open(String label, Class<T> type) throws Exception {
        LibActivity lib = menu(launchSignedIn("s1110001"));
        tap(lib, label);
        T screen = follow(lib, type);
        // A closed progress dialog is the sign that the list reply has been handled;
        // progressDialog is reachable through the BasicActivity bound on T.
        waitFor("the server's reply", () -> !screen.progressDialog.isShowing());
        return screen;
    }

    private static String text(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter inflate a fresh row, so the text read is
        // what it binds for that position, whether or not the row is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String day(int fromToday) {
        // ISO year-month-day text; day(-10), for example, is the date ten days before today.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private static boolean shownMessage(String message) {
        // Every dialog Robolectric recorded is checked, but only AlertDialogs that are still
        // showing count, and the message must match exactly.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMenuOpensEachScreenBehindTheLoginAndTheLibraryAppOrItsStorePage() throws Exception {
        LibActivity lib = menu(launchSignedIn("s1110001"));
        // Six rows in all: the five screens checked below plus the library-app row tapped at the
        // end.
        assertEquals(6, ((ListView) lib.findViewById(R.id.listView)).getAdapter().getCount());
        String[] labels = {"館藏查詢", "查詢個人借閱清單", "查詢個人借閱歷史記錄", "查詢個人預約清單", "查詢個人逾期清單"};
        Class<?>[] screens = {LibKeyWordActivity.class, LibBorrowedActivity.class, LibHistoryActivity.class,
                LibReservedActivity.class, LibOverDueActivity.class};
        String[] titles = {"館藏查詢", "借閱清單", "借閱歷史記錄", "預約清單", "逾期清單"};
        for (int i = 0; i < labels.length; i++) {
            tap(lib, labels[i]);
            Intent intent = shadowOf(lib).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(titles[i], intent.getStringExtra("title"));
        }

        // Signed out, the personal rows go to the login, which is told where to go next.
        app().isLoginV2 = false;
        // The loop starts at 1 because the catalogue search is not personal and still opens
        // directly when signed out.
        for (int i = 1; i < labels.length; i++) {
            tap(lib, labels[i]);
            Intent intent = shadowOf(lib).getNextStartedActivity();
            assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());
            // The login receives the target screen's class and its title, so that after signing in
            // it can open the screen the user asked for.
            assertEquals(screens[i], intent.getSerializableExtra("class"));
            assertEquals(titles[i], intent.getStringExtra("title"));
        }

        // The library app: its store page while it is not installed, the app once it is.
        tap(lib, "靜宜大學行動圖書館APP");
        // No launcher is registered for the library app's package yet, so the row falls back to a
        // VIEW intent for its market page.
        Intent store = shadowOf(lib).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=hyweb.mobilegip.pu", store.getDataString());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "hyweb.mobilegip.pu";
        launcher.activityInfo.name = "hyweb.mobilegip.pu.Start";
        // Registering a launcher activity for the package makes the same row resolve to the app
        // itself; doing this before the first tap would skip the store-page check.
        shadowOf(lib.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("hyweb.mobilegip.pu"), launcher);
        tap(lib, "靜宜大學行動圖書館APP");
        Intent app = shadowOf(lib).getNextStartedActivity();
        assertEquals("hyweb.mobilegip.pu.Start", app.getComponent().getClassName());
    }

    @Test
    public void theSearchLoadsTheCataloguePageOfTheKeywordInItsField() throws Exception {
        // launch(), not launchSignedIn: the catalogue search needs no login.
        LibActivity lib = menu(launch());
        tap(lib, "館藏查詢");
        LibKeyWordActivity search = follow(lib, LibKeyWordActivity.class);
        WebView web = (WebView) search.findViewById(R.id.webView);
        Button go = (Button) search.findViewById(R.id.btn);
        go.performClick();
        assertEquals("關鍵字不能空白", ShadowToast.getTextOfLatestToast());
        // An empty keyword only raises the toast; no page is loaded into the WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());

        ((EditText) search.findViewById(R.id.edit1)).setText("資料");
        go.performClick();
        String url = shadowOf(web).getLastLoadedUrl();
        // The keyword appears UTF-8 percent-encoded in search_input, and search_field is TI while
        // the spinner is at its default position.
        assertTrue(url, url.startsWith("https://localhost:8443/webpacmobile/booksearch.do?search_field=TI&search_input=%E8%B3%87%E6%96%99&"));
        String page = fetch(url);
        assertTrue(page.contains("資料結構入門"));
        assertFalse(page.contains("網路安全概論"));

        ((Spinner) search.findViewById(R.id.type)).setSelection(1);
        ((EditText) search.findViewById(R.id.edit1)).setText("林志明");
        go.performClick();
        page = fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.contains("資料結構入門") && page.contains("網路安全概論"));
        assertFalse(page.contains("行動程式設計實務"));
    }

    @Test
    public void theLoansShowTheirDueDatesOrNoData() throws Exception {
        LibBorrowedActivity loans = open("查詢個人借閱清單", LibBorrowedActivity.class);
        ListView list = (ListView) loans.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("行動程式設計實務", text(list, 0, R.id.title1));
        assertEquals("到期日:" + day(-10), text(list, 0, R.id.title2));
        assertEquals("海邊的小鎮", text(list, 1, R.id.title1));

        // The live JSON of the account is replaced; a new screen built from the same intent makes
        // a fresh request that sees it.
        library().accounts.get("s1110001").put("loans", new JSONArray());
        LibBorrowedActivity none = Robolectric.buildActivity(LibBorrowedActivity.class, loans.getIntent()).setup().get();
        waitFor("查無資料", () -> shownMessage("查無資料"));
        // With no loans the screen shows the message dialog and never sets an adapter.
        assertNull(((ListView) none.findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void theHistoryPagesTenAtATimeAndTurnsItsButtonsOffAtTheEnds() throws Exception {
        LibHistoryActivity history = open("查詢個人借閱歷史記錄", LibHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.listView);
        Button back = (Button) history.findViewById(R.id.btFunction);
        Button next = (Button) history.findViewById(R.id.btFunctionR2);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("資料結構入門", text(list, 0, R.id.title1));
        assertEquals("歸還日期:2025-06-20", text(list, 0, R.id.title3));
        // On the first page back is disabled, and next is enabled because more entries remain.
        assertFalse(back.isEnabled());
        assertTrue(next.isEnabled());

        String[] firsts = {"行動程式設計實務", "網路安全概論"};
        // Three pages of 10, 10 and 3 rows; the short third page is the last, so next turns off
        // there.
        int[] counts = {10, 3};
        for (int page = 2; page <= 3; page++) {
            next.performClick();
            waitFor("page " + page, () -> !history.progressDialog.isShowing());
            // The server's request log shows the page number in the path, proving that each click
            // requested the next page rather than reusing loaded data.
            assertTrue(server.requests.contains("POST /lib_history_data/" + page));
            assertEquals(counts[page - 2], list.getAdapter().getCount());
            assertEquals(firsts[page - 2], text(list, 0, R.id.title1));
            assertTrue(back.isEnabled());
        }
        assertFalse(next.isEnabled());

        back.performClick();
        waitFor("page 2 again", () -> !history.progressDialog.isShowing());
        assertEquals("行動程式設計實務", text(list, 0, R.id.title1));
        assertTrue(next.isEnabled());
    }

    @Test
    public void aHistoryLoadedOnRetryPagesOn() throws Exception {
        LibActivity lib = menu(launchSignedIn("s1110001"));
        // Stopping the server before the tap makes the first history request fail.
        server.stop();
        tap(lib, "查詢個人借閱歷史記錄");
        LibHistoryActivity history = follow(lib, LibHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.listView);
        // The error dialog offers a retry; the adapter is checked as well so that the list exists
        // before the retried load fills it.
        waitFor("目前連線錯誤", () -> shownDialog("目前連線錯誤") && list.getAdapter() != null);

        // A fresh server is started and bound to the field, so later helpers and tests talk to it.
        server = SchoolServer.start(serverKeyYear());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        // After a retried first load, paging still works: next is enabled just as after a normal
        // load.
        assertTrue(history.findViewById(R.id.btFunctionR2).isEnabled());
    }

    @Test
    public void aListLeftBeforeTheReplyShowsNothingMore() throws Exception {
        // Empty loans and history make both screens' replies empty, which would normally raise the
        // no-data message.
        library().accounts.get("s1110001").put("loans", new JSONArray()).put("history", new JSONArray());
        LibActivity lib = menu(launchSignedIn("s1110001"));
        leave(lib, "查詢個人逾期清單", LibOverDueActivity.class);
        leave(lib, "查詢個人借閱歷史記錄", LibHistoryActivity.class);
        // Neither finished screen showed the no-data dialog once its reply came in.
        assertFalse(shownMessage("查無資料"));
    }

    /** Opens the screen and leaves it before the reply, which waits while the test holds the server. */
    private <T extends BasicActivity> void leave(LibActivity lib, String label, Class<T> type) {
        T screen;
        // The screen is finished while the server's monitor is held, so it is already finishing
        // when its reply can be handled.
        synchronized (server) {
            tap(lib, label);
            screen = follow(lib, type);
            screen.finish();
        }
        // Waiting outside the lock lets the held-back reply complete and be handled by the
        // finished screen.
        waitFor("the reply", () -> !screen.progressDialog.isShowing());
    }

    @Test
    public void aCancelledReservationIsGoneFromTheReloadedList() throws Exception {
        LibReservedActivity reserved = open("查詢個人預約清單", LibReservedActivity.class);
        ListView list = (ListView) reserved.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("臺灣山林散步", text(list, 0, R.id.title1));
        assertEquals("館藏地:總館二樓書庫", text(list, 0, R.id.title3));
        assertEquals("預約日期:" + day(-2), text(list, 0, R.id.title4));

        cancel(list, 0);
        // The screen reloads after a cancel, so the count drops to 1 and the progress dialog
        // closes once the new list has arrived.
        waitFor("the list without it", () -> list.getAdapter().getCount() == 1 && !reserved.progressDialog.isShowing());
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        assertEquals("網路安全概論", text(list, 0, R.id.title1));
        // getJSONArray returns the stored array itself, so left is the server's live reservation
        // list and the edits below change what the server holds.
        JSONArray left = library().accounts.get("s1110001").getJSONArray("reservations");
        assertEquals(1, left.length());
        assertEquals("R1002", left.getJSONObject(0).getString("transactionId"));

        // With no network nothing is cancelled.
        offline(() -> {
            cancel(list, 0);
            // Without a network the failure toast carries an empty reason after the newline, and
            // the list keeps its row.
            waitFor("the failure", () -> "預約失敗\n".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(1, list.getAdapter().getCount());

        // One that the library no longer holds cannot be cancelled.
        Object last = left.remove(0);
        cancel(list, 0);
        waitFor("the refusal", () -> "預約失敗\n查無此預約".equals(ShadowToast.getTextOfLatestToast()));

        // Cancelling the last one leaves no row.
        left.put(last);
        cancel(list, 0);
        waitFor("查無資料", () -> shownMessage("查無資料"));
        assertNull(list.getAdapter());
    }

    private void cancel(ListView list, int position) {
        // A row click opens the reservation dialog; its positive button confirms the cancel.
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("預約資訊", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theOverdueListShowsRenewalsAndDaysOverdue() throws Exception {
        LibOverDueActivity overdue = open("查詢個人逾期清單", LibOverDueActivity.class);
        ListView list = (ListView) overdue.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("行動程式設計實務", text(list, 0, R.id.title1));
        assertEquals("續借次數:1", text(list, 0, R.id.title2));
        assertEquals("逾期天數:10", text(list, 0, R.id.title3));
        assertEquals("借閱日期:" + day(-40), text(list, 0, R.id.title4));
        assertEquals("到期日期:" + day(-10), text(list, 0, R.id.title5));
        // The second loan is listed with zero days overdue.
        assertEquals("逾期天數:0", text(list, 1, R.id.title3));
    }

    @Test
    public void aBookDetailShowsItsCopiesAndReservesOneThroughTheLoginOnce() throws Exception {
        launchSignedIn("s1110001");
        // The detail screen is built directly from these extras; mId selects the book whose copies
        // the server returns.
        Intent intent = new Intent(app(), LibKeyWordDetailActivity.class).putExtra("title", "館藏查詢").putExtra("mId", "B003")
                .putExtra("title1", "行動程式設計實務").putExtra("title2", "作者:張建國");
        LibKeyWordDetailActivity detail = detail(intent);
        assertEquals("行動程式設計實務", ((TextView) detail.findViewById(R.id.title1)).getText().toString());
        ListView copies = (ListView) detail.findViewById(R.id.listView);
        assertEquals(2, copies.getAdapter().getCount());
        assertEquals("條碼號:C0030011", text(copies, 0, R.id.title2));
        assertEquals("借閱狀況:已被外借", text(copies, 0, R.id.title4));
        assertEquals("借閱狀況:在架上", text(copies, 1, R.id.title4));
        assertEquals("預約人數:0", text(copies, 0, R.id.title5));

        // Signed out, 預約 goes through the login, which hands the copy back.
        app().isLoginV2 = false;
        // Earlier starts are drained from the result queue, so the next one read belongs to this
        // reservation.
        while (shadowOf(detail).getNextStartedActivityForResult() != null) {
            // the starts so far
        }
        reserve(copies, 0);
        IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login gets the chosen copy's itemid and is expected to hand it back in its result.
        assertEquals("B003-1", login.intent.getStringExtra("itemid"));
        app().isLoginV2 = true;
        // Signing in first and then delivering RESULT_OK with the itemid makes the screen go on
        // with reserving that copy.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("itemid", "B003-1"));
        waitFor("預約成功", () -> "預約成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray reservations = library().accounts.get("s1110001").getJSONArray("reservations");
        // The new reservation is appended, so it is the last entry of the account's list.
        assertEquals("B003-1", reservations.getJSONObject(reservations.length() - 1).getString("itemid"));

        // With no network nothing is reserved.
        offline(() -> {
            reserve(copies, 1);
            waitFor("the failure", () -> "預約失敗\n".equals(ShadowToast.getTextOfLatestToast()));
        });

        // The same copy again is refused; a new look at the book counts the reservation.
        reserve(copies, 0);
        // The server refuses a second reservation of the same copy by the same account.
        waitFor("the refusal", () -> "預約失敗\n您已預約此館藏".equals(ShadowToast.getTextOfLatestToast()));
        // The shown screen is not refreshed; only a newly built detail screen asks the server
        // again and counts the reservation.
        assertEquals("預約人數:1", text((ListView) detail(intent).findViewById(R.id.listView), 0, R.id.title5));
    }

    private LibKeyWordDetailActivity detail(Intent intent) {
        // setup() runs the lifecycle through resume, which starts the copies request; the wait
        // ends when its progress dialog closes.
        LibKeyWordDetailActivity detail = Robolectric.buildActivity(LibKeyWordDetailActivity.class, intent).setup().get();
        waitFor("the copies", () -> !detail.progressDialog.isShowing());
        return detail;
    }

    private void reserve(ListView copies, int position) {
        // Robolectric does not lay out list rows by itself; populateItems creates the child views
        // that getChildAt reads.
        shadowOf(copies).populateItems();
        copies.getChildAt(position).findViewById(R.id.button1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("預約資訊", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm button before the caller
        // checks toasts or starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
