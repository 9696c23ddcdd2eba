/*
 * Robolectric tests that walk from the about-the-school list into the school song player, the
 * online exhibition gallery and the standalone zoom screen. A create listener on ShadowMediaPlayer
 * records each MediaPlayer the app builds, so a test picks a player by creation order and reads
 * its shadow state. The tests rely on the base class's launch, follow, waitFor, server and
 * shownDialog helpers and on the static open, rows and text helpers from NewsTest. Gestures are
 * built as raw MotionEvents by touch, and doubleTap chains two taps.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.edu.pu.act.NewsTest.open;
import static tw.edu.pu.act.NewsTest.rows;
import static tw.edu.pu.act.NewsTest.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tw.edu.pu.view.ReflectionImage;
import tw.edu.pu.view.ZoomImageBox;
import tw.edu.pu.view.ZoomImageView;

/** The school song, the online gallery and the image zoom. */
public class NewsGalleryTest extends AppTestBase {
    /**
     * JUnit makes a fresh test instance per test, so index 0 is always the first player created
     * within the running test.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void recordPlayers() {
        // Every sound is a minute long; each player that the app makes is kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // Both the listener and state() lock the list, so a read sees additions made from
        // whichever thread builds the player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(player);
            }
        });
    }

    /**
     * Returns the shadow state of the n-th player created; players.get throws if that player does
     * not exist yet, so callers first wait for the screen to wire up its audio.
     */
    private ShadowMediaPlayer.State state(int player) {
        synchronized (players) {
            return shadowOf(players.get(player)).getState();
        }
    }

    /**
     * Opens the about list from the main page's btn2 and waits for its five rows. Row 1 is the
     * school song and row 4 the online gallery, the positions the tests click.
     */
    private AboutSchoolActivity about() {
        MainPageActivity main = launch();
        main.findViewById(R.id.btn2).performClick();
        AboutSchoolActivity about = follow(main, AboutSchoolActivity.class);
        waitFor("the about list", () -> ((ListView) about.findViewById(R.id.listView)).getCount() == 5);
        return about;
    }

