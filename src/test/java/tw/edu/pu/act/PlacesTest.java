/*
 * Robolectric tests of the points-of-interest feature: the list opened from the main page's third
 * button, the map and the AR camera view, plus the page each point opens. Every test sets a GPS
 * fix with fix before the first screen reads it, feeds compass events through heading, and checks
 * what each screen shows against points, which reads the fake school server's own point data,
 * filters it by type and sorts it by distance from the same fix. Each screen's tabs map to point
 * types, and the helpers walk the view tree to find rows, markers and radar dots.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import school.server.PlacesServices;
import school.server.SchoolServer;
import tw.edu.pu.ar.gui.ARLayout;
import tw.edu.pu.ar.gui.ARMaker;
import tw.edu.pu.facade.GPSFacade;
import tw.edu.pu.resource.ImageResource;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.PoiCoverGallery;

/**
 * Tab i at or above 1 shows the points of type i-1, and tab 0 shows type 6, as the tests bear out:
 * tab 1 gives type 0, tab 4 gives type 3, tab 6 gives type 5, and the first tab gives 6.
 */
public class PlacesTest extends AppTestBase {
    /**
     * All expected orders and distances are computed from this coordinate, so it must be the same
     * one passed to fix.
     */
    private static final double DOOR_LAT = 24.2270, DOOR_LON = 120.5780;
    /**
     * These are the labels the list's btn1 to btn7 must show, in order; the first tab's label goes
     * with type 6.
     */
    private static final String[] TABS = {"校園地標", "食", "衣", "住", "行", "育", "樂"};
    /**
     * This is created in device and kept so heading can address events to it and a test can remove
     * it to play a phone without a compass.
     */
    private Sensor orientation;

