/*
 * Defines a SQLite-backed content provider for radio channels, regions, stream URLs, play
 * schedules, podcasts and episode widgets. Each nested type names a table and its columns through
 * @Table and @Column annotations, and the provider reports the database file name and version 9 to
 * its SimpleProvider base. Static helpers build content URIs with SimpleContract and go through
 * the ContentResolver to read a region name, set a channel's favorite flag, bump a channel's
 * listen count and refresh the most-listened region's channel count. onDatabaseUpgrade brings
 * older schemas up to version 9 by adding columns and creating tables in a fixed order.
 */
package app.providers;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;
import app.utils.FirebaseAnalytics;

import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The nested table types feed SimpleContract.buildSqlCreator in onDatabaseUpgrade and the
 * SimpleContract URI builders used by the static helpers, so table and column names are defined
 * once here.
 */
public class RadioChannelsProvider extends SimpleProvider {

  /**
   * A schedule row ties a channel to a time in the day and a days_in_week bit mask built from the
   * day flags below; rows sort by time_in_day by default.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  @Table(value = "schedules", defaultSortOrder = Schedules.COLUMN_TIME_IN_DAY)
  public static final class Schedules implements BaseTimingTable {

    // Each day flag uses one bit, Monday in bit 0 through Sunday in bit 6, so a set of days is
    // their bitwise OR; for example Monday plus Friday is 1 | 16 = 17.
    public final static int MONDAY = 1;

    public final static int TUESDAY = 1 << 1;

    public final static int WEDNESDAY = 1 << 2;

    public final static int THURSDAY = 1 << 3;

    public final static int FRIDAY = 1 << 4;

    public final static int SATURDAY = 1 << 5;

    public final static int SUNDAY = 1 << 6;

    // Lists the flags Monday first, so index i holds 1 << i.
    public static final int[] DAYS_IN_WEEK = new int[] {
      MONDAY,
      TUESDAY,
      WEDNESDAY,
      THURSDAY,
      FRIDAY,
      SATURDAY,
      SUNDAY,
    };

    // All seven day bits set, which is the value 127.
    public final static int WHOLE_WEEK = (MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY | SUNDAY);

    public static final String TABLE_NAME = "schedules";

    @Column(type = Column.Type.INTEGER, notNull = true)
    public static final String COLUMN_CHANNEL_ID = "channel_id";

    @Column(type = Column.Type.INTEGER, notNull = true)
    public static final String COLUMN_TIME_IN_DAY = "time_in_day";

    // With the default 0 no bit is set, so daysInWeekIncludesTodayCalendar returns false for every
    // day.
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    public static final String COLUMN_DAYS_IN_WEEK = "days_in_week";

    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    public static final String COLUMN_STOP_AFTER = "stop_after";

    /**
     * The backup media's URI.
     */
    @Column(type = Column.Type.TEXT)
    public static final String COLUMN_BACKUP_MEDIA_URI = "backup_media_uri";

    /**
     * If this is {@code 0}, then the schedule will be ignored.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 1)
    public static final String COLUMN_ENABLED = "enabled";

    // Lazily builds the map from schedule day flags to Calendar.DAY_OF_WEEK values and publishes
    // it with compareAndSet; if another thread published first, the local map is dropped and the
    // cached one returned, so all callers get the same instance.
    @NonNull
    public static SparseIntArray getMapScheduleDaysToCalendarDays() {
      final AtomicReference<SparseIntArray> cache = MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS;
      SparseIntArray result = cache.get();
      if (result == null) {
        result = new SparseIntArray();
        result.put(MONDAY, Calendar.MONDAY);
        result.put(TUESDAY, Calendar.TUESDAY);
        result.put(WEDNESDAY, Calendar.WEDNESDAY);
        result.put(THURSDAY, Calendar.THURSDAY);
        result.put(FRIDAY, Calendar.FRIDAY);
        result.put(SATURDAY, Calendar.SATURDAY);
        result.put(SUNDAY, Calendar.SUNDAY);

        // Losing the race means another thread's map is already cached, so that one is returned
        // instead.
        if (!cache.compareAndSet(null, result))
          result = cache.get();
      }
      return result;
    }

    // Inverse of getMapScheduleDaysToCalendarDays, built and cached the same way; it turns a
    // Calendar.DAY_OF_WEEK value into its single schedule bit.
    @NonNull
    public static SparseIntArray getMapCalendarDaysToScheduleDays() {
      final AtomicReference<SparseIntArray> cache = MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS;
      SparseIntArray result = cache.get();
      if (result == null) {
        result = new SparseIntArray();
        result.put(Calendar.MONDAY, MONDAY);
        result.put(Calendar.TUESDAY, TUESDAY);
        result.put(Calendar.WEDNESDAY, WEDNESDAY);
        result.put(Calendar.THURSDAY, THURSDAY);
        result.put(Calendar.FRIDAY, FRIDAY);
        result.put(Calendar.SATURDAY, SATURDAY);
        result.put(Calendar.SUNDAY, SUNDAY);

        if (!cache.compareAndSet(null, result))
          result = cache.get();
      }
      return result;
    }

    /**
     * @param daysInWeek {@link #MONDAY}, for example.
     * @return {@code true} if {@code daysInWeek} includes current day of week (in calendar).
     */
    public static boolean daysInWeekIncludesTodayCalendar(final int daysInWeek) {
      // Calendar.getInstance uses the default time zone and locale, so this is the device's local
      // day of week.
      final int todayInCalendar = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
      final int todayInSchedule = getMapCalendarDaysToScheduleDays().get(todayInCalendar);
      // Tests that today's single bit is set in the mask: on a Wednesday, Calendar.WEDNESDAY maps
      // to 4, and daysInWeek = MONDAY | WEDNESDAY = 5 gives 4 & 5 = 4, so the result is true.
      return ((todayInSchedule & daysInWeek) == todayInSchedule);
    }

