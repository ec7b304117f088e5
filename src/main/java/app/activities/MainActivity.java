/*
 * Hosts four tabs in a view pager and records the shown tab in its own intent. It stays bound to
 * the channel player service for its whole life, and the player's state gives the channel behind
 * the favourite menu item. Player events and changes of the channels table both rebuild the menu,
 * so that item stays current. Screens ask for a channel through a local broadcast, which this
 * activity turns into a start of the player service. The receiver, the binding and the content
 * observer are set up in onCreate and released in onDestroy.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.R;
import app.fragments.BaseFragment;
import app.fragments.PlayedChannelsFragment;
import app.fragments.PodcastsFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.ScheduleItemFragment;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.GoogleAnalytics;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: tabs with the channel manager, the favourite channels, the recent and most
 * listened channels, and the podcasts. It plays the channels that its screens ask for
 * ({@link #ACTION_PLAY_RADIO_CHANNEL}).
 */
public final class MainActivity extends BaseAdsActivity {

    /**
     * Prefix of the action and the extras below.
     */
    private static final String ID = "a9c2069d-fb12-404c-881f-0242d8f5f4df";

    /**
     * The index of the tab shown: read by the tabs' screens, and by this activity when it starts
     * (see {@link IntentBuilder#setShowTab(int)}).
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    public static final String EXTRA_CURRENT_TAB_INDEX = ID + ".PARENT_ACTIVITY.CURRENT_TAB_INDEX";

    /**
     * A {@link Gi3} broadcast that asks to play the channel {@link #EXTRA_ID}.
     */
    public static final String ACTION_PLAY_RADIO_CHANNEL = ID + ".PLAY_RADIO_CHANNEL";

    /**
     * The {@code channel_id} of the channel to play.
     */
    @Param(type = Param.Type.INPUT, dataTypes = long.class)
    public static final String EXTRA_ID = ID + ".ID";

    /**
     * Tab positions. They index TAB_TITLES and TAB_SCREENS and pick the page in getItem, so all
     * three must keep the same order.
     */
    public static final int TAB_CHANNEL_MANAGER = 0;
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_PLAYED_CHANNELS = 2;
    public static final int TAB_PODCASTS = 3;

    private static final int[] TAB_TITLES = {R.string.radios, R.string.favorites, R.string.recent, R.string.podcasts};
    /**
     * The played channels tab has no screen of its own here, and its null means no screen view is
     * sent when it shows.
     */
    private static final GoogleAnalytics.Screen[] TAB_SCREENS = {GoogleAnalytics.Screen.RADIO_REGIONS,
            GoogleAnalytics.Screen.FAVORITE_RADIO_CHANNELS, null, GoogleAnalytics.Screen.PODCASTS};

    /**
     * Null until the binding connects and again after the service disconnects; every use checks
     * for null.
     */
    private IWakeLockService radioChannelPlayerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder().setLayoutId(R.layout.activity__main);
        super.onCreate(savedInstanceState);
        GoogleAnalytics.sendScreenView(this, GoogleAnalytics.Screen.HOME);

