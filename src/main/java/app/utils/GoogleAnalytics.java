package app.utils;

import android.content.Context;
import android.text.TextUtils;

import app.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * To send events, use {@link #getTracker(Context)}.
 * You can also call {@link #sendScreenView(Context, Screen)}} to reduce your trouble because
 * the action sending screen view is very common.
 *
 */
public final class GoogleAnalytics {

    private static final String ID = "79e1e09d-dc1f767c-af214a46-3fc7ad34.GoogleAnalytics";

    /**
     * These strings are used when sending events to GA.
     * Note that this is event <b>category</b>, <b>NOT</b> Google analytics event.
     */
    public enum Category {
        USAGE,
    }// enum Category

    /**
     * You can add more screens by adding more corresponding titles.
     * <p>To check titles you set, sign-in to your Google Analytics account, at <a href="https://analytics.google.com">https://analytics.google.com</a>,
     * and then select <tt>Behavior</tt> -&gt; <tt>Overview</tt>, finally select <tt>Screen Name</tt> dimension
     * under <tt>Content</tt>.</p>
     */
    public enum Screen {
        HOME("Home"),
        APP_WIDGET_SETTINGS("App Widget Settings"),
        RADIO_REGIONS("Radio Regions"),
        RADIO_CHANNELS("Radio Channels"),
        FAVORITE_RADIO_CHANNELS("Favorite Radio Channels"),
        RADIO_CHANNEL_SEARCH("Radio Channel Search"),
        RADIO_PLAYER("Radio Player"),
        NEWS("News"),
        PODCASTS("Podcasts");

        @NonNull
        public final String title;

        Screen(@NonNull final String title) {
            this.title = title;
        }
    }// enum Screen

    /**
     * Holds one shared tracker for the process; it stays null while analytics is disabled or has
     * no tracking id.
     */
    private static final AtomicReference<Tracker> tracker = new AtomicReference<>();

    /**
     * Get the tracker for sending Google Analytics events.
     *
     * @param context the context.
     * @return the tracker. This returns {@code null} if Google Analytics tracker can not be
     * initialized for several reasons.
     */
    @Nullable
    public static Tracker getTracker(@NonNull final Context context) {
        Tracker result = tracker.get();
        if (result == null) {
            // When analytics is turned off in resources, nothing is created and every call returns
            // null.
            if (context.getResources().getBoolean(R.bool.google_analytics__enabled)) {
                final String trackingId = context.getString(R.string.google_analytics__tracking_id);
                if (!TextUtils.isEmpty(trackingId)) {
                    // The application context is used so the shared instance never holds on to an
                    // activity.
                    result = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext())
                                                                            .newTracker(trackingId);
                    // Two threads may each build a tracker; only the first stored one is kept and
                    // returned to both.
                    if (tracker.compareAndSet(null, result)) {
                        //do nothing. Return result.
                    } else {
                        // Another thread won the race, so its tracker is returned instead of this
                        // one.
                        result = tracker.get();
                    }
                }// if (!TextUtils.isEmpty(trackingId))
            }// if ()
        }// if (result == null)

        return result;
    }// getTracker()

    /**
     * This is just a shortcut to {@link #getTracker(Context)} following with
     * <pre>{@code
     * final Tracker tracker = getTracker(context);
     * tracker.setScreenName(screen.title);
     * tracker.send(new HitBuilders.ScreenViewBuilder().build());
     * }</pre>
     *
     * @param context the context.
     * @param screen  the screen you want to send to Google to.
     * @see #getTracker(Context)
     * @see Tracker#send(Map)
     * @see Screen
     */
    public static void sendScreenView(@NonNull final Context context, final Screen screen) {
        // Does nothing when no tracker is available; a null screen throws, since its title is
        // read.
        final Tracker tracker = getTracker(context);
        if (tracker != null) {
            tracker.setScreenName(screen.title);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }// sendScreenView()

    private GoogleAnalytics() {
    }// prevents instantiation

}// class GoogleAnalytics
