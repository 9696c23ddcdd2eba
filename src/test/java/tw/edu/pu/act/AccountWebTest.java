/*
 * Checks the app's web, video, NFC and calendar screens under Robolectric. Each test reaches a
 * screen from the main page or the MyPU menu, or builds it straight from an Intent. It then reads
 * what the WebView or VideoView shadow was given and, where a URL is involved, fetches that page
 * from the test server to check its content. A WebView shadow installed by the first test records
 * postUrl calls so the posted form body can be compared.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import host.PhoneCalendar;
import school.server.AccountServices;

/** The web pages, the video, the NFC page and the calendar. */
public class AccountWebTest extends AppTestBase {

    /** Robolectric's WebView, which also keeps what postUrl was given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until the app calls postUrl.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    private static WebView webView(android.app.Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /** The signed-in account's MyPU screen from the main page, its menu read; the row of the title tapped. */
    private MyPUActivity tapMyPuRow(String accountId, String title) throws Exception {
        MyPUActivity mypu = openMyPu(accountId, true);
        // tap selects the row whose "title" entry equals title.
        tap((ListView) mypu.findViewById(R.id.listView), "title", title);
        return mypu;
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void webActivityLoadsTheUrlTheHtmlOrThePostAndOffersTheWay() {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn12).performClick();
        WebActivity km = follow(main, WebActivity.class);
        assertEquals("知識管理", ((TextView) km.findViewById(R.id.title_txt)).getText().toString());
        // The knowledge-management button loads a fixed address with wide viewport on and no
        // function button.
        assertEquals("https://km.school.example/KM/login.aspx", shadowOf(webView(km)).getLastLoadedUrl());
        assertTrue(webView(km).getSettings().getUseWideViewPort());
        assertEquals(View.GONE, km.findViewById(R.id.btFunction).getVisibility());

        // HTML with the way to the school's door, as the traffic page gives it.
        Intent traffic = new Intent(app(), WebActivity.class).putExtra("loadData", "<html><body>公車</body></html>")
                .putExtra("title", "交通資訊").putExtra("showNavigating", "true")
                .putExtra("latitude", "24.2270").putExtra("longitude", "120.5780");
        // With loadData the page shows the HTML as given, and showNavigating "true" brings up the
        // function button.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, traffic).setup().get();
        assertEquals("<html><body>公車</body></html>", shadowOf(webView(page)).getLastLoadDataWithBaseURL().data);
        assertTrue(page.findViewById(R.id.btFunction).isShown());
        page.findViewById(R.id.btFunction).performClick();
        Intent way = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, way.getAction());
        // The coordinates appear twice, as the geo point and as the q query, so 24.2270,120.5780
        // opens the map at the school's door.
        assertEquals("geo:24.2270,120.5780?q=24.2270,120.5780", way.getDataString());

