/*
 * Lists radio channels from the app's content provider in a grid. It builds a raw SQL statement
 * from the fragment arguments and the typed search text, then hands it to a view model whose
 * cursor feeds the adapter. The arguments cover region, favorites, recent, search-only and the
 * sort setting. It binds itself as the connection to the player service so the adapter can mark
 * the channel now playing. Broadcasts reload the list, forward a back press, or switch between
 * all, favorites and recent. A static launcher opens a second copy of the fragment for search,
 * beside a filter fragment; the two are paired through a random broadcast action. Changing a mode
 * argument only takes effect on the next runNewChannelModelQuery call.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import dik.arch.AcuVm;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.io.IOException;
import java.util.UUID;

/**
 * The fragment is its own ServiceConnection: onActivityCreated passes this to bindService and
 * onDestroy passes it to unbindService, so both callbacks below run for that single binding.
 */
public final class RadioChannelsFragment extends RecyclerViewFragment implements ServiceConnection {

    /** Maximum number of recent channels. */
    public static final int MAX_RECENT_CHANNELS = 10;

    /**
     * Common prefix for every action and extra key below; it is also returned as the settings id.
     */
    private static final String ID = "aa256778-77c8c385-72dfe1ec-217c4293";

    //******************************************************************************************************************
    // INTENTS
    //******************************************************************************************************************

    private static final String ACTION_PERFORM_BACK_BUTTON_CLICK = ID + ".PERFORM_BACK_BUTTON_CLICK";

    /**
     * Any registered instance rebuilds its query when it receives this action, because
     * shouldUseGi3 always adds it to the filter.
     */
    private static final String ACTION_RELOAD_DATA = ID + ".RELOAD_DATA";

    /** Broadcast an intent with this action, the receiver will reload its data. */
    public static final void reloadData(Context context) {
        // Use this after channel rows change elsewhere, for example a sort setting change, so that
        // open lists rebuild their SQL.
        Gi3.sendBroadcast(context, new Intent(ACTION_RELOAD_DATA));
    }

    //******************************************************************************************************************
    // EXTRAS
    //******************************************************************************************************************

    /** Extra: {@code long} The region id. Default is {@code -1}. */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_REGION_ID = ID + ".REGION_ID";

    /**
     * Extra: {@code boolean} Used for searching only. Default is {@code false}. When {@code FOR_SEARCH_ONLY} is
     * {@code true} and there is no search query, the default filter will be applied. When {@code false}, all channels
     * for the current region &mdash; which are specified by {@link #EXTRA_REGION_ID} &mdash; will be shown by default.
     * The default filter is specified in the string resource
     * {@code fragment__radio_channels__for_search_only__no_query__default_filter}.
     *
     * @see #setForSearchOnly(boolean)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FOR_SEARCH_ONLY = ID + ".FOR_SEARCH_ONLY";

    /**
     * Extra: {@code boolean} Indicates the fragment should show favorites only. Default is {@code false}.
     *
     * @see #setShowFavoritesOnly(boolean)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_FAVORITES_ONLY = ID + ".SHOW_FAVORITES_ONLY";

    /**
     * Extra: {@code boolean} Input. Indicates the fragment should show recently played channels only (the last
     * 10). Default is {@code false}.
     *
     * @see #setShowRecentPlayedOnly(boolean)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = ID + ".SHOW_RECENT_PLAYED_ONLY";

    /**
     * Extra: {@code Message} Input. The listener that will be invoked when an item is clicked. The message is cloned
     * before sending, and its data is replaced. Default is {@code null}. See
     * {@link #setOnRadioChannelClickedListener(Message)} for more information.
     * <p>The data bundle will contain:</p>
     * <ul>
     * <li>{@link #EXTRA_CHANNEL_ID}: long: ID of the clicked channel.</li>
     * </ul>
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = ID + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    /**
     * This extra is the ID of the channel that was clicked.
     *
     * @see #EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER
     */
    public static final String EXTRA_CHANNEL_ID = ID + ".CHANNEL_ID";

