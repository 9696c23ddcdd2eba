/*
 * Checks the QR/barcode scanner on Robolectric's camera by drawing zxing-made codes into synthetic
 * NV21 preview frames and handing them to the camera's preview callback until the scanner acts.
 * scanner builds the capture activity, fires its surface callbacks by hand and waits for the GET
 * /qrlink read and its dialog to close; camera then reaches the Camera that CameraManager holds,
 * and frame sizes its buffer from that camera's preview size. One test sends a scanned ISBN back
 * to the library search as a result; the other checks that a link with the read prefix opens
 * WebActivity with the user's id, while another link goes to a plain ACTION_VIEW intent.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tw.edu.pu.zxing.camera.CameraManager;

/** The scanner on Robolectric's camera, which the test hands preview frames holding codes made with zxing. */
public class LibraryScanTest extends AppTestBase {

    /** Starts the scanner as the system would: its surface comes up and the prefix of the QR links arrives. */
    private ActivityController<QRCodeCaptureActivity> scanner(Intent intent) {
        // Robolectric's media player needs info for every data source it is given; this gives each
        // source a 60000 ms duration, so the scanner's player can load its sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(QRCodeCaptureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<QRCodeCaptureActivity> scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class, intent).setup();
        SurfaceView preview = (SurfaceView) scanner.get().findViewById(R.id.preview_view);
        // The callbacks are copied first, so a callback that adds or removes holder callbacks
        // while it runs cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Also waits for the latest dialog to close; this assumes some dialog was shown, or
        // getLatestDialog is null.
        waitFor("the QR prefix", () -> server.requests.contains("GET /qrlink") && !ShadowDialog.getLatestDialog().isShowing());
        return scanner;
    }

    private static Camera camera() {
        // Reads CameraManager's private "camera" field through reflection.
        return ReflectionHelpers.getField(CameraManager.get(), "camera");
    }

    /** A preview frame (NV21) of the camera's size, white, with the code (if any) in its middle. */
    private static byte[] frame(Camera camera, BarcodeFormat format, String text, int width, int height) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the
        // pixels, e.g. 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // Luma 0xff is white, and chroma 0x80 makes it neutral grey-free white.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
            // Centres the code: a 240-wide code in a 640-wide preview starts at column 200.
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only the luma byte is set to 0, which draws the module black.
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /** Hands the camera the frame until the scanner has read it and acted. */
    private void show(Camera camera, byte[] frame, BooleanSupplier acted) {
        waitFor("the code read", () -> {
            // The frame is handed again on every poll, so a frame the scanner skips is followed by
            // another until acted holds.
            shadowOf(camera).invokePreviewCallback(frame);
            return acted.getAsBoolean();
        });
    }

    /** Whether the scanner has just started something that the intent matches. */
    private static boolean started(QRCodeCaptureActivity scanner, Predicate<Intent> match) {
        // Peeking leaves the intent queued for the test to take with getNextStartedActivity.
        Intent intent = shadowOf(scanner).peekNextStartedActivity();
        return intent != null && match.test(intent);
    }

    @Test
    public void aScannedIsbnGoesBackToTheSearchWhichSearchesByIsbn() throws Exception {
        LibActivity lib = LibraryTest.menu(launch());
        LibraryTest.tap(lib, "館藏查詢");
        LibKeyWordActivity search = follow(lib, LibKeyWordActivity.class);
        // Drains the starts made so far, so the next one taken is the scan's.
        while (shadowOf(search).getNextStartedActivityForResult() != null) {
            // the starts so far
        }
        search.findViewById(R.id.btnScan).performClick();
        IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
        ActivityController<QRCodeCaptureActivity> controller = scanner(scan.intent);
        QRCodeCaptureActivity scanner = controller.get();
        assertEquals("請掃瞄ISBN", ((TextView) scanner.findViewById(R.id.title_txt)).getText().toString());

        // An EAN-13 barcode drawn 380×140; the scanner finishes once it has read it.
        show(camera(), frame(camera(), BarcodeFormat.EAN_13, "9789570001037", 380, 140), scanner::isFinishing);
        // Hands the scanner's result back to the search screen by hand.
        shadowOf(search).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.pause().stop().destroy();

        assertEquals("9789570001037", ((EditText) search.findViewById(R.id.edit1)).getText().toString());
        // The type spinner moves to position 2, and the search below uses the ISBN field.
        assertEquals(2, ((Spinner) search.findViewById(R.id.type)).getSelectedItemPosition());
        String url = shadowOf((android.webkit.WebView) search.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("?search_field=ISBN&search_input=9789570001037&"));
        // The URL is fetched through the app's ServerResource, so the server's search page must
        // list the book.
        assertTrue(fetch(url).contains("行動程式設計實務"));
    }

    @Test
    public void aQrLinkWithThePrefixOpensTheWebPageWithTheUserAndOtherLinksTheBrowser() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every player created is kept, so the last one can be checked for the beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainPageActivity main = launchSignedIn("s1110001");
        main.findViewById(R.id.btn15).performClick();
        ActivityController<QRCodeCaptureActivity> controller = scanner(shadowOf(main).getNextStartedActivity());
        QRCodeCaptureActivity scanner = controller.get();
        assertEquals("QR掃描", ((TextView) scanner.findViewById(R.id.title_txt)).getText().toString());

        // A frame without a code is passed over for the next one.
        Camera camera = camera();
        // A blank frame comes first: the scanner must skip it and go on to the coded frame.
        shadowOf(camera).invokePreviewCallback(frame(camera, null, null, 0, 0));
        show(camera, frame(camera, BarcodeFormat.QR_CODE, "https://localhost:8443/qrpage/event?id=7", 240, 240),
                () -> started(scanner, intent -> intent.getComponent() != null
                        && WebActivity.class.getName().equals(intent.getComponent().getClassName())));
        Intent web = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost:8443/qrpage/event?id=7", web.getStringExtra("url"));
        // The signed-in user's id goes along as postData.
        assertEquals("s1110001", web.getStringExtra("postData"));
        // The newest player was started: the scan played a sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        // Back at the scanner, another link opens as a web address.
        controller.pause().resume();
        show(camera(), frame(camera(), BarcodeFormat.QR_CODE, "https://www.example.org/page", 240, 240),
                () -> started(scanner, intent -> Intent.ACTION_VIEW.equals(intent.getAction())));
        Intent view = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/page", view.getDataString());
        controller.pause().stop().destroy();
    }
}
