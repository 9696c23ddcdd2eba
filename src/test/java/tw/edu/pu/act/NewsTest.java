/*
 * Robolectric tests for the news screen, covering paged lists by type, an item's page, keeping
 * items in 我的收藏, opening from a push notice, and the offline cache with its reconnect dialog, and
 * for the about-the-school pages. The static open, rows and text helpers are also used by
 * NewsGalleryTest. Lists are checked through the test server's request log: the second page
 * scrolled to is GET /news/2/15/1 after /news/1/15/1, so the segments are page, page size 15 and
 * type.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import school.server.SchoolServer;
import tw.edu.pu.fcm.MyFirebaseMessagingService;

/** News and about the school. */
public class NewsTest extends AppTestBase {

    /** The activity that `from` started last, as a controller (to pause and resume it). */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity takes the newest started intent off the shadow's queue, and would
        // give null, failing here, if nothing was started. The intent is then rebuilt as a set-up
        // controller, so the caller can pause, resume or destroy that activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The text of a view in each row that the list holds (its rows' maps, without the footer). */
    @SuppressWarnings("unchecked")
    static List<String> rows(ListView list, String key) {
        // getCount includes any footer row, and only HashMap items are kept, so a loading footer
        // is skipped. A page of 15 rows plus a footer gives 15 strings; a row without the key
        // gives null.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HashMap) {
                rows.add(((HashMap<String, String>) item).get(key));
            }
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button tab(NewsActivity news, String name) {
        // Tabs are Buttons tagged with their names inside linearLayout2, and the lookup gives null
        // for a missing one.
        LinearLayout tabs = (LinearLayout) news.findViewById(R.id.linearLayout2);
        return (Button) tabs.findViewWithTag(name);
    }

