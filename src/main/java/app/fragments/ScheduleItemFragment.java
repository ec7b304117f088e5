/*
 * Edits one radio schedule row, either new or existing, and saves it. The stored row arrives as a
 * cursor from a view model. Each change the user makes goes into the bundle from getSettings(),
 * and every getter reads that bundle first, then the stored row, then a default. Pickers write
 * into the same bundle: two dialogs answer through the Fad7 messenger, and two activities answer
 * through onActivityResult. The save action builds an insert or an update that holds only the
 * changed columns, and runs it through CPOExecutor with a JobService pending intent that updates
 * the schedule alarms.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DateTime;
import app.utils.URIs;

import com.facebook.drawee.view.SimpleDraweeView;

import dik.arch.AcuVm;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.intents.Intents;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Create/Edit a schedule.
 *
 * @see SimpleContract#getContentItemUri(Context, Class, Class, Object)
 * @see #startActivityAsEditor(Context, long)
 */
public final class ScheduleItemFragment extends BaseFragment implements MessengerProvider<Fad7> {

    /**
     * Prefix for every extra and settings key below, so keys from other classes cannot collide
     * with them.
     */
    private static final String CLASSNAME = ScheduleItemFragment.class.getName();

    /**
     * Appended to CLASSNAME in getSettingsId(), so every instance of this fragment returns the
     * same id.
     */
    private static final String UUID = "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf";

    /**
     * Request codes that onActivityResult uses to tell the channel picker result from the music
     * picker result.
     */
    private static final int REQ_PICK_RADIO_CHANNEL = 0;
    private static final int REQ_PICK_BACKUP_MUSIC = 1;

    /**
     * Task ids given to each Fad7 dialog and switched on in fad7Messenger to know which dialog
     * answered.
     */
    private static final int TASK__DAYS_IN_WEEK_PICKER = 0;
    private static final int TASK__STOP_AFTER_PICKER = 1;

    /**
     * Optional.
     * <p>ID of the schedule. If not specified, a new schedule will be created.</p>
     * <p>Value is long.</p>
     *
     * @see SimpleContract#getContentItemUri(Context, Class, Class, Object)
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_SCHEDULE_ID = CLASSNAME + ".SCHEDULE_ID";

    /**
     * Finish the activity (if possible) when the schedule has saved.
     * <p>Value is boolean.</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FINISH_ACTIVITY_ON_SAVED = CLASSNAME + ".FINISH_ACTIVITY_ON_SAVED";

    /**
     * Key in the settings bundle rather than in the arguments. Its presence means the enabled flag
     * is known here and must be written on save.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_ENABLED = CLASSNAME + ".ENABLED";

    /**
     * Settings key for the chosen channel id. It is filled either by the channel picker or, in
     * changeScheduleCursor, from the stored row.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";

    /**
     * Settings key for the time of day in milliseconds since midnight, written by the time picker
     * listener.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_TIME_IN_DAY = CLASSNAME + ".TIME_IN_DAY";

    /**
     * Settings key for the day mask, an OR of RadioChannelsProvider.Schedules.DAYS_IN_WEEK
     * entries.
     */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_DAYS_IN_WEEK = CLASSNAME + ".DAYS_IN_WEEK";

    /**
     * Settings key for the backup audio document URI, kept as a string.
     */
    @Param(dataTypes = String.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";

    /**
     * Settings key for the stop-after duration in milliseconds, where 0 or less means none.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_STOP_AFTER = CLASSNAME + ".STOP_AFTER";

    /**
     * Choices for the stop-after dialog, in display order; the dialog index maps straight back
     * into this array. For example, index 3 is 20 minutes, or 1,200,000 ms. The 0 entry is shown
     * as "none".
     */
    private static final long[] STOP_AFTER_PERIODS = new long[]{
            0,
            5 * DateUtils.MINUTE_IN_MILLIS,
            10 * DateUtils.MINUTE_IN_MILLIS,
            20 * DateUtils.MINUTE_IN_MILLIS,
            30 * DateUtils.MINUTE_IN_MILLIS,
            DateUtils.HOUR_IN_MILLIS
    };

    /**
     * Opens this fragment in its own activity for the given schedule id, with -1 meaning a new
     * schedule. It also sets the finish flag, so the activity closes once save() has started.
     */
    public static void startActivityAsEditor(@NonNull Context context, long schedule) {
        final Bundle args = new Bundle();
        args.putLong(EXTRA_SCHEDULE_ID, schedule);
        args.putBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, true);
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(ScheduleItemFragment.class, args).setTitle(R.string.schedules).start();
    }

