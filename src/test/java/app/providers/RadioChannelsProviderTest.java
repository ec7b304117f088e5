/*
 * Robolectric tests that reach the app's radio database through RadioChannelsProvider and check it
 * by SQL with JobTest.rows. They cover the schema created fresh at version 9, upgrades from older
 * files built by hand, resolver queries, inserts, updates and deletes, batches applied in one
 * transaction, the provider's static helpers, and cleanup chained through TempFileCleanerService
 * and CPOExecutor. The private helpers build table and item URIs with SimpleContract, add query
 * options whose names carry the PARAM prefix, and turn name-value pairs into ContentValues. The
 * upgrade tests write the database file before any query, so their first rows call opens the file
 * and upgrades it.
 */
package app.providers;

import static app.JobTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.JobTest;
import app.SystemHelper;
import app.providers.RadioChannelsProvider.ChannelUrls;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import app.providers.RadioChannelsProvider.Schedules;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.tfp.TempFileCleanerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The radio database through the content resolver, the provider's helpers, and the services that apply its batches
 * and clean its files.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelsProviderTest {

    /**
     * param puts this before each option name, such as limit, replace, use_raw_sql and raw_sql.
     */
    private static final String PARAM = "8f0c7dd3-8671-464d-982e-fa8d93658938.";

    private final Application app = SystemHelper.app();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void createsEveryTableAtVersion9() {
        assertEquals("[9]", rows("PRAGMA user_version"));
        // Android's and SQLite's own tables are filtered out, leaving the app's seven tables
        // sorted by name.
        assertEquals("[channel_urls, podcast_episode_app_widgets, podcast_episodes, podcasts, radio_channels, regions, "
                + "schedules]", rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' "
                + "AND name NOT LIKE 'sqlite%' ORDER BY name"));
        // The stream id defaults to 0: the updater inserts a channel's main url without one.
        resolver.insert(uri(ChannelUrls.class), values("channel_id", 7, "url", "http://localhost/7", "item_order", 0));
        assertEquals("[0]", rows("SELECT id FROM channel_urls"));
    }

    @Test
    public void upgradesAnOlderDatabase() {
        // The old file is written at the path the provider opens, before anything opens it through
        // the resolver.
        final File file = app.getDatabasePath(RadioChannelsProvider.DATABASE_FILENAME_WITH_EXT);
        file.getParentFile().mkdirs();
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(SimpleContract.buildSqlCreator(Regions.class, null));
        // radio_channels is created without listened_times, so reading 0 from it later proves that
        // the upgrade added the column with a default for the existing row.
        db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL, "
                + "display_name TEXT, favorite INTEGER DEFAULT 0, last_played INTEGER NOT NULL DEFAULT 0, "
                + "region_id INTEGER NOT NULL DEFAULT -1)");
        db.execSQL("INSERT INTO radio_channels (channel_id) VALUES (7)");
        db.execSQL(SimpleContract.buildSqlCreator(ChannelUrls.class, null));
        db.execSQL(SimpleContract.buildSqlCreator(Schedules.class, null));
        // At version 6, the next open upgrades the file to 9, which must also create the three
        // podcast tables checked below.
        db.setVersion(6);
        // Closed so the provider opens the file itself.
        db.close();

        assertEquals("[0]", rows("SELECT listened_times FROM radio_channels"));
        assertEquals("[9]", rows("PRAGMA user_version"));
        assertEquals("[podcast_episode_app_widgets, podcast_episodes, podcasts]", rows("SELECT name FROM sqlite_master "
                + "WHERE type = 'table' AND name LIKE 'podcast%' ORDER BY name"));
    }

    @Test
    public void upgradesAVersion1DatabaseWithTheRegions() {
        final File file = app.getDatabasePath(RadioChannelsProvider.DATABASE_FILENAME_WITH_EXT);
        file.getParentFile().mkdirs();
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A version 1 file with just two bare tables and no rows.
        db.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL, url TEXT)");
        db.setVersion(1);
        db.close();

        // An empty result still proves the region_id column exists, since a missing column would
        // make the query fail; the regions table must also exist and be empty.
        assertEquals("[]", rows("SELECT region_id FROM radio_channels"));
        assertEquals("[0]", rows("SELECT COUNT(*) FROM regions"));
    }

    @Test
    public void queriesInsertsUpdatesAndDeletes() {
        final Uri regions = uri(Regions.class);
        // The insert returns the new row's item URI, equal to the one built for id 1.
        assertEquals(item(Regions.class, 1), resolver.insert(regions, values("_id", 1, "display_name", "Dhaka")));
        resolver.insert(regions, values("_id", 2, "display_name", "Sylhet"));
        resolver.insert(regions, values("_id", 3, "display_name", "barisal"));

        // The names are sorted ignoring case: barisal comes before Dhaka, which a plain byte order
        // would put first, and neither follows the _id order.
        assertEquals("[barisal, Dhaka, Sylhet]", names(regions));
        assertEquals("[Sylhet]", names(item(Regions.class, 2)));
        // limit 1 keeps the first row of that order.
        assertEquals("[barisal]", names(param(regions, "limit", "1")));

        // A second row with _id 2 breaks the primary key, so a plain insert throws.
        assertThrows(SQLException.class, () -> resolver.insert(regions, values("_id", 2, "display_name", "?")));
        // With replace set, the same insert overwrites row 2 instead of failing.
        resolver.insert(param(regions, "replace", "1"), values("_id", 2, "display_name", "Sylhet Division"));
        assertEquals(1, resolver.update(item(Regions.class, 3), values("display_name", "Barisal"), null, null));
        // A table URI with no selection updates all three rows.
        assertEquals(3, resolver.update(regions, values("sub_channel_count", 4), null, null));
        assertEquals("[Barisal, Dhaka, Sylhet Division]", names(regions));

        // Rows can be deleted by a selection on the table URI or by an item URI; each call here
        // reports one row.
        assertEquals(1, resolver.delete(regions, "_id = ?", new String[]{"1"}));
        assertEquals(1, resolver.delete(item(Regions.class, 3), null, null));
        assertEquals("[Sylhet Division]", names(regions));
        assertEquals("[4]", rows("SELECT sub_channel_count FROM regions"));
    }

    @Test
    public void appliesABatchInOneTransactionAndTellsObservers() throws Exception {
        // Observed on the channels' URI, as a raw SQL query that reads the regions too would be.
        final AtomicInteger changes = new AtomicInteger();
        // notifyForDescendants is true; the observer counts every notification it gets.
        resolver.registerContentObserver(uri(RadioChannels.class), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });

        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        // The first operation upserts region -99 through raw SQL carried in two nested URI options
        // instead of values.
        operations.add(CPOBuilder.newInsert(param(param(uri(Regions.class), "use_raw_sql", "1"), "raw_sql",
                "INSERT OR REPLACE INTO regions ( _id , last_update , sub_channel_count ) VALUES ( -99 , 0 , 5 ) ;"))
                .build());
        operations.add(CPOBuilder.newInsert(uri(Regions.class)).withValue("_id", 1).build());
        // This insert lacks channel_id, so the batch throws; the two region rows written before it
        // are gone, showing one transaction, and no observer is notified.
        operations.add(CPOBuilder.newInsert(uri(RadioChannels.class)).withValue("display_name", "no channel id").build());
        assertThrows(SQLException.class, () -> resolver.applyBatch(authority(), operations));
        assertEquals("[]", rows("SELECT _id FROM regions"));
        assertEquals(0, changes.get());

        // Without the failing insert, the batch commits both regions and observers are notified
        // once for the whole batch, not once per operation.
        operations.remove(2);
        resolver.applyBatch(authority(), operations);
        assertEquals("[-99, 1]", rows("SELECT _id FROM regions ORDER BY _id"));
        assertEquals(1, changes.get());
    }

    @Test
    public void helpersReadAndWriteChannelsAndRegions() {
        // Debug logging on this tag makes the analytics lines appear in the logs searched below.
        ShadowLog.setLoggable("FA", Log.DEBUG);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        resolver.insert(uri(Regions.class), values("_id", 1, "display_name", "Dhaka"));
        // This is the row that the count check below reads as _id -99, so the constant must equal
        // -99 there.
        resolver.insert(uri(Regions.class), values("_id", Regions.REGION_ID_OF_MOST_LISTENED));
        for (int channelId = 7; channelId <= 9; channelId++)
            resolver.insert(uri(RadioChannels.class), values("channel_id", channelId, "region_id", 1));

        assertEquals("Dhaka", RadioChannelsProvider.queryRegionName(app, 1));
        // A region id with no row gives null.
        assertNull(RadioChannelsProvider.queryRegionName(app, 2));

        RadioChannelsProvider.incrementStreamPlay(app, 7);
        RadioChannelsProvider.incrementStreamPlay(app, 7);
        RadioChannelsProvider.incrementStreamPlay(app, 8);
        // Each call adds one to listened_times: channel 7 twice, 8 once and 9 never give 2, 1 and
        // 0.
        assertEquals("[2, 1, 0]", rows("SELECT listened_times FROM radio_channels ORDER BY channel_id"));
        RadioChannelsProvider.updateSpecialRegionsSubChannelCount(app);
        // The count of 2 matches the two channels whose listened_times is above 0.
        assertEquals("[2]", rows("SELECT sub_channel_count FROM regions WHERE _id = -99"));

        // The favourite updates run asynchronously, so the table is polled for up to 5 s until it
        // reads 1, 0, 1.
        RadioChannelsProvider.updateRadioChannelFavoriteAsync(app, 7, 1);
        RadioChannelsProvider.updateRadioChannelFavoriteAsync(app, 9, 1);
        assertTrue(SystemHelper.waitFor(() -> rows("SELECT favorite FROM radio_channels ORDER BY channel_id")
                .equals("[1, 0, 1]"), 5000));
        // Firebase logs the event (once only) on its own thread.
        assertTrue(SystemHelper.waitFor(() -> JobTest.logs("Logging event (FE): bd_user_adds_favorite_station") > 0, 10000));
        // Two favourites were added, yet the event must be sent only once.
        assertEquals(1, JobTest.logs("sending event: bd_user_adds_favorite_station"));
    }

    @Test
    public void cleanerAndExecutorsSendTheirPostPendingIntents() throws Exception {
        // As the updater removes orphan channels: the cleaner deletes their files, then sends a batch that deletes
        // the channels, which then sends the batch that deletes their urls.
        final File logo = File.createTempFile("logo", ".png", app.getFilesDir());
        final File tagged = File.createTempFile(RadioChannelsProvider.UUID, null, app.getCacheDir());
        final File untagged = File.createTempFile("other", null, app.getCacheDir());
        final Uri channel = resolver.insert(uri(RadioChannels.class), values("channel_id", 7));
        resolver.insert(uri(ChannelUrls.class), values("channel_id", 7, "url", "http://localhost/7", "item_order", 0));

        // The chain is built back to front, because each PendingIntent must exist before it can be
        // attached to the step that sends it.
        final PendingIntent deleteUrls = CPOExecutor.IntentBuilder.newBatchOperations(app, "urls", authority())
                .addOperations(CPOBuilder.newDelete(uri(ChannelUrls.class), "channel_id IN ( 7 )").build())
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Deletes the channel by its item URI, then sends deleteUrls.
        final PendingIntent deleteChannels = CPOExecutor.IntentBuilder.newBatchOperations(app, "channels", authority())
                .addOperations(CPOBuilder.newDelete(channel).build())
                .addPostPendingIntents(deleteUrls)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // The cleaner deletes the listed path and the tagged cache file, then sends
        // deleteChannels.
        TempFileCleanerService.IntentBuilder.newCleaner(app)
                .setTempFileTag(RadioChannelsProvider.UUID)
                .addTempFilePaths(Arrays.<CharSequence>asList(logo.getPath()))
                .addPostPendingIntents(deleteChannels)
                .startService();

        // channel_urls is emptied by the last step of the chain, so once it reads 0 both batches
        // have run.
        assertTrue(SystemHelper.waitFor(() -> rows("SELECT COUNT(*) FROM channel_urls").equals("[0]"), 5000));
        assertEquals("[0]", rows("SELECT COUNT(*) FROM radio_channels"));
        assertFalse(logo.exists());
        assertFalse(tagged.exists());
        // A cache file without the tag must survive.
        assertTrue(untagged.exists());
    }

    private String authority() {
        // The provider's authority, which applyBatch and the executor's batches need; any table
        // URI of the provider gives it.
        return uri(Regions.class).getAuthority();
    }

    private Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(app, RadioChannelsProvider.class, table);
    }

    private Uri item(Class<?> table, long id) {
        return SimpleContract.getContentItemUri(app, RadioChannelsProvider.class, table, id);
    }

    private static Uri param(Uri uri, String name, String value) {
        // Adds PARAM plus the name as a query parameter; calls can be nested to add several
        // options, as the raw-SQL insert does.
        return uri.buildUpon().appendQueryParameter(PARAM + name, value).build();
    }

    private static ContentValues values(Object... namesAndValues) {
        final ContentValues result = new ContentValues();
        // Names and values alternate; each value is stored as a string, e.g. 1 becomes "1", and
        // SQLite's column affinity converts it on write.
        for (int i = 0; i < namesAndValues.length; i += 2)
            result.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        return result;
    }

    private String names(Uri uri) {
        return column(resolver.query(uri, new String[]{"display_name"}, null, null, null));
    }

    /**
     * Reads column 0 of every row into a list's string form, e.g. "[Sylhet]"; the finally block
     * closes the cursor even when reading fails.
     */
    private static String column(Cursor cursor) {
        final List<String> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result.toString();
    }

}
