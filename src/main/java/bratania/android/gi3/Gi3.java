package bratania.android.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Global intents inside the app: broadcasts that reach only the receivers registered here, within
 * this process.
 */
public final class Gi3 {

    public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // Only receivers registered through registerReceiver in this process get it. Delivery is
        // later, on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver,
                                        @NonNull IntentFilter filter) {
        // The same process-wide instance is used for every context, so a receiver can be
        // unregistered with a context other than the one it was registered with.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Makes a filter for the given actions.
     *
     * @param dataScheme the data scheme to match, or {@code null} to match intents without data.
     */
    @NonNull
    public static IntentFilter newIntentFilter(@Nullable String dataScheme, @NonNull String... actions) {
        final IntentFilter result = new IntentFilter();
        for (final String action : actions) result.addAction(action);
        // With a scheme, only intents whose data has that scheme match; with none, only intents
        // without data match. For example, newIntentFilter("content", "a") matches action a with
        // content data.
        if (dataScheme != null) result.addDataScheme(dataScheme);
        return result;
    }

    private Gi3() {
    }

}
