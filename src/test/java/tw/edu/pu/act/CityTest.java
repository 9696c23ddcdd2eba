/*
 * Drives the campus-service screens opened from main-page buttons (safety, lodging, traffic,
 * buses, store) against the SchoolServer each test starts, checking list rows, call dialogs,
 * started intents and map markers. The private helpers chain together: open launches the main page
 * and follows the activity its button starts, rows idles the main looper until an adapter holds
 * exactly the expected row count, and confirmCall accepts a call dialog and returns the dialed
 * number. A location must be seeded with fix before a lodging screen opens. Bus times depend on
 * setClock, which pins the CityServices clock on the server side.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.Marker;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AddressGeocoder;
import school.server.CityServices;
import school.server.SchoolServer;

/**
 * Applies the AddressGeocoder shadow to every test in the class, so address lookups made by the
 * app go through it.
 */
@Config(shadows = AddressGeocoder.class)
public class CityTest extends AppTestBase {

    /** The screen that the main-page button opens. */
    private <T extends Activity> T open(String button, Class<T> type) {
        // launch grants the permissions and waits for the main page, so the button click below
        // runs on a fully set-up page.
        MainPageActivity main = launch();
        // The button id is looked up by its resource name; an unknown name resolves to 0, finds no
        // view and fails with a null pointer rather than an assertion.
        main.findViewById(main.getResources().getIdentifier(button, "id", main.getPackageName())).performClick();
        // follow asserts the started intent targets type before building it, so a button wired to
        // another screen fails here.
        return follow(main, type);
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The values under key of the list's rows, once it has count rows. */
    private List<String> rows(String what, ListView list, int count, String key) {
        // The adapter is checked for null first because lists get their adapter only after their
        // data arrives; the count must match exactly, so a list showing more rows times out after
        // 10 s instead of passing.
        waitFor(what, () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Each row item is read as a Map; String.valueOf turns a missing key into the text
            // "null" rather than throwing.
            values.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get(key)));
        }
        return values;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses 確認 on the shown call dialog and gives the number it dials. */
    private static String confirmCall(Activity activity, String title, String message) {
        // The latest dialog must be an AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The confirming action sits on the negative button of this dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handler, which starts the ACTION_CALL intent read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part of the tel: URI is the bare number, e.g. "0426000000,1234".
        return call.getData().getSchemeSpecificPart();
    }

    /** The labels of the map screen's markers, once it has count of them. */
    private List<TextView> markers(FragmentActivity map, int count) {
        // The markers are found as the map fragment view's children, each a TextView label whose
        // tag holds its Marker (the bus test reads the icon from it).
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        waitFor("the markers", () -> view.getChildCount() == count);
        List<TextView> labels = new ArrayList<TextView>();
        for (int i = 0; i < count; i++) {
            labels.add((TextView) view.getChildAt(i));
        }
        return labels;
    }

    @Test
    public void safetyCallsShowsTheImageAndTheMapOfEachRow() {
        // btn5 opens the safety list, which has six rows.
        SafetyActivity safety = open("btn5", SafetyActivity.class);
        ListView list = list(safety, R.id.listView);
        assertEquals(List.of("緊急電話", "校安中心", "警衛室", "校園疏散圖", "AED 位置", "避難集合點"),
                rows("the safety list", list, 6, "name"));
        // populateItems lays out the row views, so getChildAt returns real rows instead of null.
        shadowOf(list).populateItems();
        assertEquals("04-2600-0000,1234", text(list.getChildAt(1), R.id.tel));
        // The evacuation-map row is an image row, so its tel field is empty.
        assertEquals("", text(list.getChildAt(3), R.id.tel));

        safety.findViewById(R.id.btn).performClick();
        // The separate emergency button dials its number directly, with the row name as the dialog
        // title.
        assertEquals("04-2600-0110", confirmCall(safety, "緊急電話", "播打電話:04-2600-0110"));
        shadowOf(list).performItemClick(1);
        // Row 1's listed number "04-2600-0000,1234" is shown as 0426000000#1234 (hyphens dropped,
        // comma shown as #) but dialed as 0426000000,1234.
        assertEquals("0426000000,1234", confirmCall(safety, "校安中心", "播打電話:0426000000#1234"));

        shadowOf(list).performItemClick(3);
        // The image row starts ZoomImageActivity itself, passing the file name and the row name as
        // header.
        Intent zoom = shadowOf(safety).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("city_evacuation.png", zoom.getStringExtra("imgFileName"));
        assertEquals("校園疏散圖", zoom.getStringExtra("header"));

        // Location not granted: the map shows all the same, without the my-location layer.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(list).performItemClick(4);
        // The AED row opens the map screen even with location denied, titled by the row name.
        SafetyMapV2Activity map = follow(safety, SafetyMapV2Activity.class);
        assertEquals("AED 位置", ((TextView) map.findViewById(R.id.title_txt)).getText().toString());
        List<String> titles = new ArrayList<String>();
        for (TextView label : markers(map, 3)) {
            titles.add(label.getText().toString());
        }
        // The markers come in the order of the row's data: three AED points.
        assertEquals(List.of("行政大樓 AED", "體育館 AED", "宿舍區 AED"), titles);
    }