    /** The phone: an orientation sensor and a rear camera; the app's singletons made anew. */
    @Before
    public void device() {
        // Nulling the static instances makes each test build these singletons fresh, so no fix or
        // image cache leaks from an earlier test.
        ReflectionHelpers.setStaticField(GPSFacade.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageResource.class, "instance", null);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager()).addSensor(orientation);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    private LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The current time stamps the fix as fresh, in case the app rejects stale fixes.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The GPS's last fix, before a screen reads it. */
    private void fix(double lat, double lon) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon));
    }

    /** The phone turns to this azimuth; the screens lay out anew. */
    private void heading(float azimuth) {
        // For an orientation sensor the three values are azimuth, pitch and roll; only the azimuth
        // varies here, with pitch and roll held fixed.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {azimuth, -80, 0}).build());
        // Advancing the main looper's clock by 100 ms runs whatever the listeners posted, such as
        // relayout and rotation, before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The server's points of the type, nearest first from (lat, lon). */
    private List<JSONObject> points(int type, double lat, double lon) {
        JSONArray all = server.part(PlacesServices.class).points;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("type") == type) {
                list.add(all.optJSONObject(i));
            }
        }
        // List.sort is stable, so points at equal distance keep the server's order, which is the
        // same order the app is expected to show.
        list.sort(Comparator.comparingDouble(p -> distance(p, lat, lon)[0]));
        return list;
    }

    private JSONObject point(String title) {
        JSONArray all = server.part(PlacesServices.class).points;
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("title").equals(title)) {
                return all.optJSONObject(i);
            }
        }
        // A missing title fails the test with the title as message rather than returning null.
        throw new AssertionError(title);
    }

    /** Distance (m) and bearing (degrees) of the point from (lat, lon). */
    private static float[] distance(JSONObject point, double lat, double lon) {
        float[] results = new float[2];
        // Location.distanceBetween writes the metres into results[0] and the initial bearing into
        // results[1], which is why the array must have room for two.
        Location.distanceBetween(lat, lon, point.optDouble("latitude"), point.optDouble("longitude"), results);
        return results;
    }

    private static List<String> titles(List<JSONObject> points) {
        List<String> titles = new ArrayList<String>();
        for (JSONObject point : points) {
            titles.add(point.optString("title"));
        }
        return titles;
    }

    private static List<String> sorted(List<String> titles) {
        List<String> list = new ArrayList<String>(titles);
        Collections.sort(list);
        return list;
    }

    /** Opens the POI list from the main page's third button and waits for its rows. */
    private ARListActivity openList(MainPageActivity main) {
        main.findViewById(R.id.btn3).performClick();
        ARListActivity list = follow(main, ARListActivity.class);
        // Polling until at least one row exists waits out the asynchronous fetch of the points; an
        // empty list would time out here.
        waitFor("the points", () -> rows(list).size() > 0);
        return list;
    }

    /** The list's rows as shown. */
    private static List<View> rows(ARListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.arListView);
        // Idling first lets posted adapter updates land; populateItems then lays out the ListView
        // so its children exist, since only laid-out rows are returned.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lv).populateItems();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            rows.add(lv.getChildAt(i));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> rowTitles(ARListActivity list) {
        List<String> titles = new ArrayList<String>();
        for (View row : rows(list)) {
            titles.add(text(row, R.id.title));
        }
        return titles;
    }

    /**
     * This is a depth-first, pre-order search that includes the root itself, so results come in
     * layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The map's markers, each a label with its title. */
    private static List<TextView> markers(Activity map) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first MapView is searched, and its descendant TextViews are taken as the
        // markers; get(0) throws if no MapView is in the window.
        return views(views(map.getWindow().getDecorView(), MapView.class).get(0), TextView.class);
    }

    private static List<String> texts(List<? extends TextView> views) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static List<ARMaker> arMarkers(Activity ar) {
        return views(ar.getWindow().getDecorView(), ARMaker.class);
    }

    private static List<String> names(List<ARMaker> markers) {
        List<String> names = new ArrayList<String>();
        for (ARMaker marker : markers) {
            // An AR marker's text is its name, a newline, then other lines, so the part before the
            // first newline is the name.
            names.add(marker.getText().toString().split("\n")[0]);
        }
        return names;
    }

    private static ARMaker arMarker(Activity ar, String name) {
        for (ARMaker marker : arMarkers(ar)) {
            // Matching on name plus newline keeps a name that is only a prefix of another from
            // picking the wrong marker.
            if (marker.getText().toString().startsWith(name + "\n")) {
                return marker;
            }
        }
        throw new AssertionError(name);
    }

    private static void tab(Activity screen, int index) {
        // Tab buttons are looked up by resource name, so index 0 is btn1; the idle lets the tab's
        // reload run before the caller asserts.
        int id = screen.getResources().getIdentifier("btn" + (index + 1), "id", screen.getPackageName());
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListNeedsAFixThenSortsTheTabsPointsByDistanceWithTurningArrows() throws Exception {
        MainPageActivity main = launch();
        // With no fix set yet, the list must toast and finish itself rather than show rows.
        main.findViewById(R.id.btn3).performClick();
        ARListActivity noFix = follow(main, ARListActivity.class);
        assertEquals("無法取得GPS資料,請確定GPS及網路已開啟", ShadowToast.getTextOfLatestToast());
        assertTrue(noFix.isFinishing());

        fix(DOOR_LAT, DOOR_LON);
        ARListActivity list = openList(main);
        for (int i = 0; i < TABS.length; i++) {
            int id = list.getResources().getIdentifier("btn" + (i + 1), "id", list.getPackageName());
            assertEquals(TABS[i], ((Button) list.findViewById(id)).getText().toString());
        }
        List<JSONObject> landmarks = points(6, DOOR_LAT, DOOR_LON);
        assertEquals(titles(landmarks), rowTitles(list));
        View first = rows(list).get(0);
        // The first landmark sits at the door coordinate itself, so its distance shows as 0m.
        assertEquals("0m", text(first, R.id.distance));
        // the phone's row layout
        assertEquals(18 * list.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) first.findViewById(R.id.title)).getTextSize(), 0.01);

        // Facing east, each arrow turns to its point's bearing less 90 degrees.
        Thread.sleep(600);
        // The sleep above lets real time pass before this event; an azimuth of 90 is east, so each
        // arrow's rotation is the point's bearing minus 90, e.g. a bearing of 30 gives -60.
        heading(90);
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(distance(landmarks.get(i), DOOR_LAT, DOOR_LON)[1] - 90,
                    rows.get(i).findViewById(R.id.imageView).getRotation(), 0.01);
        }

        tab(list, 1);
        assertEquals(titles(points(0, DOOR_LAT, DOOR_LON)), rowTitles(list));

        // Off campus, 1.1 km north of the door: the list sorts anew, metres and kilometres alike.
        tab(list, 0);
        // 0.01 degree of latitude is about 1.11 km, so a point near the door shows as 1.1km, here
        // at the fourth row of the re-sorted list.
        shadowOf(locationManager()).simulateLocation(location(DOOR_LAT + 0.01, DOOR_LON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles(points(6, DOOR_LAT + 0.01, DOOR_LON)), rowTitles(list));
        assertEquals("1.1km", text(rows(list).get(3), R.id.distance));

        ListView lv = (ListView) list.findViewById(R.id.arListView);
        // The second row is expected to be 圖書館, and the page receives its type as the string "6",
        // not an int.
        lv.performItemClick(rows(list).get(1), 1, 1);
        PoiContentViewActivity page = follow(list, PoiContentViewActivity.class);
        assertEquals("圖書館", page.getIntent().getStringExtra("title"));
        assertEquals("6", page.getIntent().getStringExtra("type"));
    }

    @Test
    public void theMapShowsTheTabsPointsAsMarkersWhoseInfoWindowsOpenTheirPage() {
        fix(DOOR_LAT, DOOR_LON);
        ARListActivity list = openList(launch());
        // Location not granted: the map shows all the same, without the my-location layer.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        list.findViewById(R.id.ar_map_icon).performClick();
        // Switching screens finishes the list instead of stacking it.
        assertTrue(list.isFinishing());
        ARMapV2Activity map = follow(list, ARMapV2Activity.class);
        // Both sides are sorted because the map has no meaningful marker order.
        assertEquals(sorted(titles(points(6, DOOR_LAT, DOOR_LON))), sorted(texts(markers(map))));

        // Tab 4 is btn5, which holds type 3, the group that includes 接駁車站.
        tab(map, 4);
        assertEquals(sorted(titles(points(3, DOOR_LAT, DOOR_LON))), sorted(texts(markers(map))));
        for (TextView marker : markers(map)) {
            if (marker.getText().toString().equals("接駁車站")) {
                marker.performClick();
            }
        }
        PoiContentViewActivity page = follow(map, PoiContentViewActivity.class);
        assertEquals("接駁車站", page.getIntent().getStringExtra("title"));
        // Coordinates travel to the page as strings, as formatted by the app.
        assertEquals("24.2305", page.getIntent().getStringExtra("latitude"));
        assertEquals(point("接駁車站").optString("description"), page.getIntent().getStringExtra("description"));
    }

    @Test
    public void theArViewShowsThePreviewAndMarkersPlacedByTheHeadingOverATurningRadar() {
        fix(DOOR_LAT, DOOR_LON);
        ARListActivity list = openList(launch());
        list.findViewById(R.id.ar_view_icon).performClick();
        ARViewActivity ar = follow(list, ARViewActivity.class);

        // The surface comes up: the rear camera previews on it.
        CustomCameraView cameraView = views(ar.getWindow().getDecorView(), CustomCameraView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        // The callbacks are copied before the loop so that a callback changing the holder's list
        // cannot disturb the iteration; surfaceCreated must run before emitSurfaceChanged for the
        // camera to start previewing.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, cameraView.getWidth(), cameraView.getHeight());
        // The camera is read from the view's private field "camera", so a rename there breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(cameraView, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        List<JSONObject> landmarks = points(6, DOOR_LAT, DOOR_LON);
        assertEquals(titles(landmarks), names(arMarkers(ar)));
        // Facing the tower square, its marker stands in the middle; turned away, it is gone.
        float bearing = distance(point("鐘塔廣場"), DOOR_LAT, DOOR_LON)[1];
        heading(bearing);
        ARMaker tower = arMarker(ar, "鐘塔廣場");
        assertEquals(View.VISIBLE, tower.getVisibility());
        int screenWidth = ar.getWindowManager().getDefaultDisplay().getWidth();
        // The marker's horizontal centre must be within 2 px of the screen's middle when the phone
        // faces its bearing exactly.
        assertEquals(screenWidth / 2, (tower.getLeft() + tower.getRight()) / 2, 2);
        // Turning 180 degrees puts the point behind the phone, so its marker is expected to be
        // hidden rather than removed.
        heading(bearing + 180);
        assertEquals(View.INVISIBLE, tower.getVisibility());

        // The radar: the farthest point's dot straight up when faced, to the left once turned right.
        int rx = ImageTool.dip2px(ar, 10), ry = ImageTool.dip2px(ar, 65);
        // The radar's centre is taken as the screen's centre shifted by half of each dip offset,
        // e.g. a 480 px wide screen with rx of 20 gives cx = 250.
        float cx = (ar.augScreen.getWidth() + rx) / 2f, cy = (ar.augScreen.getHeight() + ry) / 2f;
        heading(bearing);
        // Facing the bearing, a dot lies on the vertical through the centre and more than 10 px
        // above it; after turning 90 degrees right it lies on the horizontal, more than 10 px
        // left.
        assertTrue(hasDot(radarDots(ar), dot -> Math.abs(dot.centerX - cx) < 0.5 && dot.centerY < cy - 10));
        heading(bearing + 90);
        assertTrue(hasDot(radarDots(ar), dot -> Math.abs(dot.centerY - cy) < 0.5 && dot.centerX < cx - 10));

        // Another tab; a tap on one of its markers opens the point's page.
        tab(ar, 1);
        assertEquals(titles(points(0, DOOR_LAT, DOOR_LON)), names(arMarkers(ar)));
        // Facing the point first places its marker on screen so the click lands on a visible view.
        heading(distance(point("美食街"), DOOR_LAT, DOOR_LON)[1]);
        arMarker(ar, "美食街").performClick();
        PoiContentViewActivity page = follow(ar, PoiContentViewActivity.class);
        assertEquals("美食街", page.getIntent().getStringExtra("title"));
        assertEquals("24.2295", page.getIntent().getStringExtra("latitude"));
        assertEquals("120.5800", page.getIntent().getStringExtra("longitude"));
    }

    /** The radar's dots (its small circles) as drawn now. */
    private static List<ShadowCanvas.CirclePaintHistoryEvent> radarDots(ARViewActivity ar) {
        View radar = ar.augScreen;
        // Drawing onto a fresh bitmap canvas gives a new shadow history, so only the circles of
        // this draw are seen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888));
        radar.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        List<ShadowCanvas.CirclePaintHistoryEvent> dots = new ArrayList<ShadowCanvas.CirclePaintHistoryEvent>();
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            // Circles smaller than a tenth of the radar's height count as dots; larger ones are
            // taken to be the radar's own rings.
            if (drawn.getDrawnCircle(i).radius < radar.getHeight() / 10f) {
                dots.add(drawn.getDrawnCircle(i));
            }
        }
        // An empty result fails here, so hasDot never passes or fails vacuously on nothing drawn.
        assertFalse(dots.isEmpty());
        return dots;
    }

    private static boolean hasDot(List<ShadowCanvas.CirclePaintHistoryEvent> dots,
            java.util.function.Predicate<ShadowCanvas.CirclePaintHistoryEvent> where) {
        return dots.stream().anyMatch(where);
    }

    @Test
    public void eachViewOpensTheOthersWithTheSamePointsAndType() {
        fix(DOOR_LAT, DOOR_LON);
        ARListActivity list = openList(launch());
        // Tab 5 is btn6, holding type 4; the map must open on that same type.
        tab(list, 5);
        list.findViewById(R.id.ar_map_icon).performClick();
        ARMapV2Activity map = follow(list, ARMapV2Activity.class);
        assertEquals(sorted(titles(points(4, DOOR_LAT, DOOR_LON))), sorted(texts(markers(map))));

        tab(map, 6);
        map.findViewById(R.id.ar_view_icon).performClick();
        // Each switch between views finishes the screen it leaves.
        assertTrue(map.isFinishing());
        ARViewActivity ar = follow(map, ARViewActivity.class);
        // Tab 6 is btn7, holding type 5, and the AR view keeps the list's distance order, unlike
        // the map.
        assertEquals(titles(points(5, DOOR_LAT, DOOR_LON)), names(arMarkers(ar)));

        tab(ar, 4);
        ar.findViewById(R.id.ar_list_icon).performClick();
        assertTrue(ar.isFinishing());
        list = follow(ar, ARListActivity.class);
        List<String> stops = titles(points(3, DOOR_LAT, DOOR_LON));
        assertEquals(stops, rowTitles(list));

        list.findViewById(R.id.ar_view_icon).performClick();
        ar = follow(list, ARViewActivity.class);
        assertEquals(stops, names(arMarkers(ar)));
        ar.findViewById(R.id.ar_map_icon).performClick();
        map = follow(ar, ARMapV2Activity.class);
        assertEquals(sorted(stops), sorted(texts(markers(map))));
        map.findViewById(R.id.ar_list_icon).performClick();
        list = follow(map, ARListActivity.class);
        assertEquals(stops, rowTitles(list));
        // After the full round of list, map and AR views, the points were fetched only once, so
        // the screens share one loaded set.
        assertEquals(1, Collections.frequency(server.requests, "GET /poi"));
    }

    @Test
    public void thePoiPageShowsItsTextPicturesStreetViewAndRouteWithTheBarHiddenForLandmarks() {
        fix(DOOR_LAT, DOOR_LON);
        ARListActivity list = openList(launch());
        ListView lv = (ListView) list.findViewById(R.id.arListView);
        // The library's row is found by title instead of assuming its position.
        int library = rowTitles(list).indexOf("圖書館");
        lv.performItemClick(rows(list).get(library), library, library);
        PoiContentViewActivity page = follow(list, PoiContentViewActivity.class);
        PoiCoverGallery gallery = (PoiCoverGallery) page.findViewById(R.id.gallery);
        waitFor("the pictures", () -> gallery.getAdapter() != null);
        // The library's gallery holds two pictures, one for each image the server was asked for.
        assertEquals(2, gallery.getAdapter().getCount());
        ImageView picture = (ImageView) gallery.getAdapter().getView(1, null, gallery);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        assertTrue(server.requests.contains("GET /image/poi_03.png"));
        assertTrue(server.requests.contains("GET /image/poi_03b.png"));
        // The text page is a WebView filled with loadDataWithBaseURL, so its HTML is read from the
        // shadow.
        String html = shadowOf((WebView) page.findViewById(R.id.text01)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("圖書館"));
        assertTrue(html.contains(point("圖書館").optString("description")));

        // A landmark: no function bar and no street view; the route starts at the GPS fix.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.functionBar).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn1).getVisibility());
        page.findViewById(R.id.btn2).performClick();
        Intent route = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());
        // The start address is the fix written as Java prints doubles, so 24.2270 shows as 24.227
        // and 120.5780 as 120.578.
        assertEquals("http://maps.google.com/maps?f=d&saddr=24.227%20120.578&daddr=24.2292%20120.5773&hl=en",
                route.getDataString());
        // With the GPS provider disabled, the route button toasts instead of starting maps; it is
        // re-enabled so the remaining steps have a fix again.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.findViewById(R.id.btn2).performClick();
        assertEquals("無法取得GPS資料,請檢查GPS是否開啟", ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // A place to eat: the bar, and 街景 opening its street view page.
        tab(list, 1);
        // The first row of type 0 nearest the door is expected to be 第一學生餐廳.
        lv.performItemClick(rows(list).get(0), 0, 0);
        page = follow(list, PoiContentViewActivity.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.functionBar).getVisibility());
        Button street = (Button) page.findViewById(R.id.btn1);
        assertEquals("街景", street.getText().toString());
        street.performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("第一學生餐廳", web.getStringExtra("title"));
        // The street-view page is given inline HTML that must carry the point's coordinates in a
        // LatLng.
        assertTrue(web.getStringExtra("loadData").contains("google.maps.LatLng(24.2278, 120.5768)"));
    }

    @Test
    public void theListFallsBackOnItsCachedPointsAndHidesWhatThePhoneLacks() throws Exception {
        fix(DOOR_LAT, DOOR_LON);
        MainPageActivity main = launch();
        // This first open fetches the points and lets the app cache them for the offline cases
        // below.
        openList(main);
        List<String> landmarks = titles(points(6, DOOR_LAT, DOOR_LON));

        // The server down: the cached points, and the retry dialog, whose retry reads them anew.
        server.stop();
        ARListActivity list = openList(main);
        // With the server stopped, the rows must still come from the cache while the retry dialog
        // shows.
        waitFor("the retry dialog", () -> shownDialog("目前連線錯誤"));
        assertEquals(landmarks, rowTitles(list));
        // A new server is started so the retry's request is recorded by it; its requests then
        // contain GET /poi only if the retry fetched again.
        server = SchoolServer.start(serverKeyYear());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the points anew", () -> server.requests.contains("GET /poi"));

        // No network: the cached points and the network tip; neither compass nor camera: no
        // arrows and no AR entry.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(sensorManager()).removeSensor(orientation);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        list = openList(main);
        waitFor("the network tip", () -> shownDialog("貼心小提示"));
        assertEquals(landmarks, rowTitles(list));
        // Without an orientation sensor each row's arrow is made invisible, and without a camera
        // the AR entry is removed from the layout.
        assertEquals(View.INVISIBLE, rows(list).get(0).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ar_view_layout).getVisibility());
    }
}