    /** Scrolls the list to its end and lets it come to rest there. */
    private void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        // The wait makes sure the last row is laid out before the app's scroll listener is handed
        // the idle state directly, as after a finished fling.
        waitFor("the list's layout", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void newsListsATypeByPagesOpensAnItemAndKeepsItInMyNews() throws Exception {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn1).performClick();
        ActivityController<NewsActivity> controller = open(main, NewsActivity.class);
        NewsActivity news = controller.get();
        ListView list = (ListView) news.findViewById(R.id.newsListView);
        // Each page has 15 rows, so the first page is complete at 15.
        waitFor("the first page", () -> rows(list, "title1").size() == 15);
        assertTrue(server.requests.contains("GET /news/1/15/1"));
        assertEquals("電子資源講習", rows(list, "title1").get(0));
        assertEquals("單位:圖書館", rows(list, "category1").get(0));
        assertEquals("日期:2025-04-28", rows(list, "time").get(0));
        assertTrue(tab(news, "校園公告") != null && tab(news, "獎助學金") != null && tab(news, "我的收藏") != null);

        // Scrolling to the end loads the next page.
        scrollToEnd(list);
        // 18 = the first page's 15 rows + 3 from page 2, appended rather than replaced.
        waitFor("the second page", () -> rows(list, "title1").size() == 18);
        assertTrue(server.requests.contains("GET /news/2/15/1"));
        assertEquals("宿舍消防演練", rows(list, "title1").get(17));

        // Another type; an item without a title shows its content.
        tab(news, "活動訊息").performClick();
        waitFor("the 活動訊息 list", () -> rows(list, "title1").size() == 3);
        assertEquals("春季音樂會&校友回娘家", rows(list, "title1").get(0).trim());

        // A row opens the item: its title, unit, date and page, with back, forward and reload.
        shadowOf(list).performItemClick(1);
        ActivityController<NewsContentActivity> content = open(news, NewsContentActivity.class);
        NewsContentActivity item = content.get();
        assertEquals("志工服務說明會", text(item, R.id.title));
        assertEquals("學務處 服務學習組", text(item, R.id.title2));
        assertEquals("日期:2025-04-10", text(item, R.id.title3));
        WebView web = (WebView) item.findViewById(R.id.webView);
        assertEquals("https://localhost:8443/news_page/2002", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://localhost:8443/news_page/2002");
        // A link inside the page is loaded into the same WebView, as its last loaded URL shows.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/news_page/2003");
        assertEquals("https://localhost:8443/news_page/2003", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://localhost:8443/news_page/2003");
        item.findViewById(R.id.btn_back).performClick();
        item.findViewById(R.id.btn_forward).performClick();
        item.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A page whose certificate fails is not opened, even on 繼續.
        boolean[] proceeded = {false};
        // The handler sets the flag only if proceed is called; the SslError itself is null.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the button click posted before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);

        // 收藏 keeps it in 我的收藏.
        Button keep = (Button) item.findViewById(R.id.btFunction);
        assertEquals("收藏", keep.getText().toString());
        keep.performClick();
        assertEquals("取消", keep.getText().toString());
        // The item screen is destroyed and the news screen paused and resumed, so the list rereads
        // its kept items.
        content.pause().stop().destroy();
        controller.pause().resume();
        tab(news, "我的收藏").performClick();
        assertEquals(List.of("志工服務說明會"), rows(list, "title1"));

        // 取消 there takes it out again.
        shadowOf(list).performItemClick(0);
        // follow takes the new item screen's intent; its button already reads 取消 because the item
        // is kept.
        NewsContentActivity kept = follow(news, NewsContentActivity.class);
        Button remove = (Button) kept.findViewById(R.id.btFunction);
        assertEquals("取消", remove.getText().toString());
        remove.performClick();
        assertEquals("收藏", remove.getText().toString());
        controller.pause().resume();
        assertTrue(rows(list, "title1").isEmpty());

        // With more kept rows than the screen holds, the tab scrolled to its end loads no page.
        SharedPreferences data = news.getSharedPreferences("Data", 0);
        // Copies the cached first page, stored under NewsActivity-1-1-15, into NewData, so the
        // still-selected 我的收藏 tab holds 15 kept rows on resume.
        data.edit().putString("NewData", data.getString("NewsActivity-1-1-15", "")).commit();
        controller.pause().resume();
        scrollToEnd(list);
        // No progress dialog shows, so no page load started.
        assertFalse(news.progressDialog.isShowing());
        assertEquals(15, rows(list, "title1").size());
    }

    @Test
    public void aPushNoticeOpensTheNewsAtItsType() {
        MainPageActivity main = launch();
        Map<String, String> data = new HashMap<String, String>();
        data.put("android", "新的活動");
        data.put("func", "1,2");
        // The service is built directly and handed a data message: android is the notice text and
        // func is "1,2".
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("sender", data, null));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is delivered to the running main page, as a tap on the
        // notice would, and it must open the news at type 2.
        main.onNewIntent(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent());
        NewsActivity news = follow(main, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.newsListView);
        waitFor("the 活動訊息 list", () -> rows(list, "title1").size() == 3);
        assertTrue(server.requests.contains("GET /news/1/15/2"));
        // The chosen type's tab is marked in red.
        assertEquals(Color.RED, tab(news, "活動訊息").getCurrentTextColor());
    }

    @Test
    public void offlineTheCachedNewsShowWithTheNetworkDialogAndAFailedReadOffersToReconnect() throws Exception {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn1).performClick();
        NewsActivity news = follow(main, NewsActivity.class);
        waitFor("the first page", () -> rows((ListView) news.findViewById(R.id.newsListView), "title1").size() == 15);
        tab(news, "活動訊息").performClick();
        waitFor("the 活動訊息 list", () -> rows((ListView) news.findViewById(R.id.newsListView), "title1").size() == 3);

        // Counts the requests so far, so the offline part can be shown to add none.
        int asked = server.requests.size();
        offline(() -> {
            main.findViewById(R.id.btn1).performClick();
            NewsActivity cached = follow(main, NewsActivity.class);
            ListView list = (ListView) cached.findViewById(R.id.newsListView);
            waitFor("the cached list", () -> rows(list, "title1").size() == 15);
            // Offline, the cached first page shows together with the 貼心小提示 dialog.
            assertTrue(shownDialog("貼心小提示"));
            // Another tab shows the rows cached under its own type.
            tab(cached, "活動訊息").performClick();
            waitFor("the cached 活動訊息 list", () -> rows(list, "title1").size() == 3);
        });
        assertEquals(asked, server.requests.size());

        // Online again with the server down: the reconnect dialog, whose 重新連線 reads the list again.
        server.stop();
        main.findViewById(R.id.btn1).performClick();
        follow(main, NewsActivity.class);
        waitFor("the 目前連線錯誤 dialog", () -> shownDialog("目前連線錯誤"));
        // A new server replaces the stopped one before 重新連線 is pressed, so the contains check
        // below reads only the new server's log.
        server = SchoolServer.start(serverKeyYear());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list read again", () -> server.requests.contains("GET /news/1/15/1"));

        // A later page that fails is read again from the list's first page.
        main.findViewById(R.id.btn1).performClick();
        ListView list = (ListView) follow(main, NewsActivity.class).findViewById(R.id.newsListView);
        waitFor("the first page", () -> rows(list, "title1").size() == 15);
        // Stopped after the first page, the server fails the page-2 read started by scrolling to
        // the end.
        server.stop();
        scrollToEnd(list);
        waitFor("the 目前連線錯誤 dialog", () -> shownDialog("目前連線錯誤"));
        server = SchoolServer.start(serverKeyYear());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry reads page 1 again, and the list again holds exactly 15 rows, not 15 + 15.
        waitFor("the first page read again", () -> server.requests.contains("GET /news/1/15/1") && rows(list, "title1").size() == 15);
    }

