/*
 * Shows a long toast for a string resource id that a caller puts in a start intent.
 * startToShowLongToast builds that intent with WakeLockService.IntentBuilder and starts the
 * service, and onStartCommand shows the toast and stops the service for that start.
 */
package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Shows toasts for callers that may be gone by then, such as an activity that finishes right after.
 */
public class ToastsService extends Service {

    private static final String CLASSNAME = ToastsService.class.getName();

    private static final String ACTION_SHOW_LONG_TOAST = CLASSNAME + ".SHOW_LONG_TOAST";
    @Param(type = Param.Type.INPUT,
            required = true,
            dataTypes = int.class)
    private static final String EXTRA_STRING_RES_ID = CLASSNAME + ".STRING_RES_ID";

    /**
     * Shows the string as a {@link Toast#LENGTH_LONG} toast.
     */
    public static void startToShowLongToast(@NonNull Context context, int stringResId) {
        final WakeLockService.IntentBuilder builder = new WakeLockService.IntentBuilder(context, ToastsService.class,
                ACTION_SHOW_LONG_TOAST, null);
        builder.getIntent().putExtra(EXTRA_STRING_RES_ID, stringResId);
        builder.start();
    }//startToShowLongToast()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a restart, or another action shows nothing but still reaches
        // stopSelf.
        if (intent != null && ACTION_SHOW_LONG_TOAST.equals(intent.getAction()))
            Toast.makeText(getApplicationContext(), intent.getIntExtra(EXTRA_STRING_RES_ID, 0), Toast.LENGTH_LONG).show();
        // Stopping by start id leaves the service running if a later start request has already
        // arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }//onStartCommand()

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so bindService calls get no binder.
        return null;
    }//onBind()

}