    public static void startActivityAsEditor(@NonNull Context context) {
        // -1 is the same sentinel that onCreate, onViewCreated and save() use as the default for a
        // missing id.
        startActivityAsEditor(context, -1);
    }

    /**
     * Walks DAYS_IN_WEEK in its own order and appends the short day name of each flag whose bits
     * are all in the mask, separated by ", ". If no flag matches, result is never created and null
     * is returned; updateTextDaysInWeek shows that as "none".
     */
    @Nullable
    public static CharSequence formatDaysInWeekString(@NonNull int daysInWeek) {
        StringBuilder result = null;

        // Only the day of week of this calendar is changed below. Starting from today keeps the
        // formatted date valid.
        final Calendar tmpCal = DateTime.beginOfToday();
        final DateFormat dayNameFormat = new SimpleDateFormat("EE");
        // Translates each schedule day flag into the Calendar.DAY_OF_WEEK constant needed to
        // format its name.
        final SparseIntArray mapScheduleDaysToCalendarDays =
                RadioChannelsProvider.Schedules.getMapScheduleDaysToCalendarDays();

        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++) {
            // Every bit of the flag must be present in the mask, not just any one of them.
            if ((RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek)
                    == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]) {
                // The separator goes in only before the second and later names, so there is no
                // leading comma.
                if (result == null) {
                    result = new StringBuilder();
                } else {
                    result.append(',').append(' ');
                }
                tmpCal.set(Calendar.DAY_OF_WEEK, mapScheduleDaysToCalendarDays.get(RadioChannelsProvider.Schedules
                        .DAYS_IN_WEEK[i]));
                result.append(dayNameFormat.format(tmpCal.getTime()));
            }
        }

        return result;
    }

    private final Go go = App.newGo(ScheduleItemFragment.class.getSimpleName());

    /**
     * Latest schedule cursor from scheduleModel. It is owned here and closed when a newer one
     * replaces it. The getters move it to its first row before each read.
     */
    private ScheduleModel scheduleModel;
    private Cursor cursorSchedule;

    /**
     * Latest channel cursor, handled with the same replace-and-close rule as cursorSchedule.
     */
    private RadioChannelModel radioChannelModel;
    private Cursor cursorRadioChannel;

    /* Views */

    private CompoundButton switchEnabled;
    private SimpleDraweeView draweeRadioLogo;
    private TimePicker timePicker;
    private TextView textDaysInWeek;
    private TextView textRadioChannel;
    private TextView textBackupMusic;
    private TextView textStopAfter;

    /**
     * Receives the results of both Fad7 dialogs. Only the positive button changes anything, so
     * cancelling leaves the settings as they were.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                /*
                 * Days in week
                 */
                case TASK__DAYS_IN_WEEK_PICKER:
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // Position i in the dialog lines up with DAYS_IN_WEEK[i], because
                            // showDaysInWeekPickerDialog fills checkedItems by that same index.
                            final boolean[] checkedItems = fad7.getArguments()
                                    .getBooleanArray("fa951140-ccbb-4347-9edb-eb7ceb22469c.MULTI_CHOICE_ITEMS_CHECKED_ITEMS");
                            int daysInWeek = 0;
                            for (int i = 0; i < checkedItems.length; i++)
                                if (checkedItems[i])
                                    daysInWeek |= RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
                            // Writes only when the mask differs from the current value. If OK is
                            // pressed with no change, no key is added and save() leaves
                            // days_in_week alone.
                            if (getDaysInWeek() != daysInWeek) {
                                getSettings().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
                                updateTextDaysInWeek(daysInWeek);
                            }
                            break;
                    }
                    break;

                /*
                 * Stop after
                 */
                case TASK__STOP_AFTER_PICKER:
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // -1 when no item is checked. That is stored as 0, which is shown as
                            // "none".
                            final int checkedItem = fad7.getArguments()
                                    .getInt("fa951140-ccbb-4347-9edb-eb7ceb22469c.SINGLE_CHOICE_ITEMS_CHECKED_ITEM", -1);
                            // For example, index 1 stores 5 minutes, or 300,000 ms.
                            getSettings().putLong(EXTRA_STOP_AFTER, (checkedItem >= 0)
                                    ? STOP_AFTER_PERIODS[checkedItem]
                                    : 0);
                            updateTextStopAfter();
                            break;
                    }
                    break;
            }// switch
        }// void handleMessage()
    }.setHost(ScheduleItemFragment.this));

    /**
     * Both observers only forward to the change methods, which close the old cursor and refresh
     * the views.
     */
    private final Observer<Cursor> scheduleModelObserver = cursor -> changeScheduleCursor(cursor);

    private final Observer<Cursor> radioChannelModelObserver = cursor -> changeRadioChannelCursor(cursor);

    /**
     * One listener serves the four clickable rows and chooses the action by view id.
     */
    private final View.OnClickListener commandViewsOnClickListener = view -> {
        switch (view.getId()) {

            case R.id.fragment__schedule_item__view_group__days_in_week:
                showDaysInWeekPickerDialog();
                break;

            case R.id.fragment__schedule_item__view_group__radio_channel:
                startRadioChannelPicker();
                break;

            case R.id.fragment__schedule_item__view_group__backup_music:
                startActivityToPickBackupMusic();
                break;

            case R.id.fragment__schedule_item__view_group__stop_after:
                showStopAfterPickerDialog();
                break;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME + "." + UUID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and adds the save item.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        scheduleModel = ViewModelProviders.of(this).get(ScheduleModel.class);
        // Queries the single schedule item URI built from the argument id, which is -1 when no id
        // was given. Results go to scheduleModelObserver, tied to this fragment's lifecycle.
        scheduleModel.cursor.setParams(SimpleContract.getContentItemUri(getContext(),
                RadioChannelsProvider.class,
                RadioChannelsProvider.Schedules.class,
                getArguments().getLong(EXTRA_SCHEDULE_ID, -1)),
                null, null, null, null
        ).observe(this, scheduleModelObserver);

        radioChannelModel = ViewModelProviders.of(this).get(RadioChannelModel.class);
        // The selection depends on the settings channel id. Before any channel is known it is
        // channel_id=-1.
        runNewRadioChannelModelQuery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are kept in fields because the cursor callbacks and update methods write to
        // them later.
        final View rootView = inflater.inflate(R.layout.fragment__schedule_item, container, false);

        switchEnabled = Views.findById(rootView, R.id.fragment__schedule_item__switch__enabled);
        draweeRadioLogo = Views.findById(rootView, R.id.fragment__schedule_item__drawee__radio_logo);
        timePicker = Views.findById(rootView, R.id.fragment__schedule_item__time_picker);
        textDaysInWeek = Views.findById(rootView, R.id.fragment__schedule_item__text__days_in_week);
        textRadioChannel = Views.findById(rootView, R.id.fragment__schedule_item__text__radio_channel);
        textBackupMusic = Views.findById(rootView, R.id.fragment__schedule_item__text__backup_music);
        textStopAfter = Views.findById(rootView, R.id.fragment__schedule_item__text__stop_after);

        return rootView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Calling setChecked from changeScheduleCursor also fires the switch listener when the
        // state changes. That puts the loaded value into EXTRA_ENABLED as well.
        super.onViewCreated(view, savedInstanceState);

        /* Setup views */

        switchEnabled.setOnCheckedChangeListener((button, isChecked) ->
                getSettings().putBoolean(EXTRA_ENABLED, isChecked));

        // The trailing comma in the array is allowed in Java. All four rows share
        // commandViewsOnClickListener.
        for (final int id : new int[]{
                R.id.fragment__schedule_item__view_group__days_in_week,
                R.id.fragment__schedule_item__view_group__radio_channel,
                R.id.fragment__schedule_item__view_group__backup_music,
                R.id.fragment__schedule_item__view_group__stop_after,
        }) view.findViewById(id).setOnClickListener(commandViewsOnClickListener);

        // Follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));
        timePicker.setOnTimeChangedListener((TimePicker picker, int hourOfDay, int minute) -> {
            // For example, 7:30 gives 7 × 3,600,000 + 30 × 60,000 = 27,000,000 ms.
            final long timeInDay = hourOfDay * DateUtils.HOUR_IN_MILLIS +
                    minute * DateUtils.MINUTE_IN_MILLIS;
            getSettings().putLong(EXTRA_TIME_IN_DAY, timeInDay);
            // Rebuilds the menu so the enabled state of save is computed again with the new time.
            final FragmentActivity activity = getActivity();
            if (activity != null)
                activity.supportInvalidateOptionsMenu();
        });

        /*
         * Set default days in week for new schedules.
         */
        if (savedInstanceState == null && getArguments().getLong(EXTRA_SCHEDULE_ID, -1) == -1) {
            // A new schedule repeats every day. It is written to the settings so that save()
            // includes it.
            final int daysInWeek = RadioChannelsProvider.Schedules.WHOLE_WEEK;

            // Only a fresh start of a new schedule gets this default. After recreation the
            // settings already hold whatever the user chose.
            getSettings().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
            updateTextDaysInWeek(daysInWeek);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is only added while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            inflater.inflate(R.menu.fragment__schedule_item, menu);

            final Bundle settings = getSettings();

            final long radioChannelId;
            // Uses the same order as the getters: the settings first, then the stored row, then
            // -1.
            if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
                radioChannelId = settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
            else if (cursorSchedule != null && cursorSchedule.moveToFirst())
                radioChannelId = cursorSchedule.getLong(cursorSchedule.getColumnIndex("channel_id"));
            else
                radioChannelId = -1;

            // Save needs a known channel and a time of at least 0. getTimeInDay() falls back to
            // the time since the start of today, which is never negative.
            menu.findItem(R.id.action__save).setEnabled(radioChannelId != -1 && getTimeInDay() >= 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only save is handled here. Returning false lets other handlers take any other item.
        switch (item.getItemId()) {

            case R.id.action__save:
                save();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only delegates to the superclass.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQ_PICK_RADIO_CHANNEL:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The picker returns a content URI whose last path segment is the channel
                        // id. The query then runs again so the name and logo follow the new id.
                        getSettings().putLong(EXTRA_RADIO_CHANNEL_ID, ContentUris.parseId(data.getData()));
                        runNewRadioChannelModelQuery();
                        break;
                }
                break;

            case REQ_PICK_BACKUP_MUSIC:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // On KitKat and later the picker used ACTION_OPEN_DOCUMENT. Taking the
                        // persistable read permission keeps the chosen document readable after
                        // this activity is gone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            Intents.takePersistableUriPermission(getContext(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Stored as a string, the same form that save() writes to
                        // backup_media_uri.
                        getSettings().putString(EXTRA_BACKUP_MEDIA_URI, data.getDataString());
                        updateTextBackupMusic();
                        break;
                }
                break;
        }
    }

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // Every Fad7 dialog gets the same messenger, and the task id tells them apart.
        return fad7Messenger;
    }

    private boolean shouldFinishActivityOnSaved() {
        // Defaults to false, so when no flag is given the activity stays open after a save.
        return getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, false);
    }

    /**
     * Change the {@link #cursorSchedule} and update views.
     */
    private synchronized void changeScheduleCursor(@Nullable Cursor newCursor) {
        // Synchronized with changeRadioChannelCursor's lock. The old cursor is closed before the
        // field is replaced, so only one schedule cursor is open at a time.
        final Bundle settings = getSettings();
        if (cursorSchedule != null)
            cursorSchedule.close();
        cursorSchedule = newCursor;
        // moveToFirst() returns false for a null or empty result, and every branch below then uses
        // its default.
        final boolean cursorHasData = newCursor != null && newCursor.moveToFirst();

        /* Update views */

        final boolean enabled;
        // The settings value wins over the stored row, and true is the default for a new schedule.
        if (settings.containsKey(EXTRA_ENABLED))
            enabled = settings.getBoolean(EXTRA_ENABLED, true);
        else if (cursorHasData)
            enabled = newCursor.getInt(newCursor.getColumnIndex("enabled")) == 1;
        else
            enabled = true;
        switchEnabled.setChecked(enabled);

        // These getters read cursorSchedule, which has just been replaced, so they see the new
        // row.
        updateTimePicker(getTimeInDay());
        updateTextDaysInWeek(getDaysInWeek());
        final long currentChannelId;
        // Only the settings are checked here. A channel chosen by the user is never overwritten by
        // the stored row.
        if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
            currentChannelId = settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
        else
            currentChannelId = -1;
        if (currentChannelId == -1) {
            // A stored channel is copied into the settings so the channel query can use it. As a
            // result, save() also writes channel_id for an existing schedule.
            final long newChannelId =
                    (cursorHasData)
                            ? newCursor.getLong(newCursor.getColumnIndex("channel_id"))
                            : -1;
            if (newChannelId != -1) {
                settings.putLong(EXTRA_RADIO_CHANNEL_ID, newChannelId);
                runNewRadioChannelModelQuery();
            }
        }
        // Both of these read the settings or the new row in the same order as the getters.
        updateTextBackupMusic();
        updateTextStopAfter();

        // The save item depends on the channel id and time, which may have just changed.
        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    /**
     * Builds the selection from "channel_id", '=' and the settings id, then observes the model
     * again so the channel cursor reaches changeRadioChannelCursor.
     */
    private void runNewRadioChannelModelQuery() {
        radioChannelModel.cursor.setParams(null, Strings.join(
                "channel_id", '=', getSettings().getLong(
                        EXTRA_RADIO_CHANNEL_ID, -1))
                , null, null);
        radioChannelModel.cursor.observe(this, radioChannelModelObserver);
    }

    /**
     * Uses the same replace-and-close rule as changeScheduleCursor.
     */
    private synchronized void changeRadioChannelCursor(@Nullable Cursor newCursor) {
        if (cursorRadioChannel != null)
            cursorRadioChannel.close();
        cursorRadioChannel = newCursor;
        final boolean cursorHasData = newCursor != null && newCursor.moveToFirst();

        // A missing row clears the channel name.
        textRadioChannel.setText(
                cursorHasData
                        ? newCursor.getString(newCursor.getColumnIndex("display_name"))
                        : null);

        // A null or empty logo URI clears the image instead of loading one.
        final String logoUri = cursorHasData
                ? newCursor.getString(newCursor.getColumnIndex("logo_uri"))
                : null;
        if (TextUtils.isEmpty(logoUri))
            draweeRadioLogo.setImageBitmap(null);
        else
            draweeRadioLogo.setImageURI(Uri.parse(logoUri));

        // The channel row has changed, so the menu is rebuilt and the save item's enabled state is
        // computed again.
        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    private void updateTimePicker(long timeInDay) {
        // For example, 27,000,000 ms gives hour 7, and the remainder 1,800,000 ms divided by
        // 60,000 gives minute 30.
        final int hour = (int) (timeInDay / DateUtils.HOUR_IN_MILLIS);
        final int minute = (int) ((timeInDay % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);

        // setHour and setMinute exist from API 23. Older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    private void updateTextDaysInWeek(int daysInWeek) {
        final CharSequence s = formatDaysInWeekString(daysInWeek);
        // A null result from formatDaysInWeekString, meaning no day is set, shows "none".
        if (TextUtils.isEmpty(s))
            textDaysInWeek.setText(R.string.none);
        else
            textDaysInWeek.setText(s);
    }

    /**
     * The URI comes from the settings first, then from the stored row.
     */
    private void updateTextBackupMusic() {
        final Bundle settings = getSettings();
        final String backupMediaUri;
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            backupMediaUri = settings.getString(EXTRA_BACKUP_MEDIA_URI);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            backupMediaUri = cursorSchedule.getString(cursorSchedule.getColumnIndex("backup_media_uri"));
        else
            backupMediaUri = null;

        // An empty URI clears the text. If looking up the display name throws, the error is logged
        // and the text stays as it was.
        if (TextUtils.isEmpty(backupMediaUri))
            textBackupMusic.setText(null);
        else try {
            textBackupMusic.setText(URIs.getOpenableUriDisplayName(getContext(), Uri.parse(backupMediaUri)));
        } catch (Throwable t) {
            go.e(t);
        }
    }

    private void updateTextStopAfter() {
        // 0 or less shows "none". Any other value is formatted as hours, minutes and seconds.
        final long stopAfter = getStopAfter();
        if (stopAfter <= 0)
            textStopAfter.setText(R.string.none);
        else textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
    }

    private long getTimeInDay() {
        // The default is the time elapsed since the start of today. For example, at 08:15 it is
        // 29,700,000 ms. It only feeds display and the menu check, because save() reads the picker
        // for a new schedule.
        final long defaultValue = Math.abs(System.currentTimeMillis() - DateTime.beginOfToday().getTimeInMillis());
        final Bundle settings = getSettings();
        final long value;
        if (settings.containsKey(EXTRA_TIME_IN_DAY))
            value = settings.getLong(EXTRA_TIME_IN_DAY, defaultValue);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            value = cursorSchedule.getLong(cursorSchedule.getColumnIndex("time_in_day"));
        else
            value = defaultValue;
        return value;
    }

    private int getDaysInWeek() {
        final int daysInWeek;
        final Bundle settings = getSettings();
        // Settings first, then the stored row, then 0, which means no days.
        if (settings.containsKey(EXTRA_DAYS_IN_WEEK))
            daysInWeek = settings.getInt(EXTRA_DAYS_IN_WEEK, 0);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            daysInWeek = cursorSchedule.getInt(cursorSchedule.getColumnIndex("days_in_week"));
        else
            daysInWeek = 0;
        return daysInWeek;
    }

    private long getStopAfter() {
        final long stopAfter;
        final Bundle settings = getSettings();
        // Same order as getDaysInWeek(), with 0 meaning no stop time.
        if (settings.containsKey(EXTRA_STOP_AFTER))
            stopAfter = settings.getLong(EXTRA_STOP_AFTER, 0);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            stopAfter = cursorSchedule.getLong(cursorSchedule.getColumnIndex("stop_after"));
        else
            stopAfter = 0;
        return stopAfter;
    }

    @SuppressLint("SimpleDateFormat")
    private void showDaysInWeekPickerDialog() {
        // Lists full day names from Monday to Sunday. Calendar.set on this calendar only moves it
        // within its current week, which is enough to get each name.
        final Calendar now = Calendar.getInstance();
        final DateFormat dayNameFormat = new SimpleDateFormat("EEEE");

        final List<String> items = new ArrayList<>();
        for (final int i : new int[]{
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY,
                Calendar.SUNDAY
        }) {
            now.set(Calendar.DAY_OF_WEEK, i);
            items.add(dayNameFormat.format(now.getTime()));
        }

        // Sized to the seven dialog items and filled by the DAYS_IN_WEEK index, the same mapping
        // the handler uses to rebuild the mask.
        final boolean[] checkedItems = new boolean[items.size()];
        final int daysInWeek = getDaysInWeek();
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++)
            checkedItems[i] = (RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek)
                    == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];

        // The result comes back through fad7Messenger under TASK__DAYS_IN_WEEK_PICKER.
        new Fad7(TASK__DAYS_IN_WEEK_PICKER, this)
                .setTitle(R.string.repeat)
                .setMultiChoiceItems(items.toArray(new String[items.size()]), checkedItems, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    private void startActivityToPickBackupMusic() {
        // ACTION_OPEN_DOCUMENT on KitKat and later lets onActivityResult take a persistable
        // permission. The request asks for openable, local audio and also lists application/ogg as
        // an accepted type.
        final Intent intent =
                new Intent((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        ? Intent.ACTION_OPEN_DOCUMENT
                        : Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/ogg"})
                        .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQ_PICK_BACKUP_MUSIC);
    }

    private void showStopAfterPickerDialog() {
        final List<String> items = new ArrayList<>();
        // Stays -1 when the stored duration matches no entry in STOP_AFTER_PERIODS, and -1 is
        // passed to the dialog as the checked item.
        int checkedItem = -1;
        final long stopAfter = getStopAfter();
        for (int i = 0; i < STOP_AFTER_PERIODS.length; i++) {
            if (STOP_AFTER_PERIODS[i] <= 0)
                items.add(getString(R.string.none));
            else
                items.add(DateTime.formatXHoursYMinutesZSeconds(getContext(), STOP_AFTER_PERIODS[i]));
            // Only an exact match in milliseconds marks an item as checked.
            if (STOP_AFTER_PERIODS[i] == stopAfter)
                checkedItem = i;
        }
        new Fad7(TASK__STOP_AFTER_PICKER, this)
                .setTitle(R.string.text__stop_after)
                .setSingleChoiceItems(items.toArray(new String[items.size()]), checkedItem, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    private void startRadioChannelPicker() {
        final Bundle args = new Bundle();
        // Tells the channel list not to play a channel when it is tapped. The pick comes back as
        // REQ_PICK_RADIO_CHANNEL.
        args.putBoolean(RadioChannelsFragment.EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        RadioChannelsFragment.startActivityForExternalSearch(getContext(), args, this, REQ_PICK_RADIO_CHANNEL);
    }

    /**
     * Writes only the fields present in the settings, and the time shown for an insert. For an
     * update, untouched columns keep their stored values. For an insert, omitted columns take
     * whatever defaults the provider gives them.
     */
    private void save() {
        go.d("#save()");

        final Bundle settings = getSettings();
        final Uri schedulesContentUri = SimpleContract.getContentUri(ScheduleItemFragment.this.getContext(),
                RadioChannelsProvider.class,
                RadioChannelsProvider.Schedules.class);
        final ContentProviderOperation.Builder cpoBuilder;

        // -1 inserts a new row. Any other id updates the row at the schedules URI with that id
        // appended.
        final long scheduleId = getArguments().getLong(EXTRA_SCHEDULE_ID, -1);
        if (scheduleId == -1) {
            cpoBuilder = CPOBuilder.newInsert(schedulesContentUri);
        } else {
            final Uri scheduleContentUri = ContentUris.withAppendedId(schedulesContentUri, scheduleId);
            cpoBuilder = CPOBuilder.newUpdate(scheduleContentUri);
        }

        // Each column is added only when its settings key exists, so values the user never touched
        // are left out.
        if (settings.containsKey(EXTRA_ENABLED))
            cpoBuilder.withValue("enabled",
                    settings.getBoolean(EXTRA_ENABLED, true) ? 1 : 0);
        if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
            cpoBuilder.withValue("channel_id",
                    settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1));
        // The bundle holds a time only after the picker has changed it.
        if (settings.containsKey(EXTRA_TIME_IN_DAY))
            cpoBuilder.withValue("time_in_day",
                    settings.getLong(EXTRA_TIME_IN_DAY, 0));
        else if (scheduleId == -1) /* A new schedule at the time shown, which no change put in the settings. */
            cpoBuilder.withValue("time_in_day", timePicker.getCurrentHour() * DateUtils.HOUR_IN_MILLIS
                    + timePicker.getCurrentMinute() * DateUtils.MINUTE_IN_MILLIS);
        if (settings.containsKey(EXTRA_DAYS_IN_WEEK))
            cpoBuilder.withValue("days_in_week",
                    settings.getInt(EXTRA_DAYS_IN_WEEK, 0));
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            cpoBuilder.withValue("backup_media_uri",
                    settings.getString(EXTRA_BACKUP_MEDIA_URI));
        if (settings.containsKey(EXTRA_STOP_AFTER))
            cpoBuilder.withValue("stop_after",
                    settings.getLong(EXTRA_STOP_AFTER));

        // The batch runs in the CPOExecutor service for the schedules authority. The JobService
        // pending intent is attached as a post pending intent, whose job is to update the alarms
        // for radio schedules.
        go.d("Calling CPOExecutor with JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules() as post pending intent...");
        CPOExecutor.IntentBuilder.newBatchOperations(ScheduleItemFragment.this.getContext(), null,
                schedulesContentUri.getAuthority())
                .addOperations(cpoBuilder.build())
                .addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules
                                (ScheduleItemFragment.this.getContext())
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                )
                .startService();

        // The activity finishes right after the service is started, without waiting for the batch
        // to finish.
        if (shouldFinishActivityOnSaved())
            ScheduleItemFragment.this.finishActivity();
    }

    /**
     * Has no query of its own when created; onCreate sets the item URI.
     */
    protected static final class ScheduleModel extends AcuVm {

        public ScheduleModel(@NonNull Application application) {
            super(application);
        }// ctor()
    }// class ScheduleModel

    /**
     * Starts with the radio channels URI, limited to one row because only one channel is shown.
     * runNewRadioChannelModelQuery later supplies the selection for the chosen channel.
     */
    protected static final class RadioChannelModel extends AcuVm {
        public RadioChannelModel(@NonNull Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application,
                    RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class)
                    .buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.limit",
                            Integer.toString(1))
                    .build(),
                    null, null, null, null);
        }// ctor()
    }// class RadioChannelModel
}
