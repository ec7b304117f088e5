/*
 * Shared part of the ad SDK stand-ins in stubs/ (AdMob, StartApp): the real SDKs are not served
 * here. An ad "loads" a moment later on the main thread and shows as a plain placeholder: a solid
 * shape with a word on it. Ads always fill, except for the networks that a test names in NO_FILL.
 */
package stand_ins;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class AdStandIns {

    public static final String AD_MOB = "AdMob";
    public static final String START_APP = "StartApp";

    /**
     * The networks whose ad requests fail to fill; only tests put names in it, to reach the
     * fallback paths.
     */
    public static final Set<String> NO_FILL = new HashSet<>();

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Answers an ad request of the network a moment later, on the main thread.
     */
    public static void load(String network, Runnable onFilled, Runnable onNotFilled) {
        // Posted without delay, so the answer runs on a later turn of the main loop, never within
        // this call.
        MAIN.post(NO_FILL.contains(network) ? onNotFilled : onFilled);
    }

    /**
     * @return the colour of the network's placeholders.
     */
    public static int color(String network) {
        return AD_MOB.equals(network) ? Color.rgb(26, 115, 232) : Color.rgb(245, 124, 0);
    }

    /**
     * @return a readable placeholder: the network's name and the kind of ad, in white, on a solid
     * shape of the network's colour.
     */
    public static TextView placeholder(Context context, String network, String kind) {
        final TextView view = new TextView(context);
        view.setText(network + " " + kind);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color(network));
        view.setGravity(Gravity.CENTER);
        final int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Shows a full-screen ad until the user closes it.
     *
     * @param onClosed run when the ad has closed.
     */
    public static void showFullScreen(Context context, String network, String kind,
                                      DialogInterface.OnDismissListener onClosed) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder(context, network, kind));
        dialog.setOnDismissListener(onClosed);
        dialog.show();
    }

    private AdStandIns() {
    }
}