    /**
     * The drawable resource id that the view's current background was inflated from, so it can be
     * compared with R.drawable ids.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theSchoolSongPlaysPausesResumesSetsTheVolumeAndShowsBothLyrics() {
        AboutSchoolActivity about = about();
        shadowOf((ListView) about.findViewById(R.id.listView)).performItemClick(1);
        ActivityController<SchoolSongActivity> controller = open(about, SchoolSongActivity.class);
        SchoolSongActivity song = controller.get();
        assertEquals("校歌", text(song, R.id.title_txt));
        Button play = (Button) song.findViewById(R.id.btnPlay);
        // The play button gets its listener once the player is set up, so this wait guards the
        // reads of players.get(0) below.
        waitFor("the player", () -> play.hasOnClickListeners());
        assertEquals(DataSource.toDataSource("android.resource://" + song.getPackageName() + "/" + R.raw.pu),
                shadowOf(players.get(0)).getDataSource());
        // The song starts by itself, with no click.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));

        // Each click toggles the player, and the background shows what the next click does:
        // audio_play while paused, audio_pause while playing.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
        assertEquals(R.drawable.audio_play, background(play));
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
        assertEquals(R.drawable.audio_pause, background(play));

        AudioManager audio = (AudioManager) song.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) song.findViewById(R.id.seekBar);
        // The volume bar's range is the music stream's full range, so one bar step is one volume
        // unit.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A DPAD_RIGHT key press moves the bar one step, and the expected before + 1 holds only if
        // that step is one unit and the stream was below its maximum.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        WebView lyrics = (WebView) song.findViewById(R.id.webView);
        // The lyric_e page loads first; btn2 switches to lyric_c and btn1 back again.
        assertEquals("file:///android_asset/lyric_e.html", shadowOf(lyrics).getLastLoadedUrl());
        song.findViewById(R.id.btn2).performClick();
        assertEquals("file:///android_asset/lyric_c.html", shadowOf(lyrics).getLastLoadedUrl());
        song.findViewById(R.id.btn1).performClick();
        assertEquals("file:///android_asset/lyric_e.html", shadowOf(lyrics).getLastLoadedUrl());

        // Pausing the activity through its controller also pauses the player.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
    }

    private static int width(ImageView view) {
        // Yields 0 while the view has no bitmap yet, so polling waits can call it before a
        // download finishes without a ClassCastException.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private boolean asked(String request) {
        // Matches the exact request line, taking the server's lock while it reads the recorded
        // requests.
        synchronized (server) {
            return server.requests.contains(request);
        }
    }

    @Test
    public void theOnlineGalleryShowsExhibitionsPicturesWithAudioTheirZoomAndTheGrid() throws Exception {
        AboutSchoolActivity about = about();
        shadowOf((ListView) about.findViewById(R.id.listView)).performItemClick(4);
        GalleryListActivity exhibitions = follow(about, GalleryListActivity.class);
        ListView list = (ListView) exhibitions.findViewById(R.id.viewAllGalleryView);
        // The adapter is set only after the download, so a null check comes before the count.
        waitFor("the exhibitions", () -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals(List.of("春季校園藝術展", "師生攝影展"), rows(list, "name"));
        assertEquals(List.of("展覽圖片數量:3", "展覽圖片數量:1"), rows(list, "count"));

        // The cover-flow: downloaded thumbnails with their reflection, the name, the description and the audio.
        shadowOf(list).performItemClick(0);
        GalleryActivity pictures = follow(exhibitions, GalleryActivity.class);
        assertEquals("春季校園藝術展", text(pictures, R.id.title_txt));
        Gallery cover = (Gallery) pictures.findViewById(R.id.gallery);
        // The thumbnail is ready once the selected child is a ReflectionImage whose bitmap is 640
        // wide.
        waitFor("the first thumbnail", () -> cover.getSelectedView() instanceof ReflectionImage
                && width((ImageView) cover.getSelectedView()) == 640);
        Bitmap shown = ((BitmapDrawable) ((ImageView) cover.getSelectedView()).getDrawable()).getBitmap();
        // 724 = the 480-row picture + a 4-row gap + a 240-row reflection, half the picture's
        // height.
        assertEquals(480 + 4 + 240, shown.getHeight());
        // The thumbnail is stored in the files dir under an s_ prefix, and its request carries a
        // width parameter after &w=.
        assertTrue(new File(pictures.getFilesDir(), "s_gallery_1.png").exists());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /image/gallery_1.png&w=")));
        assertEquals("湖畔晨光", text(pictures, R.id.galleryTitle));
        assertEquals("油畫，描繪清晨的校園湖畔。", text(pictures, R.id.galleryDesc));

        Button music = (Button) pictures.findViewById(R.id.btMusic);
        // Waits for both the button's listener and a created player, because players.get(0) below
        // would throw without one.
        waitFor("the audio", () -> music.hasOnClickListeners() && !players.isEmpty());
        assertEquals(View.VISIBLE, music.getVisibility());
        // The exhibition's sound is streamed from the server's /image/ path, not bundled.
        assertEquals(DataSource.toDataSource(pictures, Uri.parse("https://localhost:8443/image/gallery_1.wav")),
                shadowOf(players.get(0)).getDataSource());
        assertTrue(school.server.SchoolServer.file("images/gallery_1.wav") != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
        music.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));

        // Scrolled far on and back, the cover-flow keeps no thumbnail beyond the shown ones.
        cover.setSelection(7);
        // Waiting until the first visible position passes 2 ensures the selection really scrolled
        // before it goes back.
        waitFor("position 7", () -> cover.getFirstVisiblePosition() > 2);
        cover.setSelection(1);
        waitFor("the second picture", () -> "林間小徑".equals(text(pictures, R.id.galleryTitle)));
        // dateCache is read by reflection and maps positions to thumbnails. Every key must be at
        // most two past the last visible position, and the message lists the keys if one is not.
        Map<Integer, Bitmap> thumbnails = ReflectionHelpers.getField(pictures, "dateCache");
        assertTrue(thumbnails.toString(), thumbnails.keySet().stream().allMatch(p -> p <= cover.getLastVisiblePosition() + 2));
        // The second picture brings no sound, so the music button hides for it.
        assertEquals(View.INVISIBLE, music.getVisibility());

        // A picture opens its zoom: the pages of the exhibition's pictures.
        cover.performItemClick(cover.getSelectedView(), cover.getSelectedItemPosition(), cover.getSelectedItemId());
        GalleryZoomImageActivity zoom = follow(pictures, GalleryZoomImageActivity.class);
        ZoomImageBox pages = (ZoomImageBox) zoom.findViewById(R.id.gallery);
        waitFor("the picture", () -> pages.getSelectedView() instanceof ZoomImageView);
        assertEquals("2 of 3", text(zoom, R.id.title_txt));
        assertEquals("水彩，校園後山的步道。", text(zoom, R.id.title));
        // The zoom asks for the full picture, with no width parameter.
        assertTrue(asked("GET /image/gallery_2.png"));
        assertEquals(View.INVISIBLE, zoom.findViewById(R.id.pw_spinner).getVisibility());
        // A short drag shows the next page's edge: the text stays this page's.
        float x = pages.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, 100));
        pages.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, x - 40, 100));
        pages.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_MOVE, x - 80, 100));
        // Child count plus first visible position reaching 3 means the view at index 2 is laid out
        // while page 2 stays selected.
        assertEquals(3, pages.getChildCount() + pages.getFirstVisiblePosition());
        assertEquals("2 of 3", text(zoom, R.id.title_txt));
        assertEquals("水彩，校園後山的步道。", text(zoom, R.id.title));
        // The finger returns to its start before lifting, so the page does not change;
        // setSelection then moves to the third page.
        pages.dispatchTouchEvent(touch(t, t + 60, MotionEvent.ACTION_MOVE, x, 100));
        pages.dispatchTouchEvent(touch(t, t + 80, MotionEvent.ACTION_UP, x, 100));
        pages.setSelection(2);
        waitFor("the third page", () -> "3 of 3".equals(text(zoom, R.id.title_txt)));
        assertEquals("版畫，黃昏時的鐘樓。", text(zoom, R.id.title));

        // See All: the grid of the pictures, whose cells open the zoom again.
        zoom.findViewById(R.id.btFunction).performClick();
        GalleryGridViewActivity all = follow(zoom, GalleryGridViewActivity.class);
        GridView grid = (GridView) all.findViewById(R.id.gridView);
        // The three cells are done only once their images are decoded at 320 px wide; the first
        // and last are checked.
        waitFor("the grid's pictures", () -> grid.getChildCount() == 3
                && width((ImageView) grid.getChildAt(0).findViewById(R.id.ItemImage)) == 320
                && width((ImageView) grid.getChildAt(2).findViewById(R.id.ItemImage)) == 320);
        // This exact line, without &w=, is the full picture, unlike the cover-flow's thumbnail
        // request for the same file.
        assertTrue(asked("GET /image/gallery_1.png"));
        shadowOf(grid).performItemClick(0);
        GalleryZoomImageActivity first = follow(all, GalleryZoomImageActivity.class);
        waitFor("the first page", () -> "1 of 3".equals(text(first, R.id.title_txt)));
        // Paged to the last picture and back to the first, the last one's bitmap is released.
        ZoomImageBox firstPages = (ZoomImageBox) first.findViewById(R.id.gallery);
        firstPages.setSelection(2);
        waitFor("the last page", () -> "3 of 3".equals(text(first, R.id.title_txt)));
        // The last page's bitmap is captured before paging away, so it can be checked after page 1
        // is shown again.
        Bitmap last = ((BitmapDrawable) ((ImageView) firstPages.getSelectedView()).getDrawable()).getBitmap();
        firstPages.setSelection(0);
        waitFor("the first page again", () -> "1 of 3".equals(text(first, R.id.title_txt)));
        assertTrue(last.isRecycled());
    }

    private GalleryActivity exhibition(String pictures) {
        // Builds the exhibition screen directly, with a JSON picture list as the picList extra,
        // skipping the exhibition list; setup runs it through create, start and resume.
        Intent intent = new Intent(app(), GalleryActivity.class);
        intent.putExtra("name", "新展覽");
        intent.putExtra("picList", pictures);
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    @Test
    public void anExhibitionWithoutPicturesOrWithASoundThatDoesNotPlayStaysOpen() {
        launch();
        // An empty JSON array must give a gallery with zero items rather than a crash.
        Gallery none = (Gallery) exhibition("[]").findViewById(R.id.gallery);
        waitFor("the empty gallery", () -> none.getCount() == 0);

        // A sound that the server does not have: its button does nothing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse("https://localhost:8443/image/gallery_5.wav")),
                new IOException("404"));
        GalleryActivity pictures = exhibition("[{\"name\": \"湖畔晨光\", \"pic\": \"gallery_1.png\", \"description\": \"油畫\", \"fileName\": \"gallery_5.wav\"}]");
        Button music = (Button) pictures.findViewById(R.id.btMusic);
        waitFor("the audio button", () -> music.hasOnClickListeners());
        music.performClick();
        // The background is still audio_pause, which shows the click left the button's state
        // unchanged.
        assertEquals(R.drawable.audio_pause, background(music));
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, with pointer ids 0, 1, and so on; a trailing
        // odd value is ignored. For example, (x - 50, y, x + 50, y) makes a two-finger event.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta state, button state, device id, edge flags and flags are all 0 and the precisions
        // are 1, from a touchscreen source.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private ZoomImageActivity zoom(String picture) {
        // Opens the single-picture zoom with the picture's file name and a fixed header.
        Intent intent = new Intent(app(), ZoomImageActivity.class);
        intent.putExtra("imgFileName", picture);
        intent.putExtra("header", "校園導覽圖");
        return Robolectric.buildActivity(ZoomImageActivity.class, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theZoomShowsTheServersPictureAStoredOneOrADrawableAndZoomsByPinchAndDoubleTap() throws Exception {
        launch();
        ZoomImageActivity zoom = zoom("gallery_3.png");
        assertEquals("校園導覽圖", text(zoom, R.id.title_txt));
        ZoomImageBox box = (ZoomImageBox) zoom.findViewById(R.id.gallery);
        waitFor("the picture", () -> box.getSelectedView() instanceof ZoomImageView);
        ZoomImageView picture = (ZoomImageView) box.getSelectedView();
        // getScaleRate is the fit scale, and the picture is settled once its scale reaches it.
        float fit = picture.getScaleRate();
        waitFor("the picture fitted", () -> picture.getScale() == fit);
        assertEquals(View.INVISIBLE, zoom.findViewById(R.id.pw_spinner).getVisibility());
        // The downloaded picture is stored in the files dir under its own name, and the
        // stored-picture case below relies on it.
        assertTrue(new File(zoom.getFilesDir(), "gallery_3.png").exists());
        assertTrue(asked("GET /image/gallery_3.png"));

        // Pinch out to twice the size, double tap back to the fit, double tap to the picture's own size.
        float x = box.getWidth() / 2f;
        float y = box.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x - 50, y));
        // The second pointer's index, 1, is packed into the action's pointer-index bits.
        box.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y));
        box.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, x - 50, y, x + 50, y));
        box.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y));
        assertEquals(2 * fit, picture.getScale(), 0.01f);
        box.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
        box.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x - 100, y));
        // Double taps toggle the scale: from 2 * fit back to the fit, then to 1, the picture's own
        // size.
        doubleTap(box, x, y);
        waitFor("the fit again", () -> picture.getScale() == fit);
        doubleTap(box, x, y);
        waitFor("the picture's own size", () -> picture.getScale() == 1f);

        // A stored picture is not asked for again; a drawable of that name is not asked for at all.
        int asked = server.requests.size();
        ZoomImageActivity stored = zoom("gallery_3.png");
        waitFor("the stored picture", () -> ((ZoomImageBox) stored.findViewById(R.id.gallery)).getSelectedView() instanceof ZoomImageView);
        // no_image.png resolves to a bundled drawable, so no download happens.
        ZoomImageActivity drawable = zoom("no_image.png");
        waitFor("the drawable", () -> ((ZoomImageBox) drawable.findViewById(R.id.gallery)).getSelectedView() instanceof ZoomImageView);
        assertEquals(asked, server.requests.size());

        // A stored picture that does not decode (as on a phone, not Robolectric's stand-in) is asked for again.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(new File(zoom.getFilesDir(), "gallery_2.png").toPath(), new byte[] {1, 2, 3});
        ZoomImageActivity broken = zoom("gallery_2.png");
        waitFor("the picture asked again", () -> ((ZoomImageBox) broken.findViewById(R.id.gallery)).getSelectedView() instanceof ZoomImageView);
        assertTrue(asked("GET /image/gallery_2.png"));

        // A picture that the server does not have brings the 照片傳輸中斷 dialog.
        zoom("missing.png");
        waitFor("the 照片傳輸中斷 dialog", () -> shownDialog("照片傳輸中斷"));
    }

    /**
     * Two 50 ms taps whose second down comes 100 ms after the first up, close enough to count as
     * one double tap.
     */
    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
        view.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, x, y));
    }
}
