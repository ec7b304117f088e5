package bratania.android.res.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Builds an {@link Intent} for a {@link android.app.Service}, then starts it or wraps it in a {@link PendingIntent}.
 */
public class ServiceBuilder {

    /**
     * Authority of the data URIs made by {@link #setAutoBuildUriForPendingIntent(boolean)}.
     */
    private static final String AUTO_URI_AUTHORITY = "service-builder.7d1c5b0e-3f4a-4c8e-9b62-1e0d2a9f6c55";

    @NonNull
    private final Context context;
    @NonNull
    private final Intent intent;
    private boolean autoBuildUriForPendingIntent;

    /**
     * @param context the context that starts the service.
     * @param intent  the intent to build on; {@link #getIntent()} returns this same object.
     */
    public ServiceBuilder(@NonNull Context context, @NonNull Intent intent) {
        this.context = context;
        this.intent = intent;
    }//ServiceBuilder()

    @NonNull
    public Context getContext() {
        return context;
    }//getContext()

    /**
     * @return the intent being built, which callers may change in place.
     */
    @NonNull
    public Intent getIntent() {
        return intent;
    }//getIntent()

    /**
     * Pending intents differ to the system only by action, data, type, class and categories, not by extras. With this
     * set, {@link #buildPendingIntent(int, int)} gives the intent a data URI made from all of its content (extras of
     * primitive and string types included), so that intents that differ only in those extras are not merged, while
     * an equal intent built again gets the same URI.
     */
    @NonNull
    public <T extends ServiceBuilder> T setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
        this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
        //noinspection unchecked
        return (T) this;
    }//setAutoBuildUriForPendingIntent()

    /**
     * @return a copy of the intent.
     */
    @NonNull
    public Intent build() {
        // Starting or wrapping a copy keeps later changes to the builder's intent from reaching an
        // intent that was already handed out.
        return new Intent(intent);
    }//build()

    /**
     * @return a {@link PendingIntent} that starts the service.
     * @see PendingIntent#getService(Context, int, Intent, int)
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        // This works on a copy, so the builder's own intent never gets the generated URI and the
        // next build hashes the original content.
        final Intent result = build();
        if (autoBuildUriForPendingIntent) {
            // toUri(0) writes action, data, categories, component and the primitive and string
            // extras into one string, and nameUUIDFromBytes hashes it into a name-based UUID.
            // Equal content therefore always gives the same path, and content that differs gives a
            // different one.
            final String content = result.toUri(0);
            // The existing data is already part of the hashed string and is replaced here. setData
            // also clears any type set on this copy.
            result.setData(new Uri.Builder().authority(AUTO_URI_AUTHORITY)
                    .appendPath(UUID.nameUUIDFromBytes(content.getBytes(Charset.forName("UTF-8"))).toString()).build());
        }
        return PendingIntent.getService(context, requestCode, result, flags);
    }//buildPendingIntent()

    /**
     * Starts the service; subclasses may start it another way.
     *
     * @see #startService()
     */
    @Nullable
    public ComponentName start() {
        return startService();
    }//start()

    /**
     * @see Context#startService(Intent)
     */
    @Nullable
    public ComponentName startService() {
        return context.startService(build());
    }//startService()

    /**
     * Starts the service as a foreground service from {@code SDK} 26 on (it must then call
     * {@link android.app.Service#startForeground(int, android.app.Notification)} soon), as a plain one below.
     */
    @Nullable
    public ComponentName startForeground() {
        // Context.startForegroundService exists only from API 26, so older devices take the plain
        // start.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.startForegroundService(build())
                : context.startService(build());
    }//startForeground()

}