    @Test
    public void aboutTheSchoolOpensPagesSecondLevelsLinksAndTheSchoolSong() {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn2).performClick();
        AboutSchoolActivity about = follow(main, AboutSchoolActivity.class);
        ListView list = (ListView) about.findViewById(R.id.listView);
        waitFor("the list", () -> list.getCount() == 5);
        // The five rows' order fixes the positions clicked below: 0 introduction, 1 song, 2 units,
        // 3 links, 4 gallery.
        assertEquals(List.of("學校簡介", "校歌", "行政單位", "相關連結", "線上藝廊"), rows(list, "name"));

        shadowOf(list).performItemClick(0);
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("學校簡介", page.getStringExtra("title"));
        // Introduction and unit pages go to WebActivity as an HTML string in loadData, not as a
        // URL.
        assertEquals("<html><body><h3>學校簡介</h3><p>本校位於臺中，設有七個學院。</p></body></html>", page.getStringExtra("loadData"));

        shadowOf(list).performItemClick(2);
        AboutSchoolLevel2Activity units = follow(about, AboutSchoolLevel2Activity.class);
        ListView unitList = (ListView) units.findViewById(R.id.listView);
        assertEquals(List.of("教務處", "學務處"), rows(unitList, "name"));
        shadowOf(unitList).performItemClick(1);
        Intent unit = shadowOf(units).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), unit.getComponent().getClassName());
        assertEquals("學務處", unit.getStringExtra("title"));
        assertEquals("<html><body><p>掌理學生生活與課外活動。</p></body></html>", unit.getStringExtra("loadData"));

        shadowOf(list).performItemClick(3);
        AboutSchoolLevel2v2Activity links = follow(about, AboutSchoolLevel2v2Activity.class);
        ListView linkList = (ListView) links.findViewById(R.id.listView);
        assertEquals(List.of("校園導覽圖", "最新公告"), rows(linkList, "title"));
        shadowOf(linkList).performItemClick(1);
        Intent link = shadowOf(links).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://localhost:8443/news_page/1001", link.getStringExtra("url"));
        assertEquals("最新公告", link.getStringExtra("title"));
        // A link goes to WebActivity as a url extra, with fillWidth as the string "true".
        assertEquals("true", link.getStringExtra("fillWidth"));

        shadowOf(list).performItemClick(1);
        Intent song = shadowOf(about).getNextStartedActivity();
        assertEquals(SchoolSongActivity.class.getName(), song.getComponent().getClassName());
        // The song row opens SchoolSongActivity with its title as an extra.
        assertEquals("校歌", song.getStringExtra("title"));
    }
}
