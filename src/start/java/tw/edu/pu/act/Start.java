package tw.edu.pu.act;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.AddressGeocoder;
import school.server.StartServices;

/**
 * The start: runs the app from SplashActivity under Robolectric, as a phone's launcher would,
 * against the stand-in school server, with a GPS fix at the school door, the phone's calendar and
 * its Geocoder; grants what the main page asks for, as a user would; saves
 * the screen it reaches under target/start/ and prints its texts. -Dbutton=btnN taps one of the
 * main page's buttons and does the same for the screen that opens. Not part of the test run:
 * mvn -B test -Dtest=Start [-Dbutton=btn3]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AddressGeocoder.class)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        host.PhoneCalendar.install();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(app().getString(R.string.school_door_latitude)));
        here.setLongitude(Double.parseDouble(app().getString(R.string.school_door_longitude)));
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity screen = launch();
        waitFor("the device's registration", () -> !server.part(StartServices.class).devices.isEmpty());
        show(screen, "main_page");
        System.out.println("The server has registered the devices " + server.part(StartServices.class).devices.keySet());
        String button = System.getProperty("button");
        if (button != null && !button.isEmpty()) {
            screen.findViewById(screen.getResources().getIdentifier(button, "id", screen.getPackageName())).performClick();
            waitFor("a screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
            String name = shadowOf(screen).peekNextStartedActivity().getComponent().getClassName();
            Activity next = follow(screen, Class.forName(name).asSubclass(Activity.class));
            long settle = System.currentTimeMillis() + 3000;
            waitFor("the screen to settle", () -> System.currentTimeMillis() > settle);
            show(next, button + "_" + next.getClass().getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ", saved as " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
