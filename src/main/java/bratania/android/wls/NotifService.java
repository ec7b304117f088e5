/*
 * Posts and cancels notifications on request as a WakeLockService subclass. IntentBuilder's
 * factory methods build Intents that carry an action, a notification, a tag and an id.
 * onStartCommand maps the notify action to a Notifier and the two cancel actions to a Canceller,
 * then passes the handler to executeCommand. Each handler reads its extras, calls
 * NotificationManager and then calls sendPostPendingIntents, but only if nothing threw. Intents
 * with any other action, and null intents, go to the base class.
 */
package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Posts and cancels notifications.
 *
 */
public class NotifService extends WakeLockService {

    private final static String CLASSNAME = NotifService.class.getName();

    public static final String ACTION_NOTIFY = CLASSNAME + ".NOTIFY";
    public static final String ACTION_CANCEL = CLASSNAME + ".CANCEL";
    public static final String ACTION_CANCEL_ALL = CLASSNAME + ".CANCEL_ALL";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = Notification.class)
    public static final String EXTRA_NOTIFICATION = CLASSNAME + ".NOTIFICATION";
    @Param(type = Param.Type.INPUT,
            dataTypes = String.class)
    public static final String EXTRA_TAG = CLASSNAME + ".TAG";

    /**
     * Private, so the id can only be set through IntentBuilder.setId, and readers default it to 0
     * when it is missing.
     */
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = int.class)
    private static final String EXTRA_ID = CLASSNAME + ".ID";

    private class Notifier extends CommandHandler {

        public Notifier(final @NonNull Intent intent, final int flags, final int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                Notification notif = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                int id = getIntent().getIntExtra(EXTRA_ID, 0);
                NotificationManager notifMan = (NotificationManager) NotifService.this.getSystemService(NOTIFICATION_SERVICE);
                // A null or empty tag uses the id-only overload. The tag and id together identify
                // a notification, so a later cancel must use the same pair: tag null with id 7
                // posts id 7, which newCanceller(context, 7) then removes.
                if (TextUtils.isEmpty(tag))
                    notifMan.notify(id, notif);
                else
                    notifMan.notify(tag, id, notif);

                // Reached only when notify returned normally; if it throws, the error is logged
                // and the post pending intents are not sent.
                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }

    }// Notifier

    private class Canceller extends CommandHandler {
        /**
         * Shadows the outer CLASSNAME, so the unknown-action log names Canceller.
         */
        private final String CLASSNAME = Canceller.class.getName();

        public Canceller(final @NonNull Intent intent, final int flags, final int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                NotificationManager notifMan = (NotificationManager) NotifService.this.getSystemService(NOTIFICATION_SERVICE);
                String action = getIntent().getAction();
                // The same tag rule as Notifier applies: an empty tag cancels by id alone, so a
                // notification posted with a tag must be cancelled with that tag.
                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);
                    if (TextUtils.isEmpty(tag))
                        notifMan.cancel(id);
                    else
                        notifMan.cancel(tag, id);
                } else if (ACTION_CANCEL_ALL.equals(action))
                    notifMan.cancelAll();
                else {
                    // An unknown action returns early, so no post pending intents are sent for it.
                    Log.e("WLS::AA65E7A2::12.16.0", CLASSNAME + "#run() >> unknown action: " + action);
                    return;
                }

                sendPostPendingIntents();
            } catch (Throwable t) {
                Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
            }
        }

    }// Canceller

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is left to the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (ACTION_NOTIFY.equals(action))
            executeCommand(new Notifier(intent, flags, startId));
        else if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action))
            executeCommand(new Canceller(intent, flags, startId));
        else
            return super.onStartCommand(intent, flags, startId);

        // Handled commands return START_NOT_STICKY, so the system does not restart the service for
        // them after it is killed.
        return START_NOT_STICKY;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public static @NonNull IntentBuilder newNotifier(final @NonNull Context context,
                                                         final @NonNull Notification notif, final @Nullable String tag, final int id) {
            // Chains setNotif, setTag and setId. A null tag is stored as a null extra and read
            // back as null, which selects the id-only notify overload.
            return new IntentBuilder(context, ACTION_NOTIFY)
                    .setNotif(notif).setTag(tag).setId(id);
        }

        public static @NonNull IntentBuilder newNotifier(final @NonNull Context context, final @NonNull Notification notif, final int id) {
            return newNotifier(context, notif, null, id);
        }

        public static @NonNull IntentBuilder newCanceller(final @NonNull Context context,
                                                          final @Nullable String tag, final int id) {
            return new IntentBuilder(context, ACTION_CANCEL).setTag(tag).setId(id);
        }

        public static @NonNull IntentBuilder newCanceller(final @NonNull Context context, final int id) {
            return newCanceller(context, null, id);
        }

        public static @NonNull IntentBuilder newAllCanceller(final @NonNull Context context) {
            // No tag or id is set, since cancelAll needs neither.
            return new IntentBuilder(context, ACTION_CANCEL_ALL);
        }

        /**
         * Private, so intents are only built through the factory methods above, each with one of
         * the three actions.
         */
        private IntentBuilder(final @NonNull Context context, @NonNull String action) {
            super(context, NotifService.class, action, null);
            setAutoBuildUriForPendingIntent(true);
        }// IntentBuilder()

        /**
         * T is chosen by the caller and the unchecked cast returns this builder, so a subclass can
         * keep chaining its own setters. A T that this builder is not an instance of fails with
         * ClassCastException at the call site.
         */
        public @NonNull
        <T extends IntentBuilder> T setNotif(final @NonNull Notification notif) {
            getIntent().putExtra(EXTRA_NOTIFICATION, notif);
            //noinspection unchecked
            return (T) this;
        }// setNotif()

        public @NonNull
        <T extends IntentBuilder> T setTag(final @Nullable String tag) {
            getIntent().putExtra(EXTRA_TAG, tag);
            //noinspection unchecked
            return (T) this;
        }// setTag

        public @NonNull
        <T extends IntentBuilder> T setId(final int id) {
            getIntent().putExtra(EXTRA_ID, id);
            //noinspection unchecked
            return (T) this;
        }// setId()

    }// IntentBuilder

}
