/*
 * Seeds and starts the local server first and writes its port into the static AppHelper.serverUrl
 * before the activity is built, so that setting is in place before any activity code runs. The
 * window's texts are printed and its pixels drawn only after setup and a run of the main looper.
 * The finally block stops the server even if one of those steps throws.
 */
package money.com.cwinvoice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.prefs.AppHelper;
import money.com.cwinvoice.activity.MainActivity;
import server.StandInServer;

/**
 * The README's start: Robolectric is the host. It runs the stand-in server on this machine, lets
 * MyApplication start from the manifest, points the app's server setting at the stand-in, starts
 * MainActivity through its launcher intent, runs the main looper, then prints the texts on screen
 * and writes target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        server.seedDemo();
        // Without a server.port system property, 0 is passed; the URL uses the port that start
        // returns, not the property.
        int port = server.start(Integer.getInteger("server.port", 0));
        AppHelper.serverUrl = "http://127.0.0.1:" + port;
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() runs create, start, postCreate, resume and visible, so the decor view is
            // attached and laid out before it is read below.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Runs what was posted to the main looper during setup, so the printed texts and the
            // picture show its effects.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Server " + AppHelper.serverUrl + "; on screen:");
            printTexts(root);
            // The qualifier gives a 720 by 1280 pixel screen (360dp by 640dp at xhdpi's factor of
            // 2); NATIVE graphics mode makes draw put real pixels into the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window drawn to target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first in child order; returning at a view that is not VISIBLE (INVISIBLE or GONE) also
     * skips its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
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
