/*
 * On a start intent with its one action, runs a foreground task that mirrors the web service's
 * podcasts and episodes into the provider. The task reads the ids already stored, then asks the
 * server for the podcasts and, for each one, its episodes. Each item becomes an update or an
 * insert, and its id is struck from the stored set. Ids left in the sets belong to rows the server
 * no longer lists, and they become deletes. All operations go to the provider in one applyBatch at
 * the end, so anything that throws before it leaves the tables as they were.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.R;
import app.providers.RadioChannelsProvider;
import app.utils.Constants;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.WakeLockService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Updates the podcasts and their episodes from the web service, with a foreground notification while it runs.
 */
public class PodcastUpdaterService extends WakeLockService {

    private static final String CLASSNAME = PodcastUpdaterService.class.getName();

    /**
     * The only action this class handles itself; every other intent goes to WakeLockService.
     */
    public static final String ACTION_UPDATE_ALL_PODCASTS = CLASSNAME + ".UPDATE_ALL_PODCASTS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system doesn't restart the service to
        // resume the update.
        if (intent != null && ACTION_UPDATE_ALL_PODCASTS.equals(intent.getAction())) {
            executeCommand(new AllPodcastsUpdater());
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Replaces the podcasts and their episodes with those of the web service, in one batch: it updates the rows that
     * are there (keeping what the user has set on an episode), inserts the new ones and deletes those that are gone.
     */
    private class AllPodcastsUpdater extends RadioChannelsUpdaterService.ForegroundTask {

        private final Uri podcastsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                RadioChannelsProvider.Podcasts.class);
        private final Uri episodesUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                RadioChannelsProvider.PodcastEpisodes.class);

        AllPodcastsUpdater() {
            super(PodcastUpdaterService.this, Constants.NOTIFICATION_ID_PODCAST_UPDATER);
        }