    // Caches for the two day maps, filled on first use by the getters above.
    private final static AtomicReference<SparseIntArray> MAP__SCHEDULE_DAYS__TO__CALENDAR_DAYS = new
      AtomicReference<>();

    private final static AtomicReference<SparseIntArray> MAP__CALENDAR_DAYS__TO__SCHEDULE_DAYS = new
      AtomicReference<>();

  }// class Schedules

  /**
   * Fixed identifier used as the temp-file tag cleared in the version 1 upgrade and as the prefix
   * of the log line in updateSpecialRegionsSubChannelCount.
   */
  public static final String UUID = "e3561732-39d8-4887-8eb2-84f06046262f";

  /**
   * Regions group radio channels; a channel points to its region through
   * RadioChannels.COLUMN_REGION_ID, and region names sort case-insensitively.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  @Table(value = "regions", defaultSortOrder = Regions.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
  public interface Regions extends BaseTimingTable {

    String TABLE_NAME = "regions";

    /**
     * This is the region id we assigned for the most listened radio channels.
     */
    long REGION_ID_OF_MOST_LISTENED = -99L;

    @Column(type = Column.Type.TEXT)
    String COLUMN_DISPLAY_NAME = "display_name";

    /**
     * Unix time (ms) that last update occurs. <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true, defaultValueAsLong = 0)
    String COLUMN_LAST_UPDATE = "last_update";

    // For the most-listened region this is recomputed by updateSpecialRegionsSubChannelCount and
    // capped at MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT.
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true, defaultValueAsLong = 0)
    String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

  }

  /**
   * Channel rows are matched by the server's channel_id in the SQL of the update helpers below.
   */
  @SuppressWarnings("WeakerAccess")
  @Table(value = "radio_channels", defaultSortOrder = RadioChannels.DEFAULT_SORT_ORDER)
  public interface RadioChannels extends BaseTimingTable {

    String TABLE_NAME = "radio_channels";

    /**
     * Case-insensitive name order, reused as the table's default sort.
     */
    String DEFAULT_SORT_ORDER = RadioChannels.COLUMN_DISPLAY_NAME + " COLLATE NOCASE";

    /**
     * This comes from the server.
     */
    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_CHANNEL_ID = "channel_id";

    @Column(type = Column.Type.TEXT)
    String COLUMN_DIAL = "dial";

    @Column(type = Column.Type.TEXT)
    String COLUMN_DISPLAY_NAME = "display_name";

    @Column(type = Column.Type.TEXT)
    String COLUMN_LOGO_URI = "logo_uri";

    /**
     * This is the logo image file we cached in storage.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

    /**
     * A positive value {@code 1}/{@link SimpleContract#TRUE}, or {@code 0}/{@link SimpleContract#FALSE}.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_FAVORITE = "favorite";

    /**
     * Unix time (ms) that the channel was last played.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_LAST_PLAYED = "last_played";

    /**
     * This is for keep track of the most listened radio channels (with highest {@code COLUMN_LISTENED_TIMES})
     *
     * @since version 9.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_LISTENED_TIMES = "listened_times";

    /**
     * This is the region id that the radio channel belongs to.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true, defaultValueAsLong = -1)
    String COLUMN_REGION_ID = "region_id";

    /**
     * Unix time (ms). <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_CREATED_AT = "created_at";

    /**
     * Unix time (ms). <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_UPDATED_AT = "updated_at";

  }

  /**
   * Stream URLs of a channel, linked by channel_id and ordered within the channel by item_order.
   */
  @SuppressWarnings("WeakerAccess")
  @Table("channel_urls")
  public interface ChannelUrls extends BaseTable {

    String TABLE_NAME = "channel_urls";

    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_CHANNEL_ID = "channel_id";

    @Column(type = Column.Type.TEXT, notNull = true)
    String COLUMN_URL = "url";

    /**
     * Item order in its channel.
     */
    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_ITEM_ORDER = "item_order";

    @Column(type = Column.Type.TEXT)
    String COLUMN_TYPE = "type";

    /**
     * Databases upgraded from versions 1 to 3 get this column through ALTER TABLE with DEFAULT 0.
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true)
    String COLUMN_ID = "id";

  }

  /**
   * since = 7 agrees with the oldVersion < 7 branch of onDatabaseUpgrade that creates this table.
   */
  @Table(since = 7, value = Podcasts.TABLE_NAME, defaultSortOrder = Podcasts.COLUMN_TITLE + " COLLATE NOCASE")
  public interface Podcasts extends BaseTimingTable {

    String TABLE_NAME = "podcasts";

    @Column(type = Column.Type.TEXT)
    String COLUMN_TITLE = "title";

    /**
     * <p>Note: Use {@link #COLUMN_UPDATED_AT} for "composite" update, NOT last update!</p>
     * <p>If this is {@code 0}, the next update will start from beginning.</p>
     */
    @Column(hasDefaultValue = true, notNull = true, type = Column.Type.INTEGER, defaultValueAsLong = 0)
    String COLUMN_LAST_UPDATE = "last_update";

    @Column(type = Column.Type.TEXT)
    String COLUMN_IMAGE_URI = "image_uri";

    /**
     * Unix time (ms). <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_CREATED_AT = "created_at";

    /**
     * Unix time (ms) all of episodes &amp; digital contents of this podcast was updated successfully.
     * <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_UPDATED_AT = "updated_at";

  }// interface Podcasts

  /**
   * Episodes link to their podcast through podcast_id and are created alongside Podcasts when
   * upgrading a database older than version 7.
   */
  @SuppressWarnings("unused")
  @Table(since = 7, value = PodcastEpisodes.TABLE_NAME, defaultSortOrder = PodcastEpisodes.COLUMN_TITLE + " COLLATE NOCASE")
  public interface PodcastEpisodes extends BaseTable {

    String TABLE_NAME = "podcast_episodes";

    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_PODCAST_ID = "podcast_id";

    /**
     * This comes from podcast's server, not a part of our database.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_TITLE = "title";

    /**
     * This comes from podcast's server, not a part of our database.
     * Measured by milliseconds. <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_PUBLISHED_AT = "published_at";

    /**
     * Could be HTTP or local file URI.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_URI = "uri";

    /**
     * Could be HTTP or media store URI, local file URI.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_IMAGE_URI = "image_uri";

    /**
     * Measured by milliseconds. <p><strong>Note:</strong> this time is local time!</p>
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_LAST_PLAYED = "last_played";

    /**
     * Whether this episode was marked as favorite by user ({@code 1}) or not ({@code 0}).
     */
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
    String COLUMN_FAVORITE = "favorite";

  }// interface PodcastEpisodes

  /**
   * Links an app widget row to a podcast episode; declared since version 8 and created by
   * onDatabaseUpgrade when oldVersion is 7 or lower.
   */
  @SuppressWarnings("WeakerAccess")
  @Table(since = 8, value = PodcastEpisodeAppWidgets.TABLE_NAME)
  public interface PodcastEpisodeAppWidgets extends BaseTable {

    String TABLE_NAME = "podcast_episode_app_widgets";

    @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
    String _ID = "_id";

    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_EPISODE_ID = "episode_id";

  }// interface PodcastEpisodeAppWidgets

  /**
   * File name returned by getDatabaseFileName.
   */
  public static final String DATABASE_FILENAME_WITH_EXT = "radio-channels.sqlite";

  private static final String CLASSNAME = RadioChannelsProvider.class.getName();

  private static final String DATABASE_FILENAME = "radio-channels";

  /**
   * Current database version.
   */
  private static final int DATABASE_VERSION = 9;

  /**
   * Maximum number of channels counted in the most listened region.
   */
  public static final int MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT = 30;

  private final Go go = App.newGo("RadioChannelsProvider");

  /**
   * Query region name by region id. If failed, returns {@code null}.
   *
   * @param context {@link Context}.
   * @param id      region id.
   * @return region name or {@code null}.
   */
  @Nullable
  public static String queryRegionName(@NonNull Context context, long id) {
    // Stays null when the resolver returns no cursor or no region row has this id.
    String result = null;
    Cursor c = context.getContentResolver().query(
      SimpleContract.getContentItemUri(context, RadioChannelsProvider.class, Regions.class, id),
      null, null, null, null);
    try {
      if (c != null && c.moveToFirst())
        result = c.getString(c.getColumnIndex(Regions.COLUMN_DISPLAY_NAME));
    } finally {
      // Closing in finally releases the cursor even if reading the column throws.
      if (c != null) c.close();
    }

    return result;
  }

  /**
   * Accepts only 0 or 1: 1 sends the add-favorite analytics event before the update, 0 updates
   * with no event, and any other value is logged and the method returns without touching the
   * database.
   */
  public static void updateRadioChannelFavoriteAsync(Context context, long channelId,
                                                     final int favorite) {
    switch (favorite) {
      case 0:
        break;
      case 1:
        FirebaseAnalytics.Event.USER_ADDS_FAVORITE_STATION.send(context, null, null);
        break;
      default:
        Log.e("RUY_28F9AB10_44", "updateRadioChannelFavoriteAsync() -> invalid favorite value: " + favorite);
        return;
    }

    Uri uri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannels.class);
    // The selection matches the server channel_id, so every row carrying that id gets the new
    // favorite value.
    ContentProviderOperation cpo = CPOBuilder
      .newUpdate(uri, Strings.join(RadioChannels.COLUMN_CHANNEL_ID, '=', channelId))
      .withValue(RadioChannels.COLUMN_FAVORITE, favorite)
      .build();
    // The update is handed to CPOExecutor as a batch for the provider's authority; this method
    // neither waits for nor reports its result.
    CPOExecutor.IntentBuilder.newBatchOperations(context, null, uri.getAuthority()).addOperations(cpo).start();
  }

  /**
   * Increment number of stream plays.
   *
   * @param context    {@link Context}.
   * @param channelId  channel id.
   */
  public static void incrementStreamPlay(Context context, long channelId) {
    // The increment is written as listened_times = listened_times + 1 inside one UPDATE, so the
    // database reads and writes the count in one statement with no separate query whose stale
    // value could lose a play. The whole statement goes in the selection argument, and the URI
    // carries the use_raw_sql parameter set to SimpleContract.TRUE_AS_STRING; ContentValues are
    // null because the SQL itself sets the column.
    context.getContentResolver()
           .update(SimpleContract
                     .getContentItemUri(context,
                                        RadioChannelsProvider.class,
                                        RadioChannels.class,
                                        channelId)
                     .buildUpon()
                     .appendQueryParameter(
                       "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                       SimpleContract.TRUE_AS_STRING)
                     .build(),
                   null,
                   Strings.join("UPDATE",
                        RadioChannels.TABLE_NAME,
                        "SET",
                        RadioChannels.COLUMN_LISTENED_TIMES,
                        '=',
                        RadioChannels.COLUMN_LISTENED_TIMES,
                        '+',
                        '1',
                        "WHERE",
                        RadioChannels.COLUMN_CHANNEL_ID,
                        '=',
                        channelId,
                        ';'), null);
  }

  /**
   * Keep track of the most listened radio channels. This updates sub channel count of the special region id
   * {@link Regions#REGION_ID_OF_MOST_LISTENED}.
   *
   * @param context {@link Context}.
   * @see #MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT
   * @since version 9.
   */
  public static void updateSpecialRegionsSubChannelCount(final Context context) {
    // Sets the most-listened region's count to the smaller of the number of channels with any
    // plays and the display cap: with 45 channels having listened_times > 0 the count becomes 30,
    // with 12 it becomes 12.
    final String SQL = Strings.join("UPDATE",
                            Regions.TABLE_NAME,
                            "SET",
                            Regions.COLUMN_SUB_CHANNEL_COUNT,
                            '=',
                            "MIN",
                            '(',
                            '(',
                            "SELECT",
                            "COUNT(*)",
                            "FROM",
                            RadioChannels.TABLE_NAME,
                            "WHERE",
                            RadioChannels.COLUMN_LISTENED_TIMES,
                            '>',
                            0,
                            ')',
                            ',',
                            MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT,
                            ')',
                            "WHERE",
                            Regions._ID,
                            '=',
                            Regions.REGION_ID_OF_MOST_LISTENED,
                            ';');
    // Same raw-SQL URI parameter as incrementStreamPlay, here on the regions table URI.
    Uri uri = SimpleContract
      .getContentUri(context, RadioChannelsProvider.class, Regions.class)
      .buildUpon()
      .appendQueryParameter(
        "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
        SimpleContract.TRUE_AS_STRING)
      .build();
    // The result is the number of affected rows; it is 0 when no region row has _id
    // REGION_ID_OF_MOST_LISTENED, and that case is only logged.
    int result = context.getContentResolver().update(uri, null, SQL, null);
    Log.d("RUY_28F9AB10_44",
          UUID + " -> updated sub channel count of most listened region; affected rows: " + result);
  }// updateSpecialRegionsSubChannelCount()

  @Override
  protected String getDatabaseFileName() {
    return DATABASE_FILENAME_WITH_EXT;
  }

  /**
   * Must agree with onDatabaseUpgrade, whose steps take every database to version 9.
   */
  @Override
  protected int getDatabaseVersion() {
    return DATABASE_VERSION;
  }

  /**
   * Flags record the columns an old version lacks, the switch does version-specific work, then the
   * ALTER TABLE steps and table creations run. The switch has no fall-through, so each case lists
   * all its own needs; old versions 6 to 8 match no case and only get the range checks below.
   */
  @Override
  protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    super.onDatabaseUpgrade(db, oldVersion, newVersion);
    go.i("#onDatabaseUpgrade() >> oldVersion=" + oldVersion + " newVersion=" + newVersion);

    boolean addColLastPlay = false;
    // listened_times is missing from every version below 9, so it is chosen by range rather than
    // per case.
    boolean addColListenedTimesRadioChannels = (oldVersion < 9);
    boolean addColIdChannelUrls = false;
    boolean addColEnabledSchedules = false;
    switch (oldVersion) {
      // Version 4 needs no flag because the schedules table is created from the Schedules class
      // further down.
      case 4:
        break;
      // Version 5 already has the schedules table, so only the enabled column is added to it.
      case 5:
        addColEnabledSchedules = true;
        break;
      case 3:
        addColIdChannelUrls = true;
        break;
      case 2:
        addColLastPlay = addColIdChannelUrls = true;
        break;
      // Version 1 empties radio_channels and starts the temp-file cleaner for files tagged with
      // UUID, then adds region_id with DEFAULT -1, matching the column's annotated default, and
      // creates the regions table.
      case 1:
        addColLastPlay = addColIdChannelUrls = true;
        db.delete(RadioChannels.TABLE_NAME, null, null);
        TempFileCleanerService.IntentBuilder.newCleaner(getContext())
                                            .setTempFileTag(UUID)
                                            .start();
        db.execSQL(Strings.join(
          "ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
          RadioChannels.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL",
          "DEFAULT", -1L));

        db.execSQL(SimpleContract.buildSqlCreator(Regions.class, null));

        break;
    }// switch oldVersion

    // Example: upgrading from version 2 adds last_played, listened_times and channel_urls.id, then
    // creates schedules, the two podcast tables and the widget table.
    if (addColLastPlay) db.execSQL(
      Strings.join(
        "ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
        RadioChannels.COLUMN_LAST_PLAYED, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
    if (addColListenedTimesRadioChannels)
      db.execSQL(Strings.join("ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
                      RadioChannels.COLUMN_LISTENED_TIMES, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
    if (addColIdChannelUrls) db.execSQL(
      Strings.join(
        "ALTER", "TABLE", ChannelUrls.TABLE_NAME, "ADD", "COLUMN",
        ChannelUrls.COLUMN_ID, "INTEGER", "NOT", "NULL", "DEFAULT", 0L));
    // DEFAULT 1 keeps existing schedules enabled, matching the column's annotated default.
    if (addColEnabledSchedules)
      db.execSQL(Strings.join("ALTER", "TABLE", Schedules.TABLE_NAME, "ADD", "COLUMN",
                      Schedules.COLUMN_ENABLED, "INTEGER", "DEFAULT", 1));

    // CODE FOR VERSION 4/5:
    if (oldVersion <= 4)
      db.execSQL(SimpleContract.buildSqlCreator(Schedules.class, null));

    // CODE FOR VERSION 6:
    // no update

    // CODE FOR VERSION 7:
    if (oldVersion < 7) {
      // Podcasts and episodes are created together because episodes refer to podcasts by
      // podcast_id.
      db.execSQL(SimpleContract.buildSqlCreator(Podcasts.class, null));
      db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodes.class, null));
    }

    // CODE FOR VERSION 8:
    if (oldVersion <= 7)
      db.execSQL(SimpleContract.buildSqlCreator(PodcastEpisodeAppWidgets.class, null));
  }// onDatabaseUpgrade()

}