        final ViewPager viewPager = findViewById(R.id.activity__main__view_pager);
        // The tabs' screens keep their views and lists while other tabs show.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        // With four titles the limit is 3, so no page is destroyed while another one shows.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                final Fad7 result;
                switch (position) {
                    case TAB_CHANNEL_MANAGER:
                        result = new RadioChannelManagerFragment();
                        break;
                    case TAB_FAVORITES:
                        result = new RadioChannelsFragment().setShowFavoritesOnly(true);
                        break;
                    case TAB_PLAYED_CHANNELS:
                        result = new PlayedChannelsFragment();
                        break;
                    // getCount gives positions 0 to 3, so the default takes the podcasts tab.
                    default:
                        result = new PodcastsFragment();
                        break;
                }
                // Each page learns its own position through BaseFragment's index argument.
                result.getArguments().putInt(BaseFragment.EXTRA_INDEX, position);
                return result;
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.activity__main__tab_layout)).setupWithViewPager(viewPager);
        // A missing extra opens the channel manager; false skips the scroll animation.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_CURRENT_TAB_INDEX, TAB_CHANNEL_MANAGER), false);
        // The listener is added only afterwards, so the first tab is reported here by hand, once.
        onTabShown(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabShown(position);
            }
        });

        // Each of these three registrations is undone in onDestroy.
        Gi3.registerReceiver(this, playRadioChannelReceiver, Gi3.newIntentFilter(null, ACTION_PLAY_RADIO_CHANNEL));
        bindService(new Intent(this, RadioChannelPlayerService.class), radioChannelPlayerServiceConnection, BIND_AUTO_CREATE);
        // true also reports changes to URIs below the channels URI, such as a single channel's
        // row.
        getContentResolver().registerContentObserver(SimpleContract.getContentUri(this, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannels.class), true, radioChannelsObserver);
    }//onCreate()

    @Override
    protected void onDestroy() {
        Gi3.unregisterReceiver(this, playRadioChannelReceiver);
        // Unregisters the listener only if the binding connected; the service is unbound either
        // way.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                Log.e("RUY_28F9AB10_44", e.getMessage(), e);
            }
        }
        unbindService(radioChannelPlayerServiceConnection);
        getContentResolver().unregisterContentObserver(radioChannelsObserver);
        super.onDestroy();
    }//onDestroy()

    private void onTabShown(int position) {
        // Keeps the extra in step with the shown tab for the screens that read it.
        getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, position);
        // Rebuilds the menu, which runs setupCommonOptionMenu again.
        supportInvalidateOptionsMenu();
        // Example: TAB_PLAYED_CHANNELS has a null screen, so showing it sends nothing.
        if (TAB_SCREENS[position] != null) GoogleAnalytics.sendScreenView(this, TAB_SCREENS[position]);
    }//onTabShown()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu()

    /**
     * Shows the favourite item for the channel that the player plays, checked if it is a favourite.
     */
    @Override
    protected void setupCommonOptionMenu(@NonNull Menu menu) {
        super.setupCommonOptionMenu(menu);

        final MenuItem miFavorite = menu.findItem(R.id.action__favorite);
        final long channelId = getPlayingChannelId();
        // Example: with no player state the id is -1, so the item is hidden and unchecked. With
        // channel 42 playing and its favourite column at 1, it shows checked.
        miFavorite.setVisible(channelId != -1);
        miFavorite.setChecked(channelId != -1 && isFavorite(channelId));
    }//setupCommonOptionMenu()

    @Override
    protected boolean handleCommonMenuItemClicks(int itemId) {
        switch (itemId) {
            case R.id.action__favorite: {
                final long channelId = getPlayingChannelId();
                // Toggles the playing channel's favourite: 1 writes 0, and anything else writes 1.
                // The write is asynchronous, and radioChannelsObserver rebuilds the menu once it
                // lands.
                if (channelId != -1)
                    RadioChannelsProvider.updateRadioChannelFavoriteAsync(this, channelId, isFavorite(channelId) ? 0 : 1);
                return true;
            }
            case R.id.action__new_schedule: {
                showSchedules();
                return true;
            }
            case R.id.action__exit: {
                // Closes and pauses the player when the exit popup is off, or when the leaving ad
                // isn't shown. If the ad shows, the click does nothing more here.
                if (!AppSettings.Ads.isPopupEnabledForExitMenuItem(this) || !showNativeAdFragmentForLeaving(true)) {
                    finish();
                    RadioChannelPlayerService.IntentBuilder.newPauser(this).start();
                }
                return true;
            }
        }
        return super.handleCommonMenuItemClicks(itemId);
    }//handleCommonMenuItemClicks()

    /**
     * Opens the editor of a new radio alarm or, where alarms are saved, a list of them (each by its time and its
     * channel) after "New radio alarm", which opens the editor of the one chosen.
     */
    private void showSchedules() {
        // ids[i] belongs to items[i + 1], since items[0] is the new-alarm entry.
        final List<Long> ids = new ArrayList<>();
        final List<CharSequence> items = new ArrayList<>();
        items.add(getString(R.string.action__new_schedule));
        // The selection passed to the query below is a whole SELECT statement, sent with this flag
        // on the URI.
        final Uri uri = SimpleContract.getContentUri(this, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class)
                .buildUpon().appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                        SimpleContract.TRUE_AS_STRING).build();
        // The subquery takes the display name of one channel whose channel_id matches the
        // schedule's.
        try (Cursor cursor = getContentResolver().query(uri, null, "SELECT _id, time_in_day, (SELECT display_name"
                + " FROM radio_channels WHERE radio_channels.channel_id = schedules.channel_id LIMIT 1) FROM schedules",
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                // time_in_day is an offset from midnight added to the start of today. For example,
                // 27,000,000 ms shows as 7:30 in the device's time format.
                items.add(DateUtils.formatDateTime(this, DateTime.beginOfToday().getTimeInMillis() + cursor.getLong(1),
                        DateUtils.FORMAT_SHOW_TIME) + "  " + cursor.getString(2));
            }
        }
        // With no saved alarms the editor opens at once, without a list.
        if (ids.isEmpty()) ScheduleItemFragment.startActivityAsEditor(this);
        else new Fad7().setTitle(R.string.schedules).setSingleChoiceItems(items.toArray(new CharSequence[0]), -1,
                (dialog, which) -> {
                    dialog.dismiss();
                    // Picking entry 0 opens a new alarm (-1); entry 2 opens the alarm with
                    // ids.get(1).
                    ScheduleItemFragment.startActivityAsEditor(this, which == 0 ? -1 : ids.get(which - 1));
                }).show(getSupportFragmentManager());
    }//showSchedules()

    /**
     * @return the {@code channel_id} of the channel in the player's state, or -1.
     */
    private long getPlayingChannelId() {
        try {
            // The player's state is a bundle under "PLAYER_STATE". No binding, no state or a
            // failed call all give -1.
            final Bundle playerState = radioChannelPlayerService != null
                    ? radioChannelPlayerService.getBundleValue("PLAYER_STATE") : null;
            return playerState != null ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1;
        } catch (RemoteException e) {
            Log.e("RUY_28F9AB10_44", e.getMessage(), e);
            return -1;
        }
    }//getPlayingChannelId()

    private boolean isFavorite(long channelId) {
        try (Cursor cursor = getContentResolver().query(
                SimpleContract.getContentUri(this, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[]{RadioChannelsProvider.RadioChannels.COLUMN_FAVORITE},
                RadioChannelsProvider.RadioChannels.COLUMN_CHANNEL_ID + "=?",
                new String[]{Long.toString(channelId)}, null)) {
            // False when the channel has no row, or when its favourite column holds anything other
            // than 1.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }//isFavorite()

    private final BroadcastReceiver playRadioChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without EXTRA_ID asks the player for channel -1.
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(context, intent.getLongExtra(EXTRA_ID, -1)).start();
        }
    };

    /**
     * Shows the playing channel's favourite mark anew once a change of the channels lands.
     */
    private final ContentObserver radioChannelsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reruns setupCommonOptionMenu, which reads the favourite column anew.
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Binder callbacks can come on a thread other than the UI thread, so the menu rebuild is
     * posted to the UI thread.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) {
            runOnUiThread(MainActivity.this::supportInvalidateOptionsMenu);
        }

        @Override
        public void onMessage(Message msg) {
            runOnUiThread(MainActivity.this::supportInvalidateOptionsMenu);
        }
    };

    private final ServiceConnection radioChannelPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
            try {
                // Registered as soon as the service connects, so state changes from then on
                // rebuild the menu.
                radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                Log.e("RUY_28F9AB10_44", e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Makes getPlayingChannelId return -1 and makes onDestroy skip unregistering.
            radioChannelPlayerService = null;
        }
    };

    /**
     * Builds the intents of {@link MainActivity}.
     */
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public IntentBuilder(@NonNull Context context) {
            super(context, MainActivity.class);
        }//IntentBuilder()

        /**
         * Opens the tab of the given index ({@link #TAB_CHANNEL_MANAGER}...).
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setShowTab(int index) {
            // Read by onCreate to pick the first tab. The unchecked cast returns the builder as
            // the caller's subclass type, so calls can be chained.
            getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, index);
            return (T) this;
        }//setShowTab()

    }

}