    @Test
    public void lodgingWithoutAFixCloses() {
        // With no last known location seeded, the screen gives up at once.
        LodgingInfoActivity lodging = open("btn9", LodgingInfoActivity.class);
        assertEquals("無法取得GPS資料,請確定GPS及網路已開啟", ShadowToast.getTextOfLatestToast());
        assertTrue(lodging.isFinishing());
        // No GET /lodging request reaches the server, so the location check comes before any read.
        assertFalse(server.requests.contains("GET /lodging"));
    }

    @Test
    public void lodgingPagesByTenSortedByDistanceCallsAndOpensTheMaps() {
        // The fix is set before the screen opens, since the screen reads the last known GPS
        // location when it starts.
        LocationManager locations = fix(24.2270, 120.5780);
        LodgingInfoActivity lodging = open("btn9", LodgingInfoActivity.class);
        ListView list = list(lodging, R.id.listView);
        // Page 1 holds ten lodgings, nearest first; page 2 below holds the remaining two.
        assertEquals(List.of("星河學苑", "文華雅居", "松林套房", "竹風會館", "北苑學舍", "學府學舍", "南灣套房", "東海雅築", "青年公寓", "晴光學舍"),
                rows("page 1", list, 10, "building"));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("台中市沙鹿區星河路2號", text(first, R.id.title2));
        // Near rows show whole metres, while the tenth row here reads 1.9km.
        assertTrue(text(first, R.id.title4).matches("\\d+m"));
        assertTrue(text(list.getAdapter().getView(9, null, list), R.id.title4).matches("1\\.9km"));
        Button near = (Button) lodging.findViewById(R.id.btFunction);
        Button far = (Button) lodging.findViewById(R.id.btFunctionR2);
        // The previous-page button is disabled on the first page.
        assertFalse(near.isEnabled());

        far.performClick();
        // The next-page button shows the last two rows and then disables itself, while previous
        // enables.
        assertEquals(List.of("田心雅舍", "海風公寓"), rows("page 2", list, 2, "building"));
        assertTrue(near.isEnabled());
        assertFalse(far.isEnabled());
        near.performClick();
        assertEquals("星河學苑", rows("page 1 again", list, 10, "building").get(0));

        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("04-2600-1002", confirmCall(lodging, "文華雅居", "播打電話:04-2600-1002"));
        // Dialogs are counted before the tap to prove the phoneless row opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        View noPhone = list.getAdapter().getView(8, null, list);
        // A row without a phone hides its phone field.
        assertEquals(View.GONE, noPhone.findViewById(R.id.title3).getVisibility());
        noPhone.performClick();
        assertEquals("青年公寓 has no phone", dialogs, ShadowDialog.getShownDialogs().size());

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.button2).performClick();
        Intent street = shadowOf(lodging).getNextStartedActivity();
        // The street-view button builds the intent from the lodging's coordinates,
        // 24.2272,120.5775.
        assertEquals("google.streetview:cbll=24.2272,120.5775", street.getDataString());
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        row.findViewById(R.id.button1).performClick();
        // Denying location does not stop the lodging map; it shows one marker for the chosen
        // lodging.
        LodgingInfoMapV2Activity map = follow(lodging, LodgingInfoMapV2Activity.class);
        assertEquals("星河學苑", markers(map, 1).get(0).getText().toString());