    /**
     * Extra: {@code boolean} Input. Indicates that when an item is clicked, the channel will not be played. Default is
     * {@code false}. However, you can perform an action in
     * {@link #EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED = ID + ".DONT_PLAY_CHANNEL_ON_CLICKED";

    /**
     * Extra: {@code boolean} Input. Indicates that when an item is clicked, parent activity will be finished.
     * Default is {@code false}. The result code will be {@link Activity#RESULT_OK} and result data will be the item URI.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED =
            ID + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";

    /**
     * Extra: {@code boolean} Indicates that the search menu item in this fragment will refer to
     * {@link SearchViewEx} directly. If this option is {@code false} (default), the external search menu item
     * may be shown instead.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    private static final String EXTRA_USE_SEARCH_VIEW_IN_MENU = ID + ".USE_SEARCH_VIEW_IN_MENU";

    /**
     * Extra: {@code Message} Input. The listener that will be invoked when the soft input is shown ({@code 1}) or
     * hidden ({@code 0}).
     */
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER =
            ID + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /** Extra: {@code boolean} Input. Removed from the arguments passed to the external search. */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = ID + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";

    /**
     * Extra: {@code String} A broadcast receiver will receive the action specified in this value to change the filter
     * and reload data.
     *
     * @see RadioChannelFiltersFragment
     */
    @Param(dataTypes = String.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_FILTER_RECEIVER = ID + ".FILTER_RECEIVER";

    //******************************************************************************************************************
    // OTHERS
    //******************************************************************************************************************

    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    //******************************************************************************************************************
    // REQUEST CODES
    //******************************************************************************************************************

    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    //******************************************************************************************************************

    private final Go go = App.newGo(getClass().getSimpleName());

    /** The search view inside the view returned from {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}. */
    private SearchViewEx searchView;

    /**
     * Loads the single region row named by EXTRA_REGION_ID; its last_update column decides whether
     * changeRegionCursor starts a server refresh.
     */
    private RegionModel regionModel;

    /** View model of the channel list. */
    private ChannelModel channelModel;

    /** View of {@link #channelModel}. */
    private RadioChannelsAdapter radioChannelsAdapter;

    /**
     * Trimmed search text. Null or empty means no LIKE clause is added by runNewChannelModelQuery.
     */
    private String searchQuery;

    /**
     * Player service proxy. It is null before onServiceConnected and again after
     * onServiceDisconnected, so every reader must check for null.
     */
    private IWakeLockService radioChannelPlayerService;

    /**
     * The region cursor this fragment currently owns; changeRegionCursor closes it when a newer
     * one arrives.
     */
    private Cursor regionCursor;

    /**
     * Both service callbacks, a state change or any message, just recompute which channel is
     * playing. Binder callbacks may arrive off the main thread, so the adapter update is posted to
     * the recycler view.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            updatePlayingChannelId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingChannelId();
        }

        private void updatePlayingChannelId() throws RemoteException {
            if (radioChannelsAdapter != null) {
                RecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    // radioChannelPlayerService is read once at the time of the callback. It
                    // becomes null after onServiceDisconnected, which gives no player state.
                    final IWakeLockService service = radioChannelPlayerService;
                    // A missing bundle or missing channel id both become -1, which the adapter
                    // receives as the playing id.
                    Bundle playerState = service != null ? service.getBundleValue("PLAYER_STATE") : null;

                    final long playingChannelId;
                    if (playerState != null)
                        playingChannelId = playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1);
                    else
                        playingChannelId = -1;

                    // The id is final so the posted lambda sees the value read here, even if the
                    // service state changes before the post runs.
                    recyclerView.post(() -> radioChannelsAdapter.setPlayingChannelId(playingChannelId));
                }
            }
        }
    };

    /**
     * Any scroll hides the keyboard. Every scroll step stores the first completely visible
     * position, which the cursor observer in onCreate later uses to restore the position. The cast
     * is valid because newLayoutManager returns a GridLayoutManager, which extends
     * LinearLayoutManager.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            getSettings().putInt(
                    KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    };

    /**
     * When the keyboard attaches, favorites and recent modes hide the ad container to free space;
     * on detach they show it again. In every mode the optional soft-input listener message gets 1
     * for shown and 0 for hidden. Failures in sendMsg are only logged, so keyboard handling never
     * breaks.
     */
    private final SearchViewSearchAutoCompleteEx.EventListener
            searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {
        @Override
        public void onInputMethodServiceConnect() {
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                    || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                View contentView = getView();
                if (contentView != null) {
                    View adViewContainer = contentView.findViewById(R.id.fragment__ads);
                    if (adViewContainer != null)
                        adViewContainer.setVisibility(View.GONE);
                }
            }

            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable t) {
                go.e(t);
            }
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                    || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                View contentView = getView();
                if (contentView != null) {
                    View adViewContainer = contentView.findViewById(R.id.fragment__ads);
                    if (adViewContainer != null)
                        adViewContainer.setVisibility(View.VISIBLE);
                }
            }

            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable t) {
                go.e(t);
            }
        }
    };

    /**
     * Returns false so the SearchView still performs its own close behaviour after the keyboard is
     * hidden.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            return false;
        }
    };

    /**
     * Submit reruns the query only when the trimmed text differs from the current one. Every text
     * change reruns it, so results follow typing. Example: typing "rock " stores "rock", and a
     * later submit of "rock" does nothing.
     */
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Null or empty text is kept as it is, since trim would fail on null.
            String trimmedQuery = TextUtils.isEmpty(query) ? query : query.trim();

            if (!TextUtils.equals(searchQuery, trimmedQuery)) {
                searchQuery = trimmedQuery;
                runNewChannelModelQuery();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            searchQuery = newText != null ? newText.trim() : null;
            runNewChannelModelQuery();
            return true;
        }
    };

    /**
     * Forwards adapter item clicks to handleChannelClicked, which decides on playing, notifying
     * and finishing.
     */
    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener
            = new RadioChannelsAdapter.EventListener() {
        @Override
        public void onItemClick(long channelId) {
            handleChannelClicked(channelId);
        }
    };

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    public static final void performBackButtonClick(Context context) {
        // Received by shouldUseGi3-registered instances; onReceiveGi3Broadcast acts only when the
        // conditions there hold.
        Gi3.sendBroadcast(context, new Intent(ACTION_PERFORM_BACK_BUTTON_CLICK));
    }

    /**
     * Copies the caller's arguments but drops keys tied to the caller: tab index, listener
     * messages and the external-search flag. It then forces search-only mode, in which a click
     * returns the channel URI as the result instead of playing it. It starts for a result only
     * when requestCode is at least 0 and activityOrFragment is an Activity or a Fragment;
     * otherwise, as with the overloads passing -1, it does a plain start.
     */
    public static void startActivityForExternalSearch(@NonNull Context context, @Nullable Bundle args,
                                                      @Nullable Object activityOrFragment, int requestCode) {
        Bundle argsFinal = new Bundle();
        if (args != null) {
            argsFinal.putAll(args);
            for (String key : new String[]{
                    BaseFragment.EXTRA_INDEX,
                    EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER,
                    EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                    EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH})
                argsFinal.remove(key);
        }
        argsFinal.putBoolean(EXTRA_FOR_SEARCH_ONLY, true);
        argsFinal.putBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, true);
        argsFinal.putBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        argsFinal.putBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        // A fresh UUID string serves as a private broadcast action. The filter fragment receives
        // it as its tab-change receiver, and this fragment adds it to its intent filter, so tab
        // changes reach only the instance started here.
        final String filterReceiver = UUID.randomUUID().toString();
        argsFinal.putString(EXTRA_FILTER_RECEIVER, filterReceiver);

        final Bundle filterArgs = new Bundle();
        filterArgs.putString(RadioChannelFiltersFragment.EXTRA_TAB_CHANGE_RECEIVER,
                filterReceiver);

        final ActivityWithFragments.IntentBuilder builder
                = new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setLayoutId(R.layout.fragment__radio_channel_selector)
                .addFragment(RadioChannelFiltersFragment.class, R.id.fragment__radio_channel_filters, filterArgs)
                .addFragment(RadioChannelsFragment.class, R.id.fragment__radio_channels, argsFinal);

        // If activityOrFragment is neither type, execution falls through to a plain start and no
        // result is delivered.
        if (requestCode >= 0) {
            if (activityOrFragment instanceof Activity) {
                builder.startForResult((Activity) activityOrFragment, requestCode);
                return;
            }
            if (activityOrFragment instanceof Fragment) {
                builder.startForResult((Fragment) activityOrFragment, requestCode);
                return;
            }
        }

        builder.start();

    }

    /**
     * Starts without a result, passing -1 so the plain start path is used.
     */
    public static void startActivityForExternalSearch(@NonNull Context context, @Nullable Bundle args) {
        startActivityForExternalSearch(context, args, null, -1);
    }

    /**
     * Same as above with no caller arguments, so only the forced search-only flags apply.
     */
    public static void startActivityForExternalSearch(@NonNull Context context) {
        startActivityForExternalSearch(context, null);
    }

    /**
     * @see #EXTRA_SHOW_FAVORITES_ONLY
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setShowFavoritesOnly(boolean value) {
        // Setters write into the existing arguments bundle, which must already be set, and return
        // this cast to the caller's subtype for chaining.
        getArguments().putBoolean(EXTRA_SHOW_FAVORITES_ONLY, value);
        return (T) this;
    }

    /**
     * @see #EXTRA_FOR_SEARCH_ONLY
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setForSearchOnly(boolean value) {
        getArguments().putBoolean(EXTRA_FOR_SEARCH_ONLY, value);
        return (T) this;
    }

    /**
     * @see #EXTRA_REGION_ID
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setRegionId(long value) {
        getArguments().putLong(EXTRA_REGION_ID, value);
        return (T) this;
    }

    /**
     * @see #EXTRA_SHOW_RECENT_PLAYED_ONLY
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setShowRecentPlayedOnly(boolean value) {
        getArguments().putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, value);
        return (T) this;
    }

    /**
     * @see #EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setOnRadioChannelClickedListener(@Nullable Message value) {
        // Removing the key rather than storing null means handleChannelClicked finds no message
        // and sends nothing.
        if (value != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, value);
        else
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        return (T) this;
    }

    /**
     * @see #EXTRA_USE_SEARCH_VIEW_IN_MENU
     */
    private boolean isUsingSearchViewInMenu() {
        return getArguments().getBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, false);
    }

    /**
     * @see #EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED
     */
    private boolean shouldPlayChannelOnClicked() {
        // The stored flag is negative, so a missing key (default false) means a click plays the
        // channel.
        return !getArguments().getBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }

    /**
     * @see #EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED
     */
    private boolean isFinishingParentActivityOnItemClicked() {
        return getArguments().getBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    @Override
    protected Object getSettingsId() {
        // Every instance returns the same id whatever its mode, so the saved scroll position key
        // is the same for all of them.
        return ID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_channels;
    }

    /** This fragment needs grid layout manager. */
    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from the same integer resource that is passed to the adapter in
        // onActivityCreated, so both agree.
        return new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the options menu is requested from the start.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // The observer records whether the adapter already had a cursor before swapping. The saved
        // scroll position is restored only on the first cursor, so later requeries keep the
        // current scroll. Example: saved position 12 and 30 rows scrolls to 12. A saved 0, -1, or
        // 12 with only 5 rows does nothing.
        channelModel = ViewModelProviders.of(this).get(ChannelModel.class);
        channelModel.cursor.observe(this, cursor -> {
            final boolean hasOldCursor = radioChannelsAdapter != null && radioChannelsAdapter.getCursor() != null;

            if (radioChannelsAdapter != null)
                radioChannelsAdapter.changeCursor(cursor);

            if (radioChannelsAdapter != null && !hasOldCursor) {
                int lastCompletelyVisibleItemPosition
                        = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, RecyclerView.NO_POSITION);
                if (lastCompletelyVisibleItemPosition > 0 &&
                        radioChannelsAdapter.getItemCount() > lastCompletelyVisibleItemPosition) {
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
                }
            }

            /* Keep showing progress while the full channel list is still empty. */
            if (!getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY)
                    && !getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                    && !getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)
                    && (radioChannelsAdapter == null || radioChannelsAdapter.getItemCount() <= 0)) {
                showProgressBarWithText(R.string.text__loading_radios);
            } else {
                hideProgressBar();
            }
        });
        // The first query runs here, before onCreateView, so searchView is still null and no
        // keyboard hiding happens.
        runNewChannelModelQuery();

        // The region query is raw SQL through the same provider URI, keyed by EXTRA_REGION_ID
        // (default -1). Each new cursor goes to changeRegionCursor, which owns and closes it.
        regionModel = ViewModelProviders.of(this).get(RegionModel.class);
        regionModel.cursor.setParams(
                SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.RadioChannels.class)
                        .buildUpon()
                        .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                SimpleContract.TRUE_AS_STRING)
                        .build(),
                null,
                Strings.join(
                        "SELECT", '*',
                        "FROM", "regions",
                        "WHERE", "_id", '=',
                        getArguments().getLong(EXTRA_REGION_ID, -1)),
                null,
                null).observe(this, cursor -> changeRegionCursor(cursor));
    }

    /** There is a {@link SearchViewEx} in the view to perform default search in this fragment (when it is used alone,
     * or in dialog). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inline search view is hidden when the menu search view is used instead, or when a
        // resource flag disables it.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        searchView = Views.findById(result, R.id.search);
        searchView.setVisibility(isUsingSearchViewInMenu()
                || !getResources().getBoolean(R.bool.fragment__radio_channels__search_view__enabled)
                ? View.GONE
                : View.VISIBLE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        // Favorites and recent modes show an empty message at once. Other modes show progress
        // until the cursor observer decides otherwise.
        if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY))
            setEmptyText(R.string.msg__no_favorite_radios);
        else if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            setEmptyText(R.string.text__no_channels);
        else showProgressBarWithText(R.string.text__loading_radios);

        // The listener is added per view creation, so it has to be attached again to each new
        // recycler view.
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        return result;
    }

    /** Shows the menu only when the parent activity's current tab is this fragment, or when there are no tabs. */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are added only for the visible fragment. They are added when the activity
        // passed no tab index (negative) or when its tab index equals this fragment's EXTRA_INDEX.
        // Example: tab 2 selected and own index 2 inflates; own index 1 does not.
        super.onCreateOptionsMenu(menu, inflater);
        if (getUserVisibleHint()) {
            int parentActivityCurrentTabIndex = -1;
            FragmentActivity activity = getActivity();
            if (activity != null)
                parentActivityCurrentTabIndex
                        = activity.getIntent().getIntExtra(
                        MainActivity.EXTRA_CURRENT_TAB_INDEX, -1);
            int selfIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);

            if (parentActivityCurrentTabIndex < 0
                    || parentActivityCurrentTabIndex == selfIndex) {
                inflater.inflate(R.menu.fragment__radio_channels, menu);
                MenuItem menuItemSearch = menu.findItem(R.id.fragment__radio_channels__action__search);
                // Inside this branch the tab condition is already true, so visibility here depends
                // only on isUsingSearchViewInMenu.
                menuItemSearch.setVisible(isUsingSearchViewInMenu()
                        && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex));

                if (isUsingSearchViewInMenu()) {
                    // The menu search view is shown expanded, without a submit button, and reuses
                    // the same listeners as the inline view. Focus and the keyboard are posted so
                    // they apply after the menu view is laid out.
                    SearchViewEx menuSearchView = (SearchViewEx) MenuItemCompat.getActionView(menuItemSearch);
                    menuSearchView.setIconifiedByDefault(false);
                    menuSearchView.setSubmitButtonEnabled(false);
                    menuSearchView.setOnQueryTextListener(searchViewOnQueryTextListener);
                    menuSearchView.setOnCloseListener(searchViewOnCloseListener);
                    menuSearchView.getSearchViewSearchAutoCompleteEx()
                            .setEventListener(searchViewSearchAutoCompleteExEventListener);
                    menuSearchView.getSearchViewSearchAutoCompleteEx().setTextColor(
                            getResources().getColor(R.color.action_bar__text));

                    menuSearchView.post(() -> {
                        menuSearchView.requestFocus();
                        Views.showSoftInput(getContext(), menuSearchView.getSearchViewSearchAutoCompleteEx());
                    });
                }

                // The external search item is offered only when this fragment does not search in
                // its own menu and the resource flag enables it, so both search items never show
                // together.
                menu.findItem(R.id.fragment__radio_channels__action__external_search).setVisible(
                        !isUsingSearchViewInMenu()
                                && getResources().getBoolean(R.bool.fragment__radio_channels__search_menu_item__enabled)
                                && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the external search item is consumed; any other id returns false so the activity or
        // other fragments can handle it.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.fragment__radio_channels__action__external_search:
                startActivityForExternalSearch(getContext(), getArguments(), this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bind is paired with unbindService in onDestroy, which releases it whether or not
        // the service has connected.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this,
                Context.BIND_AUTO_CREATE);

        // Read once here for adapter setup; later tab switches change the arguments but not this
        // adapter configuration.
        boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);

        // The adapter is created only after the binding is requested. Its column count matches
        // newLayoutManager.
        radioChannelsAdapter = new RadioChannelsAdapter(
                getActivity(),
                !showFavoritesOnly,
                getResources().getInteger(R.integer.fragment__radio_channels__columns));
        radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
        // The long-click menu for recent items is attached only in recent-played mode.
        if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            radioChannelsAdapter.setItemLongClickMenuHandler(
                    new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(getContext()));
        setAdapter(radioChannelsAdapter);

        /* Show the correct message. */
        if (forSearchOnly)
            setEmptyText(R.string.text__no_channels);
        else if (showFavoritesOnly)
            setEmptyText(R.string.msg__no_favorite_radios);
        else showProgressBarWithText(R.string.text__loading_radios);

        // The ads fragment is added only on the first creation; after a restore the child fragment
        // manager brings back the existing one, so adding again would duplicate it.
        if (savedInstanceState == null // Just add new fragment the first time this fragment is created.
                && (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
                || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
                && getView().findViewById(R.id.fragment__ads) != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__ads, new AdsFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The search activity finishes with the channel item URI as data. parseId takes its
            // last path segment as the id, for example a URI ending in /42 gives 42, and a play
            // broadcast is sent with it.
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Gi3.sendBroadcast(getContext(),
                                new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL)
                                        .putExtra(MainActivity.EXTRA_ID,
                                                ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered before unbinding, if the service is connected. The finally
        // block makes sure unbinding happens even when unregistering fails, and each error is only
        // logged.
        try {
            if (radioChannelPlayerService != null)
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
        } catch (Throwable t) {
            go.e(t);
        } finally {
            try {
                getContext().unbindService(this);
            } catch (Throwable t) {
                go.e(t);
            }
        }

        // The cursor is detached before the adapter is closed so the adapter no longer refers to
        // it; a close failure is only logged.
        radioChannelsAdapter.changeCursor(null);
        try {
            radioChannelsAdapter.close();
        } catch (IOException e) {
            go.e(e);
        }

        super.onDestroy();
    }

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    private void changeRegionCursor(@Nullable Cursor newCursor) {
        // The previous cursor is closed before the reference is replaced, so each delivered cursor
        // is closed exactly once here.
        if (regionCursor != null)
            regionCursor.close();

        regionCursor = newCursor;

        // An empty cursor or no matching row skips the refresh check.
        if (newCursor != null && newCursor.moveToFirst()) {
            long lastUpdate = newCursor.getLong(newCursor.getColumnIndex("last_update"));
            // Five minutes is 300000 ms. A row updated 6 minutes ago (360000 ms) triggers a forced
            // server update; one updated 2 minutes ago does not.
            if (System.currentTimeMillis() - lastUpdate > DateUtils.MINUTE_IN_MILLIS * 5) {
                RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(getContext(),
                        getArguments().getLong(EXTRA_REGION_ID, -1))
                        .setAlwaysUpdateFromServer(true)
                        .start();
            }
        }
    }

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // After the proxy is stored, the listener is registered; a registration failure is logged
        // and the proxy stays set.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so the listener callback reads null and reports -1, and onDestroy skips
        // unregistering.
        radioChannelPlayerService = null;
    }

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    /** Makes query to the {@link #channelModel}. */
    private void runNewChannelModelQuery() {
        // Builds one SQL statement. It starts from all channel columns joined to their region
        // name, then adds AND clauses for the active filters and finally at most one ORDER BY with
        // an optional LIMIT.
        final long regionId = getArguments().getLong(EXTRA_REGION_ID, -1);
        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        final boolean hasSearchQuery = !TextUtils.isEmpty(searchQuery);

        if (!hasSearchQuery && searchView != null) {
            Views.hideSoftInput(getContext(), searchView);
        }

        // WHERE 1=1 is always true and lets every later clause begin with AND regardless of which
        // filters apply.
        StringBuilder selection = new StringBuilder(Strings.join(
                "SELECT",
                "radio_channels.*",
                ',',
                "regions.display_name",
                "AS",
                RadioChannelsAdapter.COLUMN_REGION_DISPLAY_NAME,
                "FROM", "radio_channels",
                "INNER", "JOIN", "regions",
                "ON",
                "radio_channels.region_id",
                '=',
                "regions._id",
                "WHERE", "1=1"));

        // In search-only mode with empty text, a filter from a string resource is appended so the
        // list is not every channel.
        if (forSearchOnly && !hasSearchQuery) {
            selection.append(
                    Strings.join(' ', "AND",
                            getString(R.string.fragment__radio_channels__for_search_only__no_query__default_filter)));
        }

        if (showFavoritesOnly) {
            selection.append(
                    Strings.join(
                            ' ',
                            "AND",
                            "radio_channels.favorite",
                            '=',
                            1));
        }

        // sqlEscapeString wraps the text in single quotes and doubles inner quotes. The percent
        // signs are inserted just inside those quotes. Example: jazz becomes 'jazz' and then
        // '%jazz%', matching any name containing jazz.
        if (hasSearchQuery) {
            StringBuilder s = new StringBuilder(DatabaseUtils.sqlEscapeString(searchQuery));
            if (s.length() >= 2) { /* DatabaseUtils.sqlEscapeString() will put 2 extra quotation marks. */
                s.insert(1, '%');
                s.insert(s.length() - 1, '%');
            }
            selection.append(
                    Strings.join(
                            ' ',
                            "AND",
                            "radio_channels.display_name",
                            "LIKE", s));
        }

        // Tracks whether an ORDER BY has already been appended, so the sort setting below does not
        // add a second one.
        boolean orderSorted = false;

        // -1 means no region filter at all.
        if (regionId != -1) {
            /* -99 stands for popular channels. */
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                selection.append(
                        Strings.join(
                                ' ',
                                "AND",
                                "radio_channels.listened_times",
                                '>',
                                0,

                                "ORDER", "BY",
                                "radio_channels.listened_times",
                                "DESC",
                                ',',
                                "radio_channels.display_name",
                                "COLLATE", "NOCASE",

                                "LIMIT", RadioChannelsProvider.MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT));
                orderSorted = true;
            } else {
                selection.append(
                        Strings.join(
                                ' ',
                                "AND",
                                "radio_channels.region_id",
                                '=',
                                regionId));
            }
        }

        // Recent mode is skipped for the most-listened region because that branch already appended
        // ORDER BY and LIMIT.
        if (regionId != RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED
                && getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false)) {
            selection.append(
                    Strings.join(
                            ' ',
                            "AND",
                            "radio_channels.last_played",
                            '>',
                            0L,

                            "ORDER", "BY",
                            "radio_channels.last_played",
                            "DESC",
                            ',',
                            "radio_channels.display_name",
                            "COLLATE", "NOCASE",

                            "LIMIT", MAX_RECENT_CHANNELS));
            orderSorted = true;
        }

        // Sort setting 1 orders by listen count descending, then by name. Setting 0 orders by name
        // alone, ignoring case. Any other value adds no ORDER BY.
        if (!orderSorted) {
            switch (AppSettings.getRadioChannelsSortBy(getContext())) {
                case 1:
                    selection.append(
                            Strings.join(
                                    ' ',
                                    "ORDER", "BY",
                                    "radio_channels.listened_times",
                                    "DESC",
                                    ',',
                                    "radio_channels.display_name",
                                    "COLLATE", "NOCASE"));
                    break;

                case 0:
                    selection.append(
                            Strings.join(
                                    ' ',
                                    "ORDER", "BY",
                                    "radio_channels.display_name",
                                    "COLLATE", "NOCASE"));
                    break;
            }
        }

        // The whole statement travels as the selection of the raw-SQL URI set in the ChannelModel
        // constructor; the new cursor arrives through the observer set up in onCreate.
        channelModel.cursor.setParams(/* Remain the same URIs. */null, selection.toString(), null, null);
    }

    //******************************************************************************************************************
    //
    //******************************************************************************************************************

    private void handleChannelClicked(long channelId) {
        // Order matters. The keyboard is hidden, the channel is played if allowed, the listener is
        // notified, and only then may the activity finish.
        if (searchView != null) {
            Views.hideSoftInput(getContext(), searchView);
        }

        if (shouldPlayChannelOnClicked())
            Gi3.sendBroadcast(getContext(),
                    new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL)
                            .putExtra(MainActivity.EXTRA_ID, channelId));

        // The stored message is copied and given a fresh data bundle holding only the channel id,
        // so the original in the arguments stays unchanged for later clicks.
        Message msg = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        if (msg != null) {
            Bundle data = new Bundle();
            data.putLong(EXTRA_CHANNEL_ID, channelId);
            msg.setData(data);
            sendMsg(msg);
        }

        // The result intent carries only the item URI, which onActivityResult in the caller parses
        // back into the id.
        if (isFinishingParentActivityOnItemClicked())
            finishActivity(Activity.RESULT_OK,
                    new Intent(
                            null,
                            SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.RadioChannels.class, channelId)));
    }

    //******************************************************************************************************************
    // GI3 CALLBACKS
    //******************************************************************************************************************

    @Override
    protected IntentFilter shouldUseGi3() {
        // The filter always has the back and reload actions. The private filter action from
        // startActivityForExternalSearch is added only when present.
        IntentFilter result = Gi3.newIntentFilter(null,
                ACTION_PERFORM_BACK_BUTTON_CLICK,
                ACTION_RELOAD_DATA);

        String filterReceiver = getArguments().getString(EXTRA_FILTER_RECEIVER);
        if (!TextUtils.isEmpty(filterReceiver))
            result.addAction(filterReceiver);

        return result;
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {
        // The tab index comes from the host activity's intent; -1 when there is no activity or no
        // extra.
        super.onReceiveGi3Broadcast(receiver, intent, action, data);
        int parentActivityCurrentTabIndex = -1;
        FragmentActivity activity = getActivity();
        if (activity != null)
            parentActivityCurrentTabIndex
                    = activity.getIntent().getIntExtra(
                    MainActivity.EXTRA_CURRENT_TAB_INDEX, -1);

        if (ACTION_PERFORM_BACK_BUTTON_CLICK.equals(action)) {
            // The back press is forwarded only when the parent is on the channel manager's tab and
            // this fragment is resumed. If several fragments receive the broadcast, only one should
            // act on it.
            if (parentActivityCurrentTabIndex == MainActivity.TAB_CHANNEL_MANAGER
                    && isAdded() && !isDetached() && !isRemoving() && isResumed()
                    && activity != null) {
                activity.onBackPressed();
            }
        } else if (ACTION_RELOAD_DATA.equals(action)) {
            // Rebuilds the query with the current arguments and search text.
            runNewChannelModelQuery();
        } else {
            // The action must equal this instance's own filter receiver, so broadcasts meant for
            // another search window are ignored.
            String filterReceiver = getArguments().getString(EXTRA_FILTER_RECEIVER);
            if (filterReceiver != null && filterReceiver.equals(action)) {
                Bundle args = getArguments();
                //noinspection ConstantConditions
                synchronized (args) {
                    // Both mode flags are cleared first so the tabs are mutually exclusive. Any
                    // other tab means all channels.
                    for (String key : new String[]{
                            EXTRA_SHOW_FAVORITES_ONLY,
                            EXTRA_SHOW_RECENT_PLAYED_ONLY})
                        args.remove(key);
                    // Example: a favorites tab index sets favorites only, a recent tab index sets
                    // recent only, and any other value, including a missing -1, leaves both
                    // cleared and shows all channels.
                    switch (intent.getIntExtra(
                            RadioChannelFiltersFragment.EXTRA_TAB_INDEX, -1)) {
                        case RadioChannelFiltersFragment.TAB_FAVORITES:
                            args.putBoolean(EXTRA_SHOW_FAVORITES_ONLY, true);
                            break;
                        case RadioChannelFiltersFragment.TAB_RECENT:
                            args.putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, true);
                            break;
                        default:
                            break;
                    }
                }
                // Requery with the updated arguments. The adapter and empty text set in
                // onActivityCreated are not rebuilt.
                runNewChannelModelQuery();
            }
        }
    }

    //******************************************************************************************************************
    // INNER CLASSES
    //******************************************************************************************************************

    /** This model is for the list of radio channels. */
    protected static final class ChannelModel extends AcuVm {

        /**
         * Only the raw-SQL URI is set here; the selection stays null until runNewChannelModelQuery
         * supplies the full statement.
         */
        public ChannelModel(@NonNull Application app) {
            super(app);

            this.cursor.setParams(
                    SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Holds the region cursor; its query parameters are set in onCreate, since they depend on the
     * fragment arguments.
     */
    protected static final class RegionModel extends AcuVm {

        public RegionModel(@NonNull Application app) {
            super(app);
        }
    }

}