        // A QR link posts the user id.
        Intent qr = new Intent(app(), WebActivity.class).putExtra("url", "https://localhost:8443/qrlink/a1")
                .putExtra("postData", "s1110001");
        WebActivity posted = Robolectric.buildActivity(WebActivity.class, qr).setup().get();
        PostingWebView shadow = Shadow.extract(webView(posted));
        assertEquals("https://localhost:8443/qrlink/a1", shadow.postedUrl);
        // postData "s1110001" is sent as the UTF-8 form body id=s1110001 in place of a plain load.
        assertEquals("id=s1110001", new String(shadow.postedData, StandardCharsets.UTF_8));
        assertNull(shadow.getLastLoadedUrl());
    }

    @Test
    public void aVideoLinkPlaysInVideoActivityAndGoesFullScreen() throws Exception {
        MyPUActivity mypu = tapMyPuRow("s1110001", "校園影音");
        WebActivity web = follow(mypu, WebActivity.class);
        String pageUrl = shadowOf(webView(web)).getLastLoadedUrl();
        assertEquals("https://localhost:8443/web/videos", pageUrl);
        List<String> links = new ArrayList<String>();
        // The video page holds exactly one link, and that link is the video.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(pageUrl));
        while (href.find()) {
            links.add(href.group(1));
        }
        assertEquals(1, links.size());
        String video = links.get(0);

        // A link to another page opens in place; a link to a video opens VideoActivity.
        ShadowWebView shadowWeb = shadowOf(webView(web));
        // A link to another web page is loaded in the same WebView and starts no activity.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView(web), "https://localhost:8443/web/leave");
        assertEquals("https://localhost:8443/web/leave", shadowWeb.getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());
        // The video link is handed to VideoActivity, which starts playing it.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView(web), video);
        VideoActivity player = follow(web, VideoActivity.class);
        ShadowVideoView videoView = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
        assertEquals(video, videoView.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // The progress bar goes away once the video is ready.
        waitFor("the progress bar to go", () -> player.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertTrue(fetch(video).length() > 0);

        // Full screen opens a second VideoActivity with the extra fullscreen "true", whose layout
        // uses KVideoView for the same URI.
        player.findViewById(R.id.btFullscreen).performClick();
        VideoActivity full = follow(player, VideoActivity.class);
        assertEquals("true", full.getIntent().getStringExtra("fullscreen"));
        assertTrue(full.findViewById(R.id.videoView) instanceof tw.edu.pu.view.KVideoView);
        assertEquals(video, shadowOf((android.widget.VideoView) full.findViewById(R.id.videoView)).getVideoURIString());
        full.findViewById(R.id.btClose).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void theNfcPageGetsTheCardRead() throws Exception {
        // A phone with NFC.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        MyPUActivity mypu = tapMyPuRow("t0001", "NFC功能專區");
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        shadowOf(rows).performItemClick(0);
        NFCWebActivity door = follow(mypu, NFCWebActivity.class);
        assertEquals("門禁刷卡", ((TextView) door.findViewById(R.id.title_txt)).getText().toString());
        String info = "https://localhost:8443/web/nfc_door";
        assertEquals(info, shadowOf(webView(door)).getLastLoadedUrl());
        assertTrue(fetch(info).contains("請將卡片靠近手機"));
        // While shown, the NFC page registers itself with the adapter to receive tags.
        assertEquals(door, shadowOf(NfcAdapter.getDefaultAdapter(door)).getEnabledActivity());

        // The tag id bytes 04 A1 B2 C3 become the uppercase hex 04A1B2C3, which is appended to the
        // page as cardID.
        door.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));
        String read = shadowOf(webView(door)).getLastLoadedUrl();
        assertEquals(info + "?cardID=04A1B2C3", read);
        assertTrue(fetch(read).contains("卡號 04A1B2C3 刷卡成功"));
        // The server logs exactly one swipe, carrying that card number.
        assertEquals(java.util.Arrays.asList("04A1B2C3"), server.part(AccountServices.class).swipes);

        // Another intent without a card leaves the page as it is.
        door.onNewIntent(new Intent());
        assertEquals(read, shadowOf(webView(door)).getLastLoadedUrl());
    }

    @Test
    public void theCalendarListsTheComingEventsInOrder() throws Exception {
        PhoneCalendar.install();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "補課");
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 3600 * 1000);
        // The event starts an hour from now, so it counts as coming.
        app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        MainPageActivity main = launch();
        main.findViewById(R.id.btn13).performClick();
        CalendarActivity calendar = follow(main, CalendarActivity.class);
        assertEquals("行事曆", ((TextView) calendar.findViewById(R.id.title_txt)).getText().toString());
        ListView lv = (ListView) calendar.findViewById(R.id.listView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            titles.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("title").toString());
        }
        // The inserted event, an hour away, comes before the other two, so the list is sorted by
        // start time.
        assertEquals(java.util.Arrays.asList("補課", "期中考週", "校慶運動會"), titles);
        String when = ((Map<?, ?>) lv.getAdapter().getItem(2)).get("time").toString();
        // The time row joins a yyyy/MM/dd date, 09:00 and the place 操場.
        assertTrue(when, when.matches("\\d{4}/\\d{2}/\\d{2} 09:00 操場"));
    }
}
