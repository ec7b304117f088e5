package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import api3.Api3Server;
import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

/**
 * The app's start on this host (README: not part of the normal test run, whose class names end in
 * "Test"): the web service's stand-in serves on this machine, the system brings up the launcher
 * activity, whose splash hands over to MainActivity, and what the screen shows is printed and drawn
 * into {@code target/app-start.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Api3Server webService = Api3Server.start(SystemHelper.app().getResources().getInteger(R.integer.radio_web_service__port));
        try {
            // The binders are registered before the launch, so the app's bindService calls find
            // them.
            SystemHelper.serveBinder(RadioChannelPlayerService.class);
            SystemHelper.serveBinder(RadioChannelsUpdaterService.class);
            SystemHelper.app().startActivity(SystemHelper.app().getPackageManager()
                    .getLaunchIntentForPackage(SystemHelper.app().getPackageName()));
            final Activity splash = SystemHelper.startNextActivity();
            print("The launcher activity, " + splash.getClass().getSimpleName(), splash.getWindow().getDecorView());

            // The splash waits for its interstitial ad, which shows until its user closes it.
            while (shadowOf(SystemHelper.app()).peekNextStartedActivity() == null) {
                passTime();
                // Each pass checks the latest dialog. Dismissing it lets the splash go on to the
                // next activity, which ends the loop.
                final Dialog ad = ShadowDialog.getLatestDialog();
                if (ad != null && ad.isShowing()) {
                    print("Its interstitial ad, which its user closes", ad.getWindow().getDecorView());
                    ad.dismiss();
                }
            }

            final MainActivity main = SystemHelper.startNextActivity();
            final View screen = main.getWindow().getDecorView();
            // Until what it shows has settled (its lists loaded, its ads filled)
            List<String> shown = Screen.texts(screen);
            // Settled means 20 passes in a row with the same texts, which is 2 s of looper time
            // (20 × 100 ms). Any change resets the count.
            for (int same = 0; same < 20; ) {
                passTime();
                final List<String> now = Screen.texts(screen);
                same = now.equals(shown) ? same + 1 : 0;
                shown = now;
            }
            print("Then " + main.getClass().getSimpleName(), screen);

            // The screen must have been laid out. Bitmap.createBitmap throws
            // IllegalArgumentException on a zero width or height.
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            final File png = new File("target/app-start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Drawn into " + png.getAbsolutePath());
        } finally {
            webService.close();
        }
    }

    /**
     * Lets 100 ms go by on the main looper's clock, while the app's services, jobs and threads work.
     */
    private static void passTime() throws InterruptedException {
        // idleFor moves the main looper's clock on by 100 ms and runs what falls due. The real 50
        // ms sleep gives the app's own threads time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SystemHelper.runStartedServices();
        SystemHelper.runJobs();
        Thread.sleep(50);
    }

    private static void print(String title, View view) {
        System.out.println(title + ":");
        for (String text : Screen.texts(view)) System.out.println("    " + text);
    }

}
