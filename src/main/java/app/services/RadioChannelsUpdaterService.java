package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Constants;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads and updates radio channels.
 */
public class RadioChannelsUpdaterService extends WakeLockService {

    /**
     * Prefix for the log messages of the service, AllRegionsUpdater and the static count helper;
     * RegionUpdater declares its own ID, which hides this one inside that class.
     */
    private static final String ID = "01834efb-d13812bb-c3149f9a-03106286.RadioChannelsUpdaterService";
    /**
     * Namespace for every action and extra name below, so for example the all-regions action
     * becomes app.services.RadioChannelsUpdaterService.UPDATE_ALL_REGIONS.
     */
    private static final String CLASSNAME = RadioChannelsUpdaterService.class.getName();
    /**
     * Notification channel id: registered as a NotificationChannel on Android O and later, and
     * passed to the builder on every version.
     */
    private static final String NOTIFICATION_CHANNEL_UUID ="46ac5dac-b668-4881-996d-532fe041b106";

    /** Minimum period between two updates of a region, in milliseconds. */
    public static final long SERVER_SYNC_MIN_PERIOD = 300000L;

    /**
     * Matched in onStartCommand to run an AllRegionsUpdater; the intent needs no region id.
     */
    public static final String ACTION_UPDATE_ALL_REGIONS = CLASSNAME + ".UPDATE_ALL_REGIONS";

    /**
     * Matched in onStartCommand to run a RegionUpdater, which reads the region from
     * EXTRA_REGION_ID and falls back to -1 when it is missing.
     */
    public static final String ACTION_UPDATE_REGION = CLASSNAME + ".UPDATE_REGION";

    /**
     * Table-qualified column, needed because the count query joins radio_channels with regions;
     * RegionUpdater also uses it to build its per-region filter for that query.
     */
    private static final String RADIO_CHANNELS__COLUMN_REGION_ID = "radio_channels.region_id";

    /**
     * Optional. Type: {@code boolean}. <b>Default</b>: {@code false}.
     * <p/>
     * If true, the embedded databases are never used; data is always downloaded from the web service.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER =
            CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";

    /**
     * Optional. Type: {@code boolean}. <b>Default</b>: {@code false}.
     * <p/>
     * If true, do update now, ignore last update time. Be careful: {@link #SERVER_SYNC_MIN_PERIOD} will be
     * ignored.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_IGNORE_LAST_UPDATE = CLASSNAME + ".IGNORE_LAST_UPDATE";
    /** Default value of {@link #EXTRA_IGNORE_LAST_UPDATE}. */
    public static final boolean EXTRA_IGNORE_LAST_UPDATE_DEFAULT = false;

    /**
     * Optional. Type: {@code boolean}. <b>Default</b>: {@code true}.
     * <p/>
     * If {@code true}, update on both Wifi and mobile network if available. Otherwise, update only when Wifi is used.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";
    /** Default value of {@link #EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS} = {@value}. */
    public static final boolean EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE = true;

    /**
     * Optional. Type: {@code boolean}. <b>Default</b>: {@code false}.
     * <p/>
     * If {@code true}, only perform update when the regions table is empty.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ONLY_IF_EMPTY = CLASSNAME + ".UPDATE_ONLY_IF_EMPTY";

    /**
     * Optional. Type: {@code boolean}. <b>Default</b>: depends on settings/resources.
     * <p/>
     * If {@code true}, download channels of all regions right after the regions have been updated.
     *
     * @see #EXTRA_UPDATE_ONLY_IF_EMPTY
     * @see #EXTRA_REGION_ID
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_UPDATE_ALL_REGIONS_AT_ONCE = CLASSNAME + ".UPDATE_ALL_REGIONS_AT_ONCE";

    /**
     * Optional. Type: {@code long}.
     * <p/>
     * This extra is used to provide region which channels will be updated into the radio channels table. We'll
     * remove all channels for that region first, and then add new ones.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";

    /**
     * True while an AllRegionsUpdater runs. run takes it with compareAndSet(false, true), so a
     * second all-regions request made meanwhile returns at once, and it is released in run's
     * finally block.
     */
    private final AtomicBoolean allRegionsUpdaterFlag = new AtomicBoolean(false);
    /**
     * Ids of the regions whose RegionUpdater is working. run checks it, adds its id and removes it
     * in finally. Being a CopyOnWriteArrayList, it takes those calls from several tasks without
     * extra locking, and RegionUpdater also uses it as the monitor that serializes channel writes.
     */
    private final List<Long> regionUpdaters = new CopyOnWriteArrayList<>();

    /** Checks whether updating from the web service is enabled in resources. */
    public static boolean isEnabled(@NonNull Context context) {
        // False turns off downloads from the web service; both tasks still run when embedded
        // assets are found, because they return only when this is false and no local database is
        // in use.
        return context.getResources().getBoolean(R.bool.service__radio_channels_updater__enabled);
    }

    /**
     * Routes the two known actions to a task handed to the inherited executeCommand and asks to be
     * restarted if killed; any other action, or the null intent a sticky restart can deliver, goes
     * to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
                executeCommand(new AllRegionsUpdater(intent));
                return START_STICKY;
            }
            if (ACTION_UPDATE_REGION.equals(action)) {
                executeCommand(new RegionUpdater(intent));
                return START_STICKY;
            }
        }
        // Unknown actions and null intents are left to WakeLockService's own handling.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared base of both updaters: it holds the service and a notification id and shows an
     * ongoing notification while the task works. Subclasses call startForeground once their checks
     * pass and stopForeground in their finally block. Both updaters pass the same notification id,
     * so they appear as one notification.
     */
    protected abstract static class ForegroundTask implements Runnable {

        @NonNull
        private final WakeLockService service;
        private final int notificationId;
        /**
         * Large icon, decoded on first use and recycled in stopForeground; the field is cleared
         * then, so the next startForeground decodes it again rather than reusing a recycled
         * bitmap.
         */
        private Bitmap bmpAppIcon;

        protected ForegroundTask(@NonNull WakeLockService service, int notificationId) {
            this.service = service;
            this.notificationId = notificationId;
        }