        @Override
        public void run() {
            try {
                // Shows the notification first; the finally block removes it whether the update
                // succeeded or not.
                startForeground(getString(R.string.msg__updating_podcasts));
                final RadioWebService.Server server = RadioWebService.ServerFactory.getServer(getContext());
                // The server gives the pattern of its episodes' published_at.
                final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());
                // These sets start with every stored id. Each id the server lists is removed, so
                // what remains is to be deleted.
                final Set<Long> goneIds = queryIds(podcastsUri);
                final Set<Long> goneEpisodeIds = queryIds(episodesUri);
                final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
                // One timestamp for the whole run, so every podcast in it gets the same
                // updated_at.
                final long now = System.currentTimeMillis();

                for (Podcast podcast : parseData(Api3.requestPodcasts(getContext(), server), Podcast.class)) {
                    final ContentValues values = new ContentValues();
                    values.put(RadioChannelsProvider.Podcasts.COLUMN_TITLE, podcast.title);
                    values.put(RadioChannelsProvider.Podcasts.COLUMN_IMAGE_URI, podcast.image);
                    values.put(RadioChannelsProvider.Podcasts.COLUMN_UPDATED_AT, now);
                    // remove returns true only if the id was stored, which tells an update from an
                    // insert. Example: with stored ids {3, 5} and the server listing 5 and 7, 5 is
                    // updated, 7 is inserted with created_at, and 3 is deleted.
                    final boolean there = goneIds.remove(podcast.id);
                    // created_at is written on insert only, so an update keeps the first value.
                    if (!there) values.put(RadioChannelsProvider.Podcasts.COLUMN_CREATED_AT, now);
                    operations.add(newWrite(podcastsUri, podcast.id, there, values));

                    for (Episode episode : parseData(Api3.requestPodcastEpisodes(getContext(), server, podcast.id),
                            Episode.class)) {
                        final ContentValues episodeValues = new ContentValues();
                        try {
                            // A null or unparsable date throws here and is caught below.
                            episodeValues.put(RadioChannelsProvider.PodcastEpisodes.COLUMN_PUBLISHED_AT,
                                    dateFormat.parse(episode.published_at).getTime());
                        } catch (ParseException | RuntimeException e) {
                            // As the channels' updater does with a bad date: the episode is left out.
                            Log.e("RUY_28F9AB10_44", CLASSNAME + " -> " + e, e);
                            // The skipped episode's id stays in goneEpisodeIds, so a stored row
                            // for it is deleted at the end.
                            continue;
                        }
                        episodeValues.put(RadioChannelsProvider.PodcastEpisodes.COLUMN_PODCAST_ID, podcast.id);
                        episodeValues.put(RadioChannelsProvider.PodcastEpisodes.COLUMN_TITLE, episode.title);
                        episodeValues.put(RadioChannelsProvider.PodcastEpisodes.COLUMN_URI, episode.url);
                        episodeValues.put(RadioChannelsProvider.PodcastEpisodes.COLUMN_IMAGE_URI, episode.image);
                        // Only these five columns are written, so an update leaves the episode's
                        // other columns as they were.
                        operations.add(newWrite(episodesUri, episode.id, goneEpisodeIds.remove(episode.id), episodeValues));
                    }
                }
                // The deletes come after all the writes in the batch.
                for (long id : goneIds) operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(podcastsUri, id)).build());
                for (long id : goneEpisodeIds)
                    operations.add(CPOBuilder.newDelete(ContentUris.withAppendedId(episodesUri, id)).build());

                // The podcasts URI's authority serves the episodes URI too, since both come from
                // RadioChannelsProvider.
                getContentResolver().applyBatch(podcastsUri.getAuthority(), operations);
            } catch (Throwable t) {
                // Any failure, including a network error or an answer without a data array, ends
                // the run with a log. If it happens before applyBatch, the batch is not applied.
                Log.e("RUY_28F9AB10_44", CLASSNAME + " -> can't update the podcasts: " + t, t);
            } finally {
                stopForeground();
            }
        }//run()

        /**
         * @return the ids of the table's rows.
         */
        @NonNull
        private Set<Long> queryIds(@NonNull Uri uri) {
            final Set<Long> result = new HashSet<>();
            // Podcasts._ID serves as the id column for both tables.
            final Cursor cursor = getContentResolver().query(uri, new String[]{RadioChannelsProvider.Podcasts._ID}, null,
                    null, null);
            try {
                while (cursor != null && cursor.moveToNext()) result.add(cursor.getLong(0));
            } finally {
                // Closed in finally, so a failing read doesn't leave the cursor open.
                if (cursor != null) cursor.close();
            }
            return result;
        }//queryIds()

        /**
         * @param there whether the table has the row.
         * @return an update of the row with the id if it is there, an insert of it otherwise.
         */
        @NonNull
        private ContentProviderOperation newWrite(@NonNull Uri uri, long id, boolean there, @NonNull ContentValues values) {
            // An insert sets _ID to the server's id, so later runs find the row by that same id.
            return there
                    ? CPOBuilder.newUpdate(ContentUris.withAppendedId(uri, id)).withValues(values).build()
                    : CPOBuilder.newInsert(uri).withValue(RadioChannelsProvider.Podcasts._ID, id).withValues(values).build();
        }//newWrite()

    }//AllPodcastsUpdater

    /**
     * @return the items of the answer's {@code "data"} array.
     * @throws IOException if the answer can't be read or has no such array.
     */
    @NonNull
    private static <T> List<T> parseData(@NonNull InputStream in, @NonNull Class<T> type) throws IOException {
        // Closing the reader also closes the answer's stream.
        try (JsonReader reader = new JsonReader(new InputStreamReader(in, Constants.UTF8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                // Fields other than data are skipped whole. The first data field is read as an
                // array and returned at once; for example, {"status":"ok","data":[{…},{…}]} gives
                // two items.
                if ("data".equals(reader.nextName())) {
                    final List<T> result = new ArrayList<>();
                    final Gson gson = new Gson();
                    reader.beginArray();
                    while (reader.hasNext()) result.add(gson.fromJson(reader, type));
                    reader.endArray();
                    return result;
                } else reader.skipValue();
            }
        }
        // Reached when the object ends without a data field, after the reader is closed.
        throw new IOException("No data in the answer");
    }//parseData()

    /**
     * A podcast as the web service gives it.
     */
    private static final class Podcast {
        /**
         * Field names match the answer's JSON keys, since Gson maps them by name.
         */
        public long id;
        public String title;
        public String image;
    }

    /**
     * An episode as the web service gives it; {@code published_at} is in the server's date format.
     */
    private static final class Episode {
        public long id;
        public String title;
        /**
         * Parsed with the server's date format in run().
         */
        public String published_at;
        public String url;
        public String image;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newAllPodcastsUpdater(@NonNull Context context) {
            // Builds the intent for updating all podcasts; call start() on the result.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_PODCASTS);
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, PodcastUpdaterService.class, action, null);
        }
    }

}