        // A new fix sorts the page anew by the distances from there.
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(24.2390);
        there.setLongitude(120.5660);
        // The screen still listens for updates after the page shows, so this fix re-sorts the same
        // page.
        shadowOf(locations).simulateLocation(there);
        waitFor("the page sorted from there", () -> "青年公寓".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("building")));
        // From the new point, 青年公寓 comes first and 東海雅築 last.
        assertEquals("東海雅築", ((Map<?, ?>) list.getItemAtPosition(9)).get("building"));
    }

    /**
     * Seeds the last known GPS location and returns the manager, so a test can later push new
     * fixes through simulateLocation.
     */
    private LocationManager fix(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return locations;
    }

    @Test
    public void aLodgingWhoseAddressIsNotFoundComesLastWithNoDistance() throws Exception {
        // Replaces the server's lodging reply with two entries whose phone is the text "null"; the
        // first entry's address is one the lookup cannot resolve.
        server.on("lodging", request -> SchoolServer.Reply.json("true", new JSONArray()
                .put(new JSONObject().put("building", "新建學舍").put("address", "台中市沙鹿區新路1號").put("phone", "null"))
                .put(new JSONObject().put("building", "星河學苑").put("address", "台中市沙鹿區星河路2號").put("phone", "null"))));
        LocationManager locations = fix(24.2270, 120.5780);
        ListView list = list(open("btn9", LodgingInfoActivity.class), R.id.listView);
        // The unresolved address sorts after the resolved one even though it came first in the
        // reply.
        assertEquals(List.of("星河學苑", "新建學舍"), rows("the lodgings", list, 2, "building"));
        // An unresolved row shows an empty distance.
        assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.title4));
        // A new fix: the found one gets its new distance, the other stays last.
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(24.2390);
        there.setLongitude(120.5660);
        shadowOf(locations).simulateLocation(there);
        // Runs the posted location callbacks before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.title4).endsWith("km"));
        // The unresolved row stays last after the re-sort.
        assertEquals("新建學舍", ((Map<?, ?>) list.getItemAtPosition(1)).get("building"));
    }

    @Test
    public void leavingTheLodgingsBeforeTheirPageIsShownLeavesTheGpsOff() {
        LocationManager locations = fix(24.2270, 120.5780);
        // launch grants the permissions; the lodging screen is then built directly rather than
        // through its button.
        launch();
        // The user leaves at once, before the page is geocoded: no location updates stay asked for.
        ActivityController<LodgingInfoActivity> lodging = Robolectric.buildActivity(LodgingInfoActivity.class).setup();
        // The screen is torn down right after setup, while its page is still being prepared.
        lodging.pause().stop().destroy();
        // Waiting for the adapter makes sure the background work has finished after the destroy,
        // so a late update request would already show up in the check below.
        waitFor("the page", () -> list(lodging.get(), R.id.listView).getAdapter() != null);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void trafficOpensItsPagesAndTheBuses() {
        TrafficActivity traffic = open("btn7", TrafficActivity.class);
        ListView list = list(traffic, R.id.listView);
        assertEquals(List.of("交通資訊", "動態公車", "自行開車", "搭乘火車"), rows("the traffic list", list, 4, "name"));

        shadowOf(list).performItemClick(0);
        Intent web = shadowOf(traffic).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Row 0 opens WebActivity with inline HTML (loadData) instead of a URL.
        assertTrue(web.getStringExtra("loadData").startsWith("<html><body><h3>到校方式</h3><p>"));
        // Only this row asks for navigation: showNavigating and the coordinates travel as strings,
        // "24.2270" and "120.5780", the same point fix uses.
        assertEquals("true", web.getStringExtra("showNavigating"));
        assertEquals("24.2270", web.getStringExtra("latitude"));
        assertEquals("120.5780", web.getStringExtra("longitude"));

        shadowOf(list).performItemClick(3);
        web = shadowOf(traffic).getNextStartedActivity();
        assertEquals("搭乘火車", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("loadData").contains("<p>於沙鹿站下車"));
        // The train row sends no showNavigating extra at all.
        assertNull(web.getStringExtra("showNavigating"));

        shadowOf(list).performItemClick(1);
        // The bus row opens BusActivity with its two routes.
        BusActivity buses = follow(traffic, BusActivity.class);
        assertEquals(List.of("161 火車站 → 學校", "校園接駁車 宿舍區 → 學校"),
                rows("the routes", list(buses, R.id.listView), 2, "title"));

        // No network: the list saved from the last read.
        offline(() -> assertEquals("交通資訊", rows("the saved list",
                list(Robolectric.buildActivity(TrafficActivity.class).setup().get(), R.id.listView), 4, "name").get(0)));
    }

    /**
     * Fixes the server's clock at the given time on 2026-03-02 in Taipei, from which the server
     * computes the bus times.
     */
    private void setClock(int hour, int minute) {
        ZoneId zone = ZoneId.of("Asia/Taipei");
        server.part(CityServices.class).clock = Clock.fixed(LocalDateTime.of(2026, 3, 2, hour, minute).atZone(zone).toInstant(), zone);
    }

    /** The stops of route 161, from the main page through the traffic list and the routes. */
    private BusInfoListActivity openStops() {
        TrafficActivity traffic = open("btn7", TrafficActivity.class);
        // The traffic list must be loaded before the click, or there is no row 1 to click.
        rows("the traffic list", list(traffic, R.id.listView), 4, "name");
        shadowOf(list(traffic, R.id.listView)).performItemClick(1);
        BusActivity buses = follow(traffic, BusActivity.class);
        ListView routes = list(buses, R.id.listView);
        rows("the routes", routes, 2, "title");
        shadowOf(routes).performItemClick(0);
        return follow(buses, BusInfoListActivity.class);
    }

    @Test
    public void busTimesFollowTheTimetableRefreshTurnAndShowOnTheMap() {
        // At 07:11 the expected times below come from the server's timetable.
        setClock(7, 11);
        BusInfoListActivity stops = openStops();
        assertEquals("火車站 → 學校", ((TextView) stops.findViewById(R.id.title)).getText().toString());
        ListView list = list(stops, R.id.busListView);
        assertEquals(List.of("沙鹿火車站", "沙鹿市場", "沙鹿國小", "學府路口", "學校大門"), rows("the stops", list, 5, "name"));
        // The last two rows hold countdown numbers instead of clock times; 學府路口, at "0", is the
        // row showing the bus icon.
        assertEquals(List.of("07:20", "07:24", "07:27", "0", "3"), rows("the stops", list, 5, "time"));
        View atStop = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, atStop.findViewById(R.id.imageView02).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.imageView02).getVisibility());

        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        stops.findViewById(R.id.btFunctionR2).performClick();
        BusMapV2Activity map = follow(stops, BusMapV2Activity.class);
        List<TextView> labels = markers(map, 5);
        assertEquals("學府路口", labels.get(3).getText().toString());
        // The marker at the stop with the bus uses bus_08, and the next stop's marker has no icon
        // resource.
        assertEquals(R.drawable.bus_08, ((Marker) labels.get(3).getTag()).iconResourceId);
        assertEquals(0, ((Marker) labels.get(4).getTag()).iconResourceId);

        // The countdown runs, and after bus_update_period seconds the times are read again, in
        // the background: the screen goes on while the server takes 4 s to answer.
        setClock(7, 12);
        ProgressBar bar = (ProgressBar) stops.findViewById(R.id.progressbar2);
        // 15 s of looper time fills the countdown bar past 40 without a refresh, so the times stay
        // as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(bar.getProgress() > 40);
        assertEquals("0", rows("the stops", list, 5, "time").get(3));
        // Makes the server hold its bus reply for 6000 ms.
        server.part(CityServices.class).busDelay = 6000;
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // 20 s of looper time took under 5 s of wall time, so the refresh does not block the main
        // thread while the server waits.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // This toast shows while the refresh runs.
        assertEquals("資料更新中...", ShadowToast.getTextOfLatestToast());
        waitFor("the new times", () -> "2".equals(((Map<?, ?>) list.getItemAtPosition(4)).get("time")));
        // With the clock at 07:12, 學府路口 now shows 07:31 and the last stop counts down 2.
        assertEquals(List.of("07:20", "07:24", "07:27", "07:31", "2"), rows("the new times", list, 5, "time"));
        // Reset, so later reads answer at once.
        server.part(CityServices.class).busDelay = 0;

        Button turn = (Button) stops.findViewById(R.id.btFunction);
        // The button reads 去程 while the stops run from the station to the school.
        assertEquals("去程", turn.getText().toString());
        turn.performClick();
        waitFor("the way out", () -> "學校大門".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("name")));
        assertEquals("回程", turn.getText().toString());
        assertEquals("學校 → 火車站", ((TextView) stops.findViewById(R.id.title)).getText().toString());
        // After the turn the stops run from 學校大門 and carry the way-out times.
        assertEquals(List.of("07:20", "07:23", "07:27", "07:30", "2"), rows("the way out", list, 5, "time"));
    }

    @Test
    public void storeOpensEachLevelsChildrenAndItsPages() {
        StoreActivity store = open("btn11", StoreActivity.class);
        assertEquals(List.of("餐飲", "生活用品", "特約辦法"), rows("the top level", list(store, R.id.listView), 3, "title"));
        shadowOf(list(store, R.id.listView)).performItemClick(1);
        // A row with children opens another StoreActivity that lists them.
        StoreActivity goods = follow(store, StoreActivity.class);
        assertEquals(List.of("文具", "自行車行"), rows("生活用品", list(goods, R.id.listView), 2, "title"));

        // 自行車行 comes without a "children" entry.
        shadowOf(list(goods, R.id.listView)).performItemClick(1);
        // A leaf row opens WebActivity with the row's title and page URL.
        Intent web = shadowOf(goods).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("自行車行", web.getStringExtra("title"));
        assertEquals("https://www.school.example/store/bicycle.html", web.getStringExtra("url"));

        shadowOf(list(goods, R.id.listView)).performItemClick(0);
        StoreActivity stationery = follow(goods, StoreActivity.class);
        shadowOf(list(stationery, R.id.listView)).performItemClick(0);
        // A PDF link is wrapped in the Google Docs viewer URL.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.school.example/store/stationery.pdf",
                shadowOf(stationery).getNextStartedActivity().getStringExtra("url"));

        // No network: the tree saved from the last read.
        Intent again = new Intent(app(), StoreActivity.class).putExtra("title", "特約商店");
        offline(() -> assertEquals("餐飲", rows("the saved top level",
                list(Robolectric.buildActivity(StoreActivity.class, again).setup().get(), R.id.listView), 3, "title").get(0)));
    }

    /** Presses 重新連線 on the latest retry dialog that is showing. */
    private static void retry() {
        // Scans from the newest dialog down, so an older retry dialog is not pressed while a newer
        // one shows; 重新連線 is the positive button.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
                    && "目前連線錯誤".equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
                ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no retry dialog");
    }

    @Test
    public void aFailedReadBringsTheRetryDialogAndRetryReadsAgain() throws Exception {
        // Safety: the saved list shows behind the dialog.
        rows("the safety list", list(open("btn5", SafetyActivity.class), R.id.listView), 6, "name");
        // Reads the stops once while the server is up, so their screen is running when the server
        // goes down.
        BusInfoListActivity stops = openStops();
        rows("the stops", list(stops, R.id.busListView), 5, "name");
        // With the server stopped, every read that follows fails.
        server.stop();
        // The safety screen is built with its list read earlier, so it can show that list behind
        // the retry dialog.
        SafetyActivity safety = Robolectric.buildActivity(SafetyActivity.class).setup().get();
        waitFor("the retry dialog", () -> shownDialog("目前連線錯誤"));
        assertEquals("緊急電話", rows("the saved list", list(safety, R.id.listView), 6, "name").get(0));

        // The bus stops: a failed refresh stops the countdown until 重新連線.
        ProgressBar bar = (ProgressBar) stops.findViewById(R.id.progressbar2);
        // 35 s of looper time passes the refresh period; the failed refresh then hides the
        // countdown bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        waitFor("the countdown stopped", () -> bar.getVisibility() == View.GONE);
        assertTrue(shownDialog("目前連線錯誤"));

        // Assigning the new server to the field lets the @After method stop this one.
        server = SchoolServer.start(serverKeyYear());
        // The first press hits the newest dialog, the one from the bus refresh, which reads the
        // stops again and restarts the countdown.
        retry();
        waitFor("the stops read again", () -> server.requests.contains("GET /bus_stop/161/bk/TXG"));
        waitFor("the countdown", () -> bar.getVisibility() == View.VISIBLE);
        // The second press hits the safety screen's dialog, which reads security_data again.
        retry();
        waitFor("the safety list read again", () -> server.requests.contains("GET /security_data"));
    }
}