        /**
         * Posts the ongoing notification with the given text. Tapping it opens MainActivity on the
         * channel manager tab, as a restarted task.
         */
        protected void startForeground(@Nullable CharSequence contentText) {
            PendingIntent piMainActivity = new MainActivity.IntentBuilder(service).setShowTab(MainActivity.TAB_CHANNEL_MANAGER)
                    .makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            String appName = service.getString(R.string.app_name);
            if (bmpAppIcon == null)
                bmpAppIcon = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);
            // Starts as the constant so the builder also gets a channel id on versions before O,
            // where NotificationCompat does not use it.
            String channelId = NOTIFICATION_CHANNEL_UUID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_UUID, 
                        appName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Called on every start; registering an already existing id does not add a second
                // channel.
                manager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(piMainActivity).setContentTitle(appName).setTicker(appName)
                    .setContentText(contentText).setAutoCancel(false).setWhen(System.currentTimeMillis())
                    .setOngoing(true).setSmallIcon(R.drawable.ic__stat__updater).setLargeIcon(bmpAppIcon);
            // Promotes the service with the task's notification id; a later call with the same id
            // replaces the shown text.
            service.startForeground(notificationId, builder.build());
        }

        /**
         * Passing true also removes the notification, then the icon bitmap's memory is released.
         */
        protected void stopForeground() {
            service.stopForeground(true);
            if (bmpAppIcon != null) {
                bmpAppIcon.recycle();
                bmpAppIcon = null;
            }
        }
    }

    /**
     * Updates all the regions. This also check inserted regions and update them immediately.
     */
    protected class AllRegionsUpdater extends ForegroundTask {

        private final String CLASSNAME = AllRegionsUpdater.class.getName();
        @NonNull
        private final Intent intent;
        /**
         * Set in run when the country's embedded regions asset can be opened. It picks the source
         * in downloadRegions and forces per-region updates in downloadAllRegionsChannels.
         */
        @NonNull
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);
        /**
         * Resolved once when the task is built; it supplies scheme, host, port, paths, parameter
         * names and credentials for downloadRegions.
         */
        @NonNull
        private final RadioWebService.Server server;
        /**
         * Read once from the intent and forwarded unchanged to every region update that run
         * starts.
         */
        private final boolean alwaysUpdateFromServer;
        private final boolean ignoreLastUpdate;

        public AllRegionsUpdater(@NonNull Intent intent) {
            super(RadioChannelsUpdaterService.this, Constants.NOTIFICATION_ID_CHANNEL_UPDATER);
            this.intent = intent;
            alwaysUpdateFromServer = intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false);
            ignoreLastUpdate = intent.getBooleanExtra(EXTRA_IGNORE_LAST_UPDATE, false);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        /**
         * Gate checks come first, then the foreground notification, then download, region rewrite,
         * channel and schedule cleanup, and the region update requests. Any step that fails
         * returns with ok false.
         */
        @Override
        public void run() {
            // Returning before the try keeps the finally block from releasing the flag that the
            // running task owns.
            if (!allRegionsUpdaterFlag.compareAndSet(false, true)) return;

            // Set true only by the only-if-empty early exit or by a completed run. It decides
            // whether the intent's post pending intents are sent.
            boolean ok = false;

            try {
                // The embedded database is considered only when the caller did not force the
                // server and resources allow it. The asset is opened and closed just to prove it
                // exists; for a country code xy the path is
                // XY/databases/default_radio_database__regions__json.
                if (!alwaysUpdateFromServer && getResources().getBoolean(R.bool
                        .radio_web_service__use_embedded_databases_if_available)) {
                    try {
                        getAssets().open(AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale
                                .getDefault()) + "/databases/default_radio_database__regions__json").close();
                        usingLocalDatabase.set(true);
                    } catch (Throwable t) {
                        usingLocalDatabase.set(false);
                        Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                    }
                }

                // With the web service disabled and no embedded asset there is no source, so the
                // task ends without a notification and with ok false.
                if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

                // Network rules apply only to the web service. With
                // EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS false and Wi-Fi off, nothing is
                // downloaded.
                if (!usingLocalDatabase.get()) {
                    if (!Networks.isNetworkAvailable(getContext())) return;

                    if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS,
                            EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE) && !Networks.isWifiEnabled(getContext()))
                        return;
                }

                // Shown only after every gate passed, so skipped runs post no notification.
                startForeground(getString(R.string.msg__updating_channels));

                // Without this extra the count query is skipped and the update proceeds whatever
                // the table holds.
                if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
                    Cursor cursor = getContentResolver()
                            .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.Regions.class),
                                    new String[]{"COUNT(*)"}, null, null, null);
                    try {
                        // When regions already exist this returns early with ok set, so post
                        // pending intents are still sent, as nothing was left to update.
                        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                            ok = true;
                            return;
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }

                // A null or empty list stops the run before updateRegions, whose delete step
                // removes every region not in the list, so a failed or empty download leaves the
                // regions table unchanged.
                List<Region> regions = downloadRegions();

                if (regions == null || regions.isEmpty()) return;

                // Order matters: regions are rewritten first, so that removeUnusedChannels
                // compares channels against the new region ids, and schedules are checked last
                // against the channel table.
                if (!updateRegions(regions)) return;

                if (!removeUnusedChannels(regions)) return;
                if (!removeSchedulesWithInvalidChannels()) return;

                // Update the special "most listened" region first.
                IntentBuilder.newRegionUpdater(getContext(), RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                        .setAlwaysUpdateFromServer(alwaysUpdateFromServer)
                        .setIgnoreLastUpdate(ignoreLastUpdate)
                        .start();
                // downloadAllRegionsChannels returns true on every path, so reaching this
                // assignment marks the run as successful.
                ok = downloadAllRegionsChannels(regions);
            } finally {
                // Runs on every exit after the flag was taken: removes the notification, frees the
                // flag for the next request and sends post pending intents only for a successful,
                // uninterrupted run.
                stopForeground();
                allRegionsUpdaterFlag.compareAndSet(true, false);
                if (ok && !Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }

        /** @return list of regions, or {@code null} if failed. */
        @Nullable
        private List<Region> downloadRegions() {
            // Three sources: the bundled asset, the server's API3 request, or a URL request with
            // Basic authentication. Every failure is logged and ends in null, which run treats as
            // nothing to do.
            if (usingLocalDatabase.get()) {
                try {
                    String assetPath = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase
                            (Locale.getDefault()) + "/databases/default_radio_database__regions__json";
                    Log.i("RUY_28F9AB10_44", ID + "::downloadRegions() " +
                            ">> parsing JSON from: databases/default_radio_database__regions__json");
                    return parseJsonStreamOfRegionsAndCloseItWhenDone(getAssets().open(assetPath));
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            } else {
                try {
                    // The API3 stream is wrapped in a BufferedInputStream and closed by the
                    // parser.
                    if (server.useApi3()) {
                        Log.d("RUY_28F9AB10_44", ID + "::downloadRegions() "
                                + ">> " + server.getHost() + ":" + server.getPort());
                        return parseJsonStreamOfRegionsAndCloseItWhenDone(new BufferedInputStream(Api3.requestRegions(getContext(), server)));
                    } else {
                        String webServiceUrl = new Uri.Builder()
                                .scheme(server.getScheme())
                                .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                                .encodedPath(server.getUriPathForRegions())
                                .appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
                                .build()
                                .toString();
                        Log.d("RUY_28F9AB10_44", ID + "::downloadRegions() " +
                                ">> " + webServiceUrl);

                        HttpURLConnection conn = RadioWebService.setupConnection(server,
                                Networks.openHttpConnection(webServiceUrl));
                        // Basic authentication: "user:password" is Base64-encoded without line
                        // breaks, so the header holds no newline; for user u and password p the
                        // header is "Basic dTpw".
                        conn.setRequestProperty("Authorization", "Basic " +
                                Base64.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));

                        // The parser reads and closes the stream before returning, so
                        // disconnecting in finally is done only after the data was consumed; any
                        // status other than 200 is logged and yields null.
                        try {
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK:
                                    return parseJsonStreamOfRegionsAndCloseItWhenDone(conn.getInputStream());

                                default:
                                    Log.d("RUY_28F9AB10_44", ID + "::downloadRegions() " +
                                            ">> responseCode=" + responseCode);
                                    break;
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            }

            return null;
        }

        /** @return list of regions, or {@code null} if failed. */
        @Nullable
        private List<Region> parseJsonStreamOfRegionsAndCloseItWhenDone(@NonNull InputStream in) throws IOException {
            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
                try {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        if ("data".equals(jsonReader.nextName())) {
                            List<Region> results = new ArrayList<>();
                            Gson gson = new Gson();

                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                results.add(gson.fromJson(jsonReader, Region.class));
                            }
                            jsonReader.endArray();

                            return results;
                        } else jsonReader.skipValue();
                    }

                    jsonReader.endObject();
                } finally {
                    jsonReader.close();
                }
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            } finally {
                in.close();
            }

            return null;
        }

        /**
         * Builds one batch that first deletes regions no longer listed and then inserts or
         * replaces each listed region with last_update 0. The zero makes the next RegionUpdater
         * for that region pass its five-minute check. Returns false when the batch throws, which
         * stops run.
         */
        private boolean updateRegions(@NonNull List<Region> regions) {
            Uri regionsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.Regions.class);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            StringBuilder newRegionIds = new StringBuilder();
            String rawSql;

            for (Region r : regions) {
                // Collects the listed ids for the delete step; ids 3, 7 and 12 give "3,7,12".
                if (newRegionIds.length() > 0) newRegionIds.append(',');
                newRegionIds.append(Long.toString(r.id));
                int subChannelCount = 0;
                // The channel count arrives as a string; an empty value keeps 0, and a non-numeric
                // one is logged and also keeps 0.
                try {
                    if (!TextUtils.isEmpty(r.radios))
                        subChannelCount = Integer.parseInt(r.radios);
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }

                // Ids of zero or below are written with a raw INSERT OR REPLACE carrying only _id,
                // last_update and sub_channel_count. For id -5 with radios "4" that is a statement
                // of the form INSERT OR REPLACE INTO regions(_id, last_update, sub_channel_count)
                // VALUES(-5, 0, 4).
                if(r.id <= 0){
                    rawSql = Strings.join("INSERT", "OR", "REPLACE", "INTO",
                            "regions",
                            '(', "_id", ',', "last_update", ',', "sub_channel_count", ')',
                            "VALUES", '(',
                            r.id, ',', 0L, ',', subChannelCount, ')', ';');
                    operations.add(
                            CPOBuilder.newInsert(regionsUri.buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                            SimpleContract.TRUE_AS_STRING)
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.raw_sql", rawSql)
                                    .build())
                                    .build());
                } else {
                    // Positive ids use the provider's replace flag and get a display name: name
                    // when set, otherwise region_name, otherwise an empty string, so a region with
                    // an empty name and region_name "Bavaria" is shown as "Bavaria".
                    operations.add(CPOBuilder.newInsert(regionsUri.buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                    SimpleContract.TRUE_AS_STRING).build())
                            .withValue("_id", r.id)
                            .withValue("display_name", TextUtils.isEmpty(r.name) ?
                                    TextUtils.isEmpty(r.region_name) ? new String() :
                                            r.region_name : r.name)
                            .withValue("last_update", 0L)
                            .withValue("sub_channel_count", subChannelCount)
                            .build());
                }
            }

            // Put at index 0 so the batch deletes before it inserts. It removes every region
            // except the most-listened one and the listed ids: with stored regions 3, 5 and 7 and
            // a list of 3 and 7, region 5 is deleted and 3 and 7 are then replaced.
            operations.add(0, CPOBuilder.newDelete(regionsUri,
                    Strings.join("_id", "!=", RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED, "AND", "_id",
                            "NOT", "IN", '(', newRegionIds, ')'))
                    .build());

            try {
                // Counts the operations that returned a URI and logs them against the batch size;
                // the app-wide last-update time is stored only after the batch applied without
                // throwing.
                ContentProviderResult[] results = getContentResolver().applyBatch(regionsUri.getAuthority(),
                        operations);
                int count = 0;
                for (ContentProviderResult r : results) if (r.uri != null) count++;

                Log.d("RUY_28F9AB10_44", ID + "::updateRegions() " +
                        ">> " + count + "/" + operations.size());
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());

                return true;
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                return false;
            }
        }

        /**
         * Finds channels whose region_id is not among the new region ids and queues their removal
         * instead of deleting them here. A TempFileCleanerService request for their local image
         * files is started, with a CPOExecutor batch deleting the channel rows as its post pending
         * intent. That batch in turn carries a second one deleting their URL rows. Returns true
         * when there is nothing to remove, and false only when building or starting this chain
         * throws.
         */
        private boolean removeUnusedChannels(@NonNull List<Region> newRegions) {
            StringBuilder newRegionIds = new StringBuilder();
            for (Region r : newRegions) {
                if (newRegionIds.length() > 0) newRegionIds.append(',');
                newRegionIds.append(Long.toString(r.id));
            }

            Uri channelsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class);
            String sql = Strings.join("SELECT", "_id", ',', "channel_id", ',', "local_image_file",
                    "FROM", "radio_channels",
                    "WHERE", "region_id", "NOT", "IN", '(', newRegionIds, ')');
            Cursor c = getContentResolver().query(channelsUri.buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                            SimpleContract.TRUE_AS_STRING)
                    .build(), null, sql, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
                    List<CharSequence> tmpFiles = new ArrayList<>();
                    StringBuilder channelUrlSelection = new StringBuilder(Strings.join("channel_id",
                            "IN", '('));

                    int columnId = c.getColumnIndex("_id");
                    int columnChannelId = c.getColumnIndex("channel_id");
                    int columnLocalImageFile = c.getColumnIndex("local_image_file");

                    do {
                        long id = c.getLong(columnId);
                        long channelId = c.getLong(columnChannelId);
                        String localImageFile = c.getString(columnLocalImageFile);

                        operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(channelsUri, id))
                                .build());
                        // The closing parenthesis is written on the last row, so channels 10 and
                        // 11 give "channel_id IN (10,11)".
                        channelUrlSelection.append(Long.toString(channelId)).append(c.isLast() ? ')' : ',');

                        // Only rows with a stored image path add a file to clean up.
                        if (!TextUtils.isEmpty(localImageFile)) tmpFiles.add(localImageFile);
                    } while (c.moveToNext());

                    String authorities = channelsUri.getAuthority();

                    ContentProviderOperation op = CPOBuilder
                            .newDelete(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.ChannelUrls.class),
                                    channelUrlSelection.toString())
                            .build();
                    // Each batch gets a fresh random UUID as its id, so the two batches are told
                    // apart.
                    PendingIntent piPostTask = CPOExecutor.IntentBuilder
                            .newBatchOperations(getContext(), UUID.randomUUID().toString(), authorities)
                            .addOperations(op)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    CPOExecutor.IntentBuilder cpoIntentBuilder = CPOExecutor.IntentBuilder
                            .newBatchOperations(getContext(), UUID.randomUUID().toString(), authorities)
                            .addOperations(operations)
                            .addPostPendingIntents(piPostTask);
                    TempFileCleanerService.IntentBuilder
                            .newCleaner(getContext())
                            .addTempFilePaths(tmpFiles)
                            .addPostPendingIntents(cpoIntentBuilder.buildPendingIntent(0,
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                            .startService();
                }
                // Also reached when no channel matched, in which case no service was started.
                return true;
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                return false;
            } finally {
                if (c != null) c.close();
            }
        }

        /** Remove schedules of all invalid channels. */
        private boolean removeSchedulesWithInvalidChannels() {
            Cursor cursor = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class),
                            new String[]{"channel_id"}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    StringBuilder sbSelection = new StringBuilder();
                    int columnChannelId = cursor.getColumnIndex("channel_id");
                    do {
                        long channelId = cursor.getLong(columnChannelId);
                        if (sbSelection.length() == 0)
                            sbSelection.append(Strings.join("channel_id", "NOT", "IN", '('));
                        else sbSelection.append(',');
                        sbSelection.append(Long.toString(channelId));
                    } while (cursor.moveToNext());
                    sbSelection.append(')');

                    getContentResolver().delete(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class),
                            sbSelection.toString(), null);
                }

                return true;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        /** @return {@code true} if no error occurred. */
        private boolean downloadAllRegionsChannels(@NonNull List<Region> regions) {
            if (usingLocalDatabase.get() ||
                    getResources().getBoolean(R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once) ||
                    intent.getBooleanExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, false))
                for (Region r : regions) {
                    IntentBuilder.newRegionUpdater(getContext(), r.id)
                            .setAlwaysUpdateFromServer(alwaysUpdateFromServer)
                            .setIgnoreLastUpdate(ignoreLastUpdate)
                            .start();
                }

            return true;
        }
    }

    /**
     * Refreshes the channels of one region. It checks the region row and its last update time,
     * chooses the same embedded or server source as AllRegionsUpdater, downloads the channels and
     * writes them, then recounts channels per region. The most-listened region is handled by
     * updateChannelsListenedTimes instead of updateChannels.
     */
    protected final class RegionUpdater extends ForegroundTask {

        /**
         * Hides the service's ID, so log lines of this class carry their own prefix.
         */
        private static final String ID = "1668c484-80bc82d1-77d00dc0-5ef34726.RegionUpdater";

        @NonNull
        private final Intent intent;
        @NonNull
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);
        /**
         * -1 when the intent has no region id; run then finds no region row unless one with that
         * id exists, and stops.
         */
        private final long regionId;
        private final boolean ignoreLastUpdate;
        @NonNull
        private final RadioWebService.Server server;

        /**
         * Reads all extras up front; nothing is queried or started until run.
         */
        public RegionUpdater(@NonNull Intent intent) {
            super(RadioChannelsUpdaterService.this, Constants.NOTIFICATION_ID_CHANNEL_UPDATER);
            this.intent = intent;
            regionId = intent.getLongExtra(EXTRA_REGION_ID, -1L);
            ignoreLastUpdate = intent.getBooleanExtra(EXTRA_IGNORE_LAST_UPDATE, EXTRA_IGNORE_LAST_UPDATE_DEFAULT);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            // Checked before the try so this early exit does not remove the id that the running
            // updater owns.
            if (regionUpdaters.contains(regionId)) return;
            Log.d("RUY_28F9AB10_44", ID + " -> region ID: " + regionId);

            boolean ok = false;
            try {
                // Added inside the try so the finally block always removes it again, however the
                // run ends.
                regionUpdaters.add(regionId);

                // Reads the region row by raw SQL; with no matching row the run ends with ok false
                // and no notification.
                Cursor c = getContentResolver()
                        .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.Regions.class)
                                .buildUpon()
                                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                        SimpleContract.TRUE_AS_STRING)
                                .build(),
                                null,
                                Strings.join("SELECT", '*', "FROM", "regions", "WHERE",
                                        "_id", '=', regionId),
                                null,
                                null);
                String displayName;
                long lastUpdate;

                try {
                    if (c == null || !c.moveToFirst()) return;

                    // The most-listened region takes its name from a string resource instead of
                    // the stored display_name.
                    if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                        displayName = getString(R.string.text__most_listened);
                    else displayName = c.getString(c.getColumnIndex("display_name"));

                    lastUpdate = c.getLong(c.getColumnIndex("last_update"));
                } finally {
                    if (c != null) c.close();
                }

                // Rate limit: with last_update 1,000,000 and now 1,200,000 the difference of
                // 200,000 ms is under 300,000, so the run stops; rows reset to 0 by updateRegions
                // always pass.
                if (!ignoreLastUpdate &&
                        (System.currentTimeMillis() - lastUpdate) < SERVER_SYNC_MIN_PERIOD)
                    return;

                // Probes the country's regions asset, as AllRegionsUpdater does, not this region's
                // channel asset; if the per-region file is missing, downloadChannels logs the
                // error and returns null.
                if (!intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false) &&
                        getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
                    try {
                        getAssets().open(AppSettings.getWebServiceCountryCode(getContext()).toUpperCase(Locale
                                .getDefault()) + "/databases/default_radio_database__regions__json").close();
                        usingLocalDatabase.set(true);
                    } catch (Throwable t) {
                        usingLocalDatabase.set(false);
                        Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                    }
                }

                // Same source and network gates as AllRegionsUpdater, checked only after the rate
                // limit.
                if (!isEnabled(getContext()) && !usingLocalDatabase.get()) return;

                if (!usingLocalDatabase.get()) {
                    if (!Networks.isNetworkAvailable(getContext())) return;

                    if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS,
                            EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS_DEFAULT_VALUE) && !Networks.isWifiEnabled(getContext()))
                        return;
                }

                // Notification text names the region being updated.
                startForeground(getString(R.string.pmsg__updating_channels_x, displayName));

                List<Channel> channels = downloadChannels();
                // For a normal region updateChannels does the work. For -99 it returns false at
                // once, so the call falls through to updateChannelsListenedTimes. The run only
                // aborts when both calls return false. Region updaters run at the same time: each
                // reads the channels, then writes them, one after the other, so that region -99
                // inserts no channel that a region's updater inserts meanwhile.
                synchronized (regionUpdaters) {
                    if (!updateChannels(channels) && !updateChannelsListenedTimes(channels))
                        return;
                }

                // Recounts channels after the write. The most-listened region leaves it to the
                // provider. For region 7 the count query is limited to radio_channels.region_id =
                // 7 and the zeroing update to _id = 7, so region 7 alone is recounted and gets 0
                // when it has no channels.
                if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                    RadioChannelsProvider.updateSpecialRegionsSubChannelCount(getContext());
                } else if (!updateAllRegionsSubChannelCounts(getContext(),
                        Strings.join(RADIO_CHANNELS__COLUMN_REGION_ID, '=', regionId),
                        Strings.join("_id", '=', regionId)))
                    return;

                ok = true;
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            } finally {
                stopForeground();
                // Since regionId is a long it is boxed and removed by value, not taken as a list
                // index.
                regionUpdaters.remove(regionId);
                if (ok && !Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }

        @Nullable
        private List<Channel> downloadChannels() {
            if (usingLocalDatabase.get()) {
                try {
                    String assetPath = AppSettings.getWebServiceCountryCode(getContext()).toUpperCase
                            (Locale.getDefault()) + '/' + String.format("databases/" +
                            "default_radio_database__region_%s__channels__json", regionId);
                    Log.i("RUY_28F9AB10_44", ID + "::downloadChannels()" +
                            " >> parsing JSON from: " + assetPath);
                    return parseJsonStreamOfChannelsAndCloseItWhenDone(getAssets().open(assetPath));
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            } else {
                try {
                    if (server.useApi3()) {
                        Log.d("RUY_28F9AB10_44", ID + "::downloadChannels() "
                                + ">> " + server.getHost() + ":" + server.getPort() + " -> " + regionId);
                        return parseJsonStreamOfChannelsAndCloseItWhenDone(new BufferedInputStream(Api3.requestRegionStations(getContext(), server, regionId)));
                    } else {
                        // Adds the region id as a second query parameter, named by the server,
                        // after the country code.
                        String webServiceUrl = new Uri.Builder()
                                .scheme(server.getScheme())
                                .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                                .encodedPath(server.getUriPathForRadios())
                                .appendQueryParameter(server.getParamForCountryCode(), AppSettings.getWebServiceCountryCode(getContext()))
                                .appendQueryParameter(server.getParamForRegionId(), Long.toString(regionId))
                                .build()
                                .toString();
                        Log.d("RUY_28F9AB10_44", ID + "::downloadChannels() >> " + webServiceUrl);

                        HttpURLConnection conn = RadioWebService.setupConnection(server,
                                Networks.openHttpConnection(webServiceUrl));
                        // Same Basic authentication header as the regions request.
                        conn.setRequestProperty("Authorization", "Basic " +
                                Base64.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));

                        try {
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK:
                                    return parseJsonStreamOfChannelsAndCloseItWhenDone(conn.getInputStream());

                                default:
                                    Log.d("RUY_28F9AB10_44", ID + "::downloadChannels() >> responseCode=" + responseCode);
                                    break;
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            }

            return null;
        }

        @Nullable
        private List<Channel> parseJsonStreamOfChannelsAndCloseItWhenDone(@NonNull InputStream in) throws IOException {
            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
                try {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();

                        if ("data".equals(name) || "radio".equals(name)) {
                            List<Channel> results = new ArrayList<>();
                            Gson gson = new Gson();

                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                results.add(gson.fromJson(jsonReader, Channel.class));
                            }
                            jsonReader.endArray();

                            return results;
                        } else jsonReader.skipValue();
                    }

                    jsonReader.endObject();
                } finally {
                    jsonReader.close();
                }
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            } finally {
                in.close();
            }

            return null;
        }

        @NonNull
        private List<Long> getAllFavoriteChannelIds() {
            List<Long> result = new ArrayList<>();
            String selection;
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                selection = Strings.join("favorite", '=', 1);
            else selection = Strings.join("favorite", '=', 1, "AND", "region_id", '=', regionId);

            Cursor c = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class),
                            new String[]{"channel_id"}, selection, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    int columnChannelId = c.getColumnIndex("channel_id");
                    do {
                        result.add(c.getLong(columnChannelId));
                    } while (c.moveToNext());
                }
                return result;
            } finally {
                if (c != null) c.close();
            }
        }

        @NonNull
        private LongSparseArray<Long> getAllLastPlayedChannelIds() {
            LongSparseArray<Long> result = new LongSparseArray<>();
            String selection;
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED)
                selection = Strings.join("last_played", '>', 0L);
            else selection = Strings.join("last_played", '>', 0L, "AND",
                    "region_id", '=', regionId);

            Cursor c = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class),
                            new String[]{"channel_id", "last_played"},
                            selection, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    int columnChannelId = c.getColumnIndex("channel_id");
                    int columnLastPlayed = c.getColumnIndex("last_played");
                    do {
                        result.put(c.getLong(columnChannelId), c.getLong(columnLastPlayed));
                    } while (c.moveToNext());
                }
                return result;
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * This will remove all existing channels, and re-insert provided channels.
         */
        private boolean updateChannels(@Nullable List<Channel> channels) {
            // The special "most listened" region has no channels of its own, so a
            // delete-and-reinsert here would wipe channels that belong to other regions. Returning
            // false hands it over to updateChannelsListenedTimes. A failed download (null) changes
            // nothing.
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED || channels == null) return false;

            // Both snapshots are read before the batch is built, because the batch deletes the
            // rows they come from.
            Log.d("RUY_28F9AB10_44", ID + "::updateChannels() >> " + channels.size());
            List<Long> favoriteChannelIds = getAllFavoriteChannelIds();
            LongSparseArray<Long> lastPlayedChannelIds = getAllLastPlayedChannelIds();
            String authorities = SimpleProvider.getAuthorities(getContext(), RadioChannelsProvider.class);
            Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class);
            Uri channelUrlsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.ChannelUrls.class);
            ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();

            // First of all: remove all existing channels.
            Cursor existing = getContentResolver()
                    .query(uri, new String[]{"_id", "channel_id"},
                            Strings.join("region_id", '=', regionId), null, null);
            // Each existing channel of the region adds two deletes, its row by _id and its URLs by
            // channel_id, and all of them come before the inserts in the batch.
            try {
                if (existing != null && existing.moveToFirst()) {
                    int columnId = existing.getColumnIndex("_id");
                    int columnChannelId = existing.getColumnIndex("channel_id");
                    do {
                        long id = existing.getLong(columnId);
                        long channelId = existing.getLong(columnChannelId);
                        operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(uri, id)).build());
                        operations.add(CPOBuilder.newDelete(channelUrlsUri,
                                Strings.join("channel_id", '=', channelId)).build());
                    } while (existing.moveToNext());
                }
            } finally {
                if (existing != null) existing.close();
            }

            // Dates are parsed with the server's pattern. A channel whose created_at or updated_at
            // does not parse is logged and skipped, so it is deleted above but not inserted again.
            DateFormat df = new SimpleDateFormat(server.getDateFormat());
            for (Channel itm : channels) {
                long createdAt, updatedAt;
                try {
                    createdAt = df.parse(itm.created_at).getTime();
                    updatedAt = df.parse(itm.updated_at).getTime();
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                    continue;
                }

                // Each id is removed after use, so if the download lists channel 42 twice as a
                // favorite, only the first row gets favorite 1.
                int favorite = favoriteChannelIds.contains(itm.id) ? 1 : 0;
                if (favorite == 1) favoriteChannelIds.remove(itm.id);

                // Channels never played get 0; a played id is removed from the map once it has
                // been copied.
                long lastPlayed = lastPlayedChannelIds.get(itm.id, 0L);
                if (lastPlayed > 0) lastPlayedChannelIds.remove(itm.id);

                // region_id comes as a string; Long.parseLong throws on a non-numeric value, and
                // that exception leaves this method and is logged by run.
                operations.add(CPOBuilder.newInsert(uri)
                        .withValue("channel_id", itm.id)
                        .withValue("display_name", itm.name)
                        .withValue("dial", itm.dial)
                        .withValue("logo_uri", itm.logo)
                        .withValue("region_id", Long.parseLong(itm.region_id))
                        .withValue("created_at", createdAt)
                        .withValue("updated_at", updatedAt)
                        .withValue("favorite", favorite)
                        .withValue("last_played", lastPlayed)
                        .withValue("listened_times", itm.listened_times)
                        .build());

                // The main URL gets item_order 0 and streamings follow as 1, 2 and so on; without
                // a main URL the first streaming gets 0.
                int order = 0;
                if (!TextUtils.isEmpty(itm.url))
                    operations.add(CPOBuilder.newInsert(channelUrlsUri)
                            .withValue("channel_id", itm.id)
                            .withValue("url", itm.url)
                            .withValue("type", itm.type)
                            .withValue("item_order", order++)
                            .build());
                if (itm.streamings != null) for (Streaming s : itm.streamings)
                    operations.add(CPOBuilder.newInsert(channelUrlsUri)
                            .withValue("channel_id", itm.id)
                            .withValue("id", s.stream_id)
                            .withValue("url", s.url)
                            .withValue("type", s.type)
                            .withValue("item_order", order++)
                            .build());
            }
            // Appended last so the region's last_update changes in the same batch as its channels.
            operations.add(makeRegionLastUpdateUpdater());

            try {
                // Applies everything in one batch on the provider's authority. On success it
                // stores the app-wide update time and starts a cleaner tagged with the provider's
                // UUID, which is also added as a path segment to the cleaner intent's data. A
                // failure logs and returns false, which makes run try updateChannelsListenedTimes;
                // that returns false for a normal region, so run stops.
                getContentResolver().applyBatch(authorities, operations);
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());

                TempFileCleanerService.IntentBuilder builder = TempFileCleanerService.IntentBuilder
                        .newCleaner(getContext())
                        .setTempFileTag(RadioChannelsProvider.UUID);
                builder.getIntent().setData(builder.getIntent().getData().buildUpon()
                        .appendPath(RadioChannelsProvider.UUID).build());
                builder.start();
                return true;
            } catch (Throwable t) {
                Log.e("RUY_28F9AB10_44", t.getMessage(), t);
            }

            return false;
        }

        /**
         * Resets listened times of all channels, then sets them from provided channels; channels which don't exist yet
         * are inserted.
         */
        private boolean updateChannelsListenedTimes(@Nullable List<Channel> channels) {
            // Only the most-listened region with a downloaded list does any work; every other case
            // returns false, which ends run after updateChannels also failed.
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED && channels != null) {
                Log.d("RUY_28F9AB10_44", ID + "::updateChannelsListenedTimes() >> " + (channels != null ? channels.size()
                        : -1));
                // Ids from the whole channel table, across regions; contains is a linear scan per
                // downloaded channel.
                List<Long> currentChannelIds = getAllChannelIds();
                String authorities = SimpleProvider.getAuthorities(getContext(), RadioChannelsProvider.class);
                Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.RadioChannels.class);
                Uri channelUrlsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.ChannelUrls.class);
                ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();

                // First of all: reset all listened times to 0.
                operations.add(CPOBuilder.newUpdate(uri)
                        .withValue("listened_times", 0)
                        .build());

                // The reset above has no selection, so it zeroes every channel; channels already
                // stored get an update only when their count is positive, so channel 42 with 15
                // plays is set to 15 while one with 0 stays at the reset value.
                DateFormat df = new SimpleDateFormat(server.getDateFormat());
                for (Channel itm : channels) {
                    if (currentChannelIds.contains(itm.id)) {
                        // update listened times for current channel ids
                        if (itm.listened_times > 0)
                            operations.add(CPOBuilder.newUpdate(uri,
                                    Strings.join("channel_id", '=', itm.id))
                                    .withValue("listened_times", itm.listened_times)
                                    .build());
                    } else {
                        // Channels not stored yet are inserted with their payload region, favorite
                        // 0 and last_played 0, using the same date rules and URL ordering as
                        // updateChannels.
                        long createdAt, updatedAt;
                        try {
                            createdAt = df.parse(itm.created_at).getTime();
                            updatedAt = df.parse(itm.updated_at).getTime();
                        } catch (Throwable t) {
                            Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                            continue;
                        }

                        int favorite = 0;
                        long lastPlayed = 0;

                        operations.add(CPOBuilder.newInsert(uri)
                                .withValue("channel_id", itm.id)
                                .withValue("display_name", itm.name)
                                .withValue("dial", itm.dial)
                                .withValue("logo_uri", itm.logo)
                                .withValue("region_id", Long.parseLong(itm.region_id))
                                .withValue("created_at", createdAt)
                                .withValue("updated_at", updatedAt)
                                .withValue("favorite", favorite)
                                .withValue("last_played", lastPlayed)
                                .withValue("listened_times", itm.listened_times)
                                .build());

                        int order = 0;
                        if (!TextUtils.isEmpty(itm.url))
                            operations.add(CPOBuilder.newInsert(channelUrlsUri)
                                    .withValue("channel_id", itm.id)
                                    .withValue("url", itm.url)
                                    .withValue("type", itm.type)
                                    .withValue("item_order", order++)
                                    .build());
                        if (itm.streamings != null) for (Streaming s : itm.streamings)
                            operations.add(CPOBuilder.newInsert(channelUrlsUri)
                                    .withValue("channel_id", itm.id)
                                    .withValue("id", s.stream_id)
                                    .withValue("url", s.url)
                                    .withValue("type", s.type)
                                    .withValue("item_order", order++)
                                    .build());
                    }
                }
                // Stamps the most-listened region in the same batch; unlike updateChannels this
                // path stores no app-wide update time and starts no cleaner.
                operations.add(makeRegionLastUpdateUpdater());

                try {
                    getContentResolver().applyBatch(authorities, operations);
                    return true;
                } catch (Throwable t) {
                    Log.e("RUY_28F9AB10_44", t.getMessage(), t);
                }
            }

            return false;
        }

        /**
         * Every stored channel id, with duplicates kept, in cursor order; an empty table or null
         * cursor gives an empty list.
         */
        private List<Long> getAllChannelIds() {
            List<Long> result = new ArrayList<>();
            Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class),
                    new String[]{"channel_id"},
                    null,
                    null,
                    null);
            try {
                if (c != null && c.moveToFirst()) {
                    int columnChannelId = c.getColumnIndex("channel_id");
                    do {
                        result.add(c.getLong(columnChannelId));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) c.close();
            }

            return result;
        }

        /**
         * Builds an update of the regions row for this region that carries the statement both in
         * the raw_sql query parameter and as the selection, plus a last_update value. The clock is
         * read twice, so the two timestamps can differ by a few milliseconds.
         */
        private ContentProviderOperation makeRegionLastUpdateUpdater() {
            final String rawSql = Strings.join("UPDATE", "regions", "SET",
                    "last_update", '=', System.currentTimeMillis(), "WHERE", "_id",
                    '=', regionId);
            return CPOBuilder.newUpdate(SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.Regions.class)
                    .buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                            SimpleContract.TRUE_AS_STRING)
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.raw_sql", rawSql)
                    .build(), rawSql)
                    .withValue("last_update", System.currentTimeMillis())
                    .build();
        }
    }

    //<editor-fold desc="IntentBuilders">
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

        /** Creates a builder which updates all regions. */
        @NonNull
        public static IntentBuilder newAllRegionsUpdater(@NonNull Context context) {
            // All-regions request: no region id and no data URI.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS, null);
        }

        /** Creates a builder which updates channels of given region. */
        @NonNull
        public static IntentBuilder newRegionUpdater(@NonNull Context context, long regionId) {
            // Single-region request; the region id is the only extra set here.
            return new IntentBuilder(context, ACTION_UPDATE_REGION, null)
                    .setRegionId(regionId);
        }

        /**
         * Private, so builders come only from the two factory methods and always carry one of the
         * two actions.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri data) {
            super(context, RadioChannelsUpdaterService.class, action, data);
        }

        /**
         * The generic return lets chained calls keep a subclass type; the cast is unchecked, so
         * the caller's target type must match the actual builder.
         */
        @NonNull
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean allow) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, allow);
            return (T) this;
        }

        /** See description of {@link #EXTRA_REGION_ID} for more details. */
        @NonNull
        public <T extends IntentBuilder> T setRegionId(long regionId) {
            getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return (T) this;
        }

        /** See description of {@link #EXTRA_UPDATE_ONLY_IF_EMPTY} for more details. */
        @NonNull
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(boolean onlyIfEmpty) {
            getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, onlyIfEmpty);
            return (T) this;
        }

        /** See description of {@link #EXTRA_UPDATE_ALL_REGIONS_AT_ONCE} for more details. */
        @NonNull
        public <T extends IntentBuilder> T setUpdateAllRegionsAtOnce(boolean updateAllRegionsAtOnce) {
            getIntent().putExtra(EXTRA_UPDATE_ALL_REGIONS_AT_ONCE, updateAllRegionsAtOnce);
            return (T) this;
        }

        /** See description of {@link #EXTRA_ALWAYS_UPDATE_FROM_SERVER} for more details. */
        @NonNull
        public <T extends IntentBuilder> T setAlwaysUpdateFromServer(boolean alwaysUpdateFromServer) {
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, alwaysUpdateFromServer);
            return (T) this;
        }

        /** See description of {@link #EXTRA_IGNORE_LAST_UPDATE} for more details. */
        @NonNull
        public <T extends IntentBuilder> T setIgnoreLastUpdate(boolean ignoreLastUpdate) {
            getIntent().putExtra(EXTRA_IGNORE_LAST_UPDATE, ignoreLastUpdate);
            return (T) this;
        }
    }
    //</editor-fold>

    private static final class Region {
        /**
         * Filled by Gson from the JSON member of the same name; fields missing from the JSON keep
         * Java defaults, so id becomes 0 and the strings null.
         */
        public long id;
        /**
         * Preferred display name; region_name is used when it is empty.
         */
        public String name;
        public String region_name;
        /**
         * Channel count as text, parsed in updateRegions with 0 as fallback.
         */
        public String radios;
    }

    private static boolean updateAllRegionsSubChannelCounts(@NonNull Context context) {
        // Counts every region with no filter on either query.
        return updateAllRegionsSubChannelCounts(context, null, null);
    }

    /**
     * Updates the counts of channels of every regions.
     * <p/>
     * Regions without any counted channel get a count of 0.
     */
    private static boolean updateAllRegionsSubChannelCounts(@NonNull Context context,
                                                            @Nullable String filterSelectionForChannels,
                                                            @Nullable String filterSelectionForRegions) {
        // Counts channels per region with an inner join on regions, so channels whose region row
        // is missing are not counted. Each counted region gets its count, and the other regions
        // matching the region filter are set to 0. The most-listened region is excluded from the
        // zeroing, and its count is left to the provider. Returns false when the query or batch
        // throws.
        Uri uri = SimpleContract.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class);
        // With the filter radio_channels.region_id = 7 the query has the form SELECT
        // radio_channels.region_id, COUNT(*) AS COUNT FROM radio_channels INNER JOIN regions ON
        // radio_channels.region_id = regions._id AND radio_channels.region_id = 7 GROUP BY
        // radio_channels.region_id.
        String sqlCalculateCounts = Strings.join("SELECT", RADIO_CHANNELS__COLUMN_REGION_ID, ',',
                "COUNT(*)", "AS", "COUNT", "FROM", "radio_channels",
                "INNER", "JOIN", "regions",
                "ON", RADIO_CHANNELS__COLUMN_REGION_ID, '=', "regions._id",
                TextUtils.isEmpty(filterSelectionForChannels)
                        ? "" : Strings.join("AND", filterSelectionForChannels),
                "GROUP", "BY", RADIO_CHANNELS__COLUMN_REGION_ID);

        Cursor channelCounts = context.getContentResolver()
                .query(uri.buildUpon()
                                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                        SimpleContract.TRUE_AS_STRING)
                                .build(),
                        null,
                        sqlCalculateCounts,
                        null,
                        null);
        try {
            uri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Seeded with the most-listened id so the zeroing update below never resets that
            // region.
            StringBuilder commaSeparatedUsedRegionIds = new StringBuilder(Long.toString(RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED));

            if (channelCounts != null && channelCounts.moveToFirst()) {
                int columnRegionId = channelCounts.getColumnIndex("region_id");
                int columnCount = channelCounts.getColumnIndex("COUNT");

                long regionId;
                int count;

                do {
                    regionId = channelCounts.getLong(columnRegionId);
                    count = channelCounts.getInt(columnCount);

                    // Counts of negative region ids are only logged; they are updated like all
                    // others.
                    if (regionId < 0)
                        Log.d("RUY_28F9AB10_44", ID + "::" + "updateAllRegionsSubChannelCounts() " +
                                ">> region #" + regionId + ": " + count);

                    if (commaSeparatedUsedRegionIds.length() > 0)
                        commaSeparatedUsedRegionIds.append(',');
                    commaSeparatedUsedRegionIds.append(Long.toString(regionId));

                    // One update per counted region; with region 3 holding 12 channels and region
                    // 5 none, region 3 gets 12 and region 5 is left for the zeroing update.
                    operations.add(CPOBuilder.newUpdate(ContentUris.withAppendedId(uri, regionId))
                            .withValue("sub_channel_count", count)
                            .build());
                } while (channelCounts.moveToNext());
            }
            // Set count of outdated regions to 0.
            operations.add(CPOBuilder.newUpdate(uri, Strings.join("_id", "NOT", "IN", '(',
                    commaSeparatedUsedRegionIds, ')',
                    TextUtils.isEmpty(filterSelectionForRegions)
                            ? "" : Strings.join("AND", filterSelectionForRegions)))
                    .withValue("sub_channel_count", 0)
                    .build());

            // Both the per-region counts and the zeroing run in one batch, after which the
            // provider recounts its special regions.
            context.getContentResolver().applyBatch(uri.getAuthority(), operations);
            RadioChannelsProvider.updateSpecialRegionsSubChannelCount(context);
            return true;
        } catch (Throwable t) {
            Log.e("RUY_28F9AB10_44", t.getMessage(), t);
        } finally {
            if (channelCounts != null) channelCounts.close();
        }

        return false;
    }

    private static final class Channel {
        /**
         * Channel id as sent by the source; it becomes channel_id in both the channel and URL
         * tables.
         */
        public long id;
        public String name;
        public String dial;
        /**
         * Main stream URL, stored first with item_order 0 when not empty.
         */
        public String url;
        public String logo;
        /**
         * Extra streams; null when the JSON has none, which both writers check before iterating.
         */
        public List<Streaming> streamings;
        public String type;
        /**
         * Kept as text and converted with Long.parseLong when the row is inserted.
         */
        public String region_id;
        /**
         * Parsed with the server's date format; a value that does not parse drops the channel.
         */
        public String created_at;
        public String updated_at;
        /**
         * Defaults to 0 when absent; only positive values update stored channels in
         * updateChannelsListenedTimes.
         */
        public int listened_times;
    }

    protected static final class Streaming {
        /**
         * Stored in the channel_urls id column next to its URL, type and item_order.
         */
        public long stream_id;
        public String url;
        public String type;
    }
}
