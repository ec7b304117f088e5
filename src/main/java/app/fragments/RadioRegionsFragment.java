/*
 * Lists radio regions in a grid, with ad slots placed between region rows. When a resource flag
 * allows it, a non-empty search instead lists up to ten matching channels. Two view models hold
 * live cursors: updateLoaders picks which one the screen observes, builds a fresh adapter for it
 * and issues a filtered query, and the observers then swap the cursor into that adapter, set the
 * empty text and restore the saved scroll position. The fragment binds to
 * RadioChannelsUpdaterService in onActivityCreated, registers a state listener when connected, and
 * unregisters and unbinds in onDestroy; the reported state picks the progress text for an empty
 * region list. Region choices, including the automatic reopening of the last chosen region, are
 * reported through a Message kept in the fragment arguments, and soft keyboard visibility is
 * reported the same way.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.adapters.AdViewCache;
import app.adapters.AdViewHolder;
import app.adapters.RadioChannelsAdapter;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.google.ads.consent.ConsentStatus;

import dik.arch.AcuVm;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.start_app_ads.NativeAd;
import pellarex.android.start_app_ads.StartAppAds;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.SQLite;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;

/**
 * Show list of regions.
 */
public final class RadioRegionsFragment extends RecyclerViewFragment implements ServiceConnection {

    /**
     * Prefix for the EXTRA_ keys below, which keeps them apart from other keys in a shared Bundle;
     * getSettingsId also returns it.
     */
    private static final String ID = "29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment";

    /**
     * Key in the click message's data for the region's _id value, put there by
     * notifyOnRegionClicked.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = long.class)
    public static final String EXTRA_REGION_ID = ID + ".REGION_ID";

    /**
     * Key for the name sent with that id: the row's display_name, or the localized most-listened
     * text for the special region.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = CharSequence.class)
    public static final String EXTRA_REGION_NAME = ID + ".REGION_NAME";

    /**
     * Key under which the host passes a Message; the fragment sends through it with 1 when the
     * input method connects to the search field and 0 when it disconnects.
     */
    @Param(type = Param.Type.INPUT, dataTypes = Message.class)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = ID + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /**
     * Read and reset by isStartup; a missing value counts as true.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = boolean.class)
    private static final String INTERNAL_EXTRA_STARTUP = ID + ".INTERNAL.STARTUP";

    /**
     * Arguments key for the Message stored by setOnRegionClickedListener; when it is absent,
     * region clicks send nothing.
     */
    private static final String EXTRA_ON_REGION_CLICK_LISTENER = ID + ".ON_REGION_CLICK_LISTENER";

    /**
     * Settings key for the first completely visible item position, written on every scroll and
     * read when an adapter receives its first cursor.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    private final Go go = App.newGo("RadioRegionsFragment");
    /**
     * Bound to the looper of the thread that constructs the fragment; service callbacks use it to
     * run their UI work there.
     */
    @NonNull
    private final Handler uiHandler = new Handler();

    /**
     * Latest state from the updater service listener; it starts at -1, which updateEmptyText
     * handles by showing either loading text or network-unavailable text.
     */
    private int radioChannelsUpdaterServiceState = -1;
    /**
     * Proxy set in onServiceConnected; null before the first connection and after a disconnect.
     */
    private IWakeLockService radioChannelsUpdaterService;
    /**
     * Replaced on each updateLoaders call that lists regions, and dropped in onCreateView, so
     * every user checks it for null first.
     */
    private RadioRegionsAdapter radioRegionsAdapter;
    @NonNull
    private ChannelsModel channelsModel;
    @NonNull
    private RegionsModel regionsModel;
    @NonNull
    private final Observer<Cursor> regionsModelObserver = (Cursor data) -> {
        RadioRegionsAdapter radioRegionsAdapter = this.radioRegionsAdapter;
        // Read before changeCursor, so it reflects whether this adapter already held data.
        boolean hasOldCursor = radioRegionsAdapter != null && radioRegionsAdapter.getCursor() != null;

        if (radioRegionsAdapter != null)
            radioRegionsAdapter.changeCursor(data);

        // A null cursor shows the error text; zero rows let updateEmptyText choose progress text
        // from the service state.
        if (data == null)
            setEmptyText(R.string.msg__unknown_error_try_again);
        else if (data.getCount() == 0) {
            updateEmptyText();
            if (Networks.isNetworkAvailable(getContext()))
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
        }

        hideProgressBar();

        if (!hasOldCursor && radioRegionsAdapter != null) {
            int lastCompletelyVisibleItemPosition = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, RecyclerView.NO_POSITION);
            // Position 0 is already the top and NO_POSITION is -1, so only positive values scroll,
            // and the count check keeps the target inside the list. Example: a saved 7 with 12
            // items scrolls to 7, while with 5 items it does nothing.
            if (lastCompletelyVisibleItemPosition > 0
                    && radioRegionsAdapter.getItemCount() > lastCompletelyVisibleItemPosition) {
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
            }
        }
    };
    @NonNull
    private final Observer<Cursor> channelsModelObserver = (Cursor data) -> {
        RadioChannelsAdapter radioChannelsAdapter = this.radioChannelsAdapter;
        boolean hasOldCursor = radioChannelsAdapter != null && radioChannelsAdapter.getCursor() != null;

        if (radioChannelsAdapter != null)
            radioChannelsAdapter.changeCursor(data);

        // A non-empty result clears the empty text by passing null.
        if (data == null || data.getCount() == 0)
            setEmptyText(R.string.text__no_channels);
        else
            setEmptyText(null);

        hideProgressBar();

        if (!hasOldCursor && radioChannelsAdapter != null) {
            int lastCompletelyVisibleItemPosition = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, RecyclerView.NO_POSITION);
            if (lastCompletelyVisibleItemPosition > 0
                    && radioChannelsAdapter.getItemCount() > lastCompletelyVisibleItemPosition) {
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
            }
        }
    };
    /**
     * Request code for the external search activity; onActivityResult reacts only to this code.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;
    private RadioChannelsAdapter radioChannelsAdapter;
    /**
     * Set in onCreateView; updateLoaders and the channel click handler read it, so both need the
     * view to exist.
     */
    private SearchViewEx searchView;
    @NonNull
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The cast below holds because newLayoutManager returns a GridLayoutManager, a
            // subclass of LinearLayoutManager. The stored value is -1 when no item is fully
            // visible, and the restore code ignores it.
            super.onScrolled(recyclerView, dx, dy);
            //noinspection ConstantConditions
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    };
    @NonNull
    private final IWakeLockServiceEventListener radioChannelsUpdaterServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(final int newState) throws RemoteException {
            radioChannelsUpdaterServiceState = newState;
            // Any throwable from the posted work is passed to go.e and goes no further.
            // updateLoaders removes the regions observer while channels are searched, which makes
            // the check below false.
            uiHandler.post(() -> {
                try {
                    // The empty text is only refreshed here while the regions are listed.
                    if (regionsModel.cursor.hasObservers())
                        updateEmptyText();
                } catch (Throwable t) {
                    go.e(t);
                }
            });
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
        }
    };
    @NonNull
    private final SearchViewSearchAutoCompleteEx.EventListener searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {
        @Override
        public void onInputMethodServiceConnect() {
            View view = getView();
            if (view != null) {
                View adView = view.findViewById(R.id.fragment__ads);
                if (adView != null)
                    adView.setVisibility(View.GONE);
            }

            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable t) {
                go.e(t);
            }

            if (radioRegionsAdapter != null) {
                radioRegionsAdapter.setAdsVisible(false);
            }
            if (radioChannelsAdapter != null) {
                radioChannelsAdapter.setAdsVisible(false);
            }
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            View view = getView();
            if (view != null) {
                View adView = view.findViewById(R.id.fragment__ads);
                if (adView != null)
                    adView.setVisibility(View.VISIBLE);
            }

            try {
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable t) {
                go.e(t);
            }

            if (radioRegionsAdapter != null) {
                radioRegionsAdapter.setAdsVisible(true);
            }
            if (radioChannelsAdapter != null) {
                radioChannelsAdapter.setAdsVisible(true);
            }
        }
    };
    @NonNull
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            return false;
        }
    };
    @NonNull
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            updateLoaders();

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            updateLoaders();

            return true;
        }
    };
    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener = new RadioChannelsAdapter.EventListener() {
        // Starts playback of the chosen channel, then clears the query in a post so it runs after
        // this click. Clearing the text fires onQueryTextChange, which calls updateLoaders with an
        // empty filter and returns the list to regions. Finally MainActivity is restarted on the
        // played-channels tab.
        @Override
        public void onItemClick(long channelId) {
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId).start();
            searchView.post(() -> searchView.setQuery(null, true));
            new MainActivity.IntentBuilder(getContext())
                    .setShowTab(MainActivity.TAB_PLAYED_CHANNELS)
                    .makeRestartTask()
                    .start();
        }
    };

    @Override
    protected Object getSettingsId() {
        return ID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_regions;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from the same integer resource that the adapters receive.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        regionsModel = ViewModelProviders.of(this).get(RegionsModel.class);
        runNewRegionsModelQuery(null);
        channelsModel = ViewModelProviders.of(this).get(ChannelsModel.class);
        runNewChannelsModelQuery(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adapters left from an earlier view are detached from their cursors and dropped, so
        // updateLoaders in onActivityCreated builds new ones for the new RecyclerView.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        super.hideProgressBar();

        searchView = Views.findById(root, R.id.search);
        searchView.setVisibility(getResources().getBoolean(R.bool.fragment__radio_regions__search_view__enabled) ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        setAdapter(null);
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        if (radioChannelsAdapter != null) {
            radioChannelsAdapter.changeCursor(null);
            radioChannelsAdapter.setEventListener(null);
            radioChannelsAdapter = null;
        }

        if (radioRegionsAdapter != null) {
            radioRegionsAdapter.changeCursor(null);
            radioRegionsAdapter = null;
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is added only for the fragment visible to the user. When the activity intent
        // names a current tab, that tab must also equal this fragment's EXTRA_INDEX argument.
        // Example: a tab extra of 2 with an index of 1 adds no menu, while a missing tab extra
        // (-1) adds it.
        if (getUserVisibleHint()) {
            int parentActivityCurrentTabIndex = -1;
            FragmentActivity activity = getActivity();
            if (activity != null)
                parentActivityCurrentTabIndex = activity.getIntent().getIntExtra(MainActivity.EXTRA_CURRENT_TAB_INDEX, -1);
            int selfIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);
            if (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex) {
                inflater.inflate(R.menu.fragment__radio_regions, menu);
                // Inside this branch the tab test already holds, so the item's visibility follows
                // the boolean resource alone.
                menu.findItem(R.id.fragment__radio_regions__action__external_search).setVisible(getResources().getBoolean(R.bool.fragment__radio_regions__search_menu_item__enabled)
                        && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched here return false, so other handlers can process them.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.fragment__radio_regions__action__external_search:
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                result = true;
                break;
        }

        return result;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed, and this fragment receives the
        // connection callbacks. updateLoaders needs searchView, which onCreateView set earlier.
        getContext().bindService(new Intent(getContext(), RadioChannelsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        updateLoaders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the pick request is handled. ContentUris.parseId takes the channel
        // id from the last path segment of the returned URI, and that id is broadcast with the
        // play action.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Gi3.sendBroadcast(getContext(), new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL).putExtra(MainActivity.EXTRA_ID, ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before unbinding. Unbinding sits in finally, so it still happens if
        // unregistering throws. Only unregistering is skipped when the service is not connected.
        try {
            if (radioChannelsUpdaterService != null)
                radioChannelsUpdaterService.unregisterEventListener(radioChannelsUpdaterServiceEventListener);
        } catch (Throwable tr) {
            go.e(tr);
        } finally {
            try {
                getContext().unbindService(this);
            } catch (Throwable tr) {
                go.e(tr);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // If registering fails, the error goes to go.e, a long error toast is shown and the
        // activity is finished.
        radioChannelsUpdaterService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelsUpdaterService.registerEventListener(radioChannelsUpdaterServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
            ToastsService.startToShowLongToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radioChannelsUpdaterService = null;
    }

    /**
     * The first call returns the stored flag (true when it is missing), and the finally block then
     * writes false, so every later call returns false. Example: the first call returns true and
     * the second returns false. Synchronization keeps the read and the reset together for callers
     * on the same instance.
     */
    public synchronized boolean isStartup() {
        try {
            return getArguments().getBoolean(INTERNAL_EXTRA_STARTUP, true);
        } finally {
            getArguments().putBoolean(INTERNAL_EXTRA_STARTUP, false);
        }
    }

    /**
     * A null or empty filter gives a null condition, which lists all regions. The progress text
     * stays until the observer hides it, and the same observer is registered again on each call.
     */
    private void runNewRegionsModelQuery(@Nullable String filterText) {
        StringBuilder q = TextUtils.isEmpty(filterText) ? null : new StringBuilder(SQLite.escape(filterText));
        // Wrap the escaped (quoted) text with wildcards, inside the quotes
        if (q != null && q.length() >= 2) {
            // Example: if escaping yields 'pop', inserting after index 0 gives '%pop', and
            // inserting before the last character gives '%pop%'. The length check makes sure both
            // quote positions exist.
            q.insert(1, '%');
            q.insert(q.length() - 1, '%');
        }

        showProgressBarWithText(R.string.text__loading_radios);
        regionsModel.cursor.observe(this, regionsModelObserver);
        regionsModel.cursor.setParams(
                null,
                q != null ? Strings.join("display_name", "LIKE", q) : null,
                null,
                null);
    }

    /**
     * Builds a whole SELECT that joins each channel to its region, so the region name appears
     * under COLUMN_REGION_DISPLAY_NAME. Channel names are matched with LIKE and sorted
     * case-insensitively, and at most 10 rows come back. The statement is passed in the slot where
     * the regions query passes its condition, and ChannelsModel's URI carries the flag parameter
     * set in its constructor.
     */
    private void runNewChannelsModelQuery(@Nullable String filterText) {
        StringBuilder q = TextUtils.isEmpty(filterText) ? null : new StringBuilder(SQLite.escape(filterText));
        if (q != null && q.length() >= 2) {
            q.insert(1, '%');
            q.insert(q.length() - 1, '%');
        }

        showProgressBarWithText(R.string.text__loading_radios);
        final String sql = Strings.join(
                "SELECT",
                "radio_channels.*",
                ',',
                "regions.display_name",
                "AS", RadioChannelsAdapter.COLUMN_REGION_DISPLAY_NAME,
                "FROM",
                "radio_channels",
                "INNER", "JOIN", "regions",
                "ON", "radio_channels.region_id", '=', "regions._id",
                "WHERE", "radio_channels.display_name", "LIKE", q,
                "ORDER", "BY",
                "radio_channels.display_name",
                "COLLATE",
                "NOCASE",
                "LIMIT", 10
        );
        channelsModel.cursor.observe(this, channelsModelObserver);
        channelsModel.cursor.setParams(
                null,
                sql,
                null,
                null
        );
    }

    /**
     * Acts only when the regions cursor is missing or empty, and it needs radioRegionsAdapter to
     * be set. State -2 shows the downloading text; -1 shows loading text, or network-unavailable
     * text when offline. Other states leave the progress display unchanged.
     */
    private void updateEmptyText() {
        Cursor data = radioRegionsAdapter.getCursor();
        if (data == null || data.getCount() <= 0) {
            switch (radioChannelsUpdaterServiceState) {
                case -2:
                    showProgressBarWithText(R.string.msg__downloading_channels_data);
                    break;
                case -1:
                    showProgressBarWithText(Networks.isNetworkAvailable(getContext()) ? R.string.text__loading_radios : R.string.msg__network_not_available_try_again);
                    break;
            }
        }
    }

    /**
     * Each call clears the adapter and builds a new one. Channels are listed only when the
     * resource flag is set and the filter is non-empty; otherwise the filter applies to region
     * names. Removing the other model's observer stops the unused model from pushing cursors into
     * this screen. An empty filter also hides the keyboard, in a post.
     */
    private void updateLoaders() {
        String filterText = Strings.toString(searchView.getQuery(), true);
        setAdapter(null);
        if (TextUtils.isEmpty(filterText))
            searchView.post(() -> Views.hideSoftInput(getContext(), RadioRegionsFragment.this.searchView));

        if (getResources().getBoolean(R.bool.fragment__radio_regions__use_search_view_for_channels_instead_of_regions)) {
            if (TextUtils.isEmpty(filterText)) {
                channelsModel.cursor.removeObserver(channelsModelObserver);
                radioRegionsAdapter = new RadioRegionsAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
                setAdapter(radioRegionsAdapter);
                runNewRegionsModelQuery(filterText);
            } else {
                regionsModel.cursor.removeObserver(regionsModelObserver);
                radioChannelsAdapter = new RadioChannelsAdapter(getContext(), true, getResources().getInteger(R.integer.fragment__radio_channels__columns));
                radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
                setAdapter(radioChannelsAdapter);
                runNewChannelsModelQuery(filterText);
            }
        } else {
            radioRegionsAdapter = new RadioRegionsAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
            setAdapter(radioRegionsAdapter);
            runNewRegionsModelQuery(filterText);
        }
    }

    /**
     * Stores the listener in the arguments, or removes it when null; the arguments must already
     * exist. The unchecked cast returns this as the caller's type for chaining.
     */
    public <T extends RadioRegionsFragment> T setOnRegionClickedListener(@Nullable Message listener) {
        if (listener != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, listener);
        else
            getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);

        return (T) this;
    }

    /**
     * View model whose cursor starts at the regions content URI; runNewRegionsModelQuery later
     * adds the name filter.
     */
    protected static final class RegionsModel extends AcuVm {

        public RegionsModel(@NonNull Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), null, null, null, null);
        }
    }

    /**
     * View model for channels whose URI adds a parameter set to SimpleContract.TRUE_AS_STRING; the
     * SQL comes from runNewChannelsModelQuery.
     */
    protected static final class ChannelsModel extends AcuVm {

        public ChannelsModel(@NonNull Application application) {
            super(application);
            cursor.setParams(SimpleContract
                    .getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                    .buildUpon().appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                    .build(), null, null, null, null);
        }
    }

    /**
     * Mixes region rows with ad slots, with one slot before each group of listItemsPerBannerAd
     * rows while both ad flags are true. getCursorPosition maps list positions to cursor rows.
     */
    private final class RadioRegionsAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {

        private final int columnCount;
        private final int colorControlNormal;

        /**
         * Fixed at construction from AdMob support and a resource flag, and adViewCache exists
         * only when it is true. bannerAdsVisible is the part that setAdsVisible toggles.
         */
        private final boolean showBannerAdsInLists;
        private final int listItemsPerBannerAd;
        private final AdViewCache adViewCache;
        private boolean bannerAdsVisible;

        /**
         * Column indexes are cached in changeCursor for each new cursor; Cursor.getColumnIndex
         * gives -1 for a missing column.
         */
        private int colId;
        private int colDisplayName;
        private int colSubChannelCount;

        public RadioRegionsAdapter(@NonNull Context context, int columnCount) {
            super(context);
            setHasStableIds(true);
            this.columnCount = columnCount;

            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);

            showBannerAdsInLists = AdMob.isSupported(getContext()) && getResources().getBoolean(R.bool.ads__show_banners_in_lists);
            bannerAdsVisible = showBannerAdsInLists;
            listItemsPerBannerAd = getResources().getInteger(R.integer.ads__lists__items_per_banner);
            adViewCache = showBannerAdsInLists ? new AdViewCache() : null;
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colSubChannelCount = cursor.getColumnIndex("sub_channel_count");

                long lastWorkingRegionId = AppSettings.getUserLastWorkingRadioRegionId(getContext());
                Log.d("RUY_28F9AB10_44", ID + " -> lastWorkingRegionId: " + lastWorkingRegionId);
                if (lastWorkingRegionId != -1L && cursor.moveToFirst()) {
                    do {
                        long regionId = cursor.getLong(colId);
                        if (lastWorkingRegionId == regionId) {
                            // Region ID -99 is the "most listened" region
                            notifyOnRegionClicked(regionId, regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED ? getContext().getString(R.string.text__most_listened) : cursor.getString(colDisplayName));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }

            super.changeCursor(cursor);
        }

        @Override
        public int getItemCount() {
            // Example with listItemsPerBannerAd 5 and 12 rows: ceil(12/5) = 3 ad slots, for a
            // count of 15. Zero rows give no ad slots. The division expects a positive resource
            // value.
            int base = super.getItemCount();

            return base + (bannerAdsVisible && showBannerAdsInLists
                    ? (int) Math.ceil((float) base / listItemsPerBannerAd)
                    : 0);
        }

        private boolean isPositionForAdView(int position) {
            // Slots fall at multiples of listItemsPerBannerAd + 1. With 5, positions 0, 6 and 12
            // are ads, so the list opens with an ad.
            return bannerAdsVisible && showBannerAdsInLists && position % (listItemsPerBannerAd + 1) == 0;
        }

        private int getCursorPosition(int itemPosition) {
            // Subtracts the ad slots at or before the position. With 5: 1 maps to 0, 7 maps to 7 -
            // ceil(7/6) = 5, and 14 maps to 11, the last of 12 rows.
            return bannerAdsVisible && showBannerAdsInLists
                    ? (int) (itemPosition - Math.ceil((float) itemPosition / (listItemsPerBannerAd + 1)))
                    : itemPosition;
        }

        @Override
        public long getItemId(int position) {
            // Ad slot ids are 0 or negative even numbers (0, -12, -24 for slots 0, 6, 12), and
            // adViewCache uses them as keys. Row ids come from _id, or -1 when the row cannot be
            // reached. Moving the cursor here is what onBindRegionViewHolder relies on.
            if (isPositionForAdView(position))
                return -position * 2;

            return getCursor().moveToPosition(getCursorPosition(position)) ? getCursor().getLong(colId) : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type doubles as the layout resource, and onCreateViewHolder inflates it
            // directly.
            if (isPositionForAdView(position))
                return R.layout.ad_view_container;

            return RegionViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View newItemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            RecyclerView.ViewHolder viewHolder = null;
            // A view type other than these two leaves the holder null; getItemViewType only
            // produces these two.
            switch (viewType) {
                case RegionViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                    viewHolder = new RegionViewHolder(newItemView);
                    break;
                case R.layout.ad_view_container:
                    viewHolder = new AdViewHolder(newItemView);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RegionViewHolder)
                onBindRegionViewHolder((RegionViewHolder) holder, position);
            else if (holder instanceof AdViewHolder)
                onBindAdViewHolder((AdViewHolder) holder, position);
        }

        private void onBindRegionViewHolder(@NonNull RegionViewHolder holder, final int position) {
            // getItemId moves the cursor to this position's row, so it must run before the column
            // reads below.
            final Cursor cursor = getCursor();
            long regionId = getItemId(position);
            int subChannelCount = cursor.getInt(colSubChannelCount);
            final String regionName = regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED ? getContext().getString(R.string.text__most_listened) : cursor.getString(colDisplayName);

            holder.textTitle.setText(regionName != null ? regionName.toUpperCase() : null);
            if (regionId == RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED) {
                // The "most listened" row shows at most 30 stations, whatever its sub-channel
                // count says.
                int configuredCount = Math.min(RadioChannelsProvider.MAX_DISPLAY_OF_MOST_LISTENED_CHANNEL_COUNT, subChannelCount);
                holder.textSubTitle.setText(getResources().getQuantityString(R.plurals.ptext__x_stations, configuredCount, configuredCount));
            } else
                holder.textSubTitle.setText(getResources().getQuantityString(R.plurals.ptext__x_stations, subChannelCount, subChannelCount));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.textSubTitle.setTypeface(Typeface.MONOSPACE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved id is what changeCursor looks for to reopen this region later.
                    AppSettings.setUserLastWorkingRadioRegionId(getContext(), regionId);
                    notifyOnRegionClicked(regionId, regionName);
                }
            });
            holder.imageLocation.setColorFilter(colorControlNormal);
            holder.imageNavigateNext.setColorFilter(colorControlNormal);
        }

        private void onBindAdViewHolder(final AdViewHolder holder, final int position) {
            final long id = getItemId(position);

            // A normal banner is shown only once it loads. A native ad view is placed in the
            // holder right away.
            boolean usingNormalBannerInLists = Ads.isUsingNormalBannerInLists(getContext());

            final AdView adView;
            // A cached ad for this slot (bound again without being recycled) is resumed and reused.
            // Otherwise a new one is created and loaded, and the slot is cached right away.
            AdView foundAdView = adViewCache.get(id);
            if (foundAdView != null) {
                go.d("Getting AdView #" + id + " from cache");
                adView = foundAdView;
                adView.resume();
                holder.showBannerAd(adView, true);
                adView.fillAdContent();
            } else {
                go.d("Creating AdView #" + id);
                //Remove all previous views
                holder.removeAllViews();
                ConsentStatus adMobConsentStatus = AppSettings.Ads.getAdMobConsentStatus(getContext());
                if (usingNormalBannerInLists)
                    adView = new pellarex.android.ad_mob.AdView(getContext(), adMobConsentStatus);
                else {
                    adView = new NativeAdView(getContext(), adMobConsentStatus, R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
                    holder.showBannerAd(adView, true);
                }

                // The ad is cached before loading, so a rebind of this slot reuses it and
                // recycling can destroy it even while it is still loading.
                adViewCache.put(id, adView);

                AdView finalAdView = adView;
                // Callbacks are ignored when the fragment is neither added nor resumed, is
                // detached, or is being removed. On failure the failed view is hidden, and when
                // both Ads and StartAppAds are enabled a fallback ad is loaded in its place.
                AdViewEventListener adViewEventListener = new AdViewEventListener() {
                    @Override
                    public void onFailedToLoad(int errorCode) {
                        if ((!isAdded() && !isResumed()) || isDetached() || isRemoving())
                            return;

                        Log.d("RUY_28F9AB10_44", RadioRegionsAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);
                        holder.showBannerAd(finalAdView, false);

                        if (Ads.isSupported(getContext()) && StartAppAds.isEnabled(getContext())) {
                            AdView adView = usingNormalBannerInLists
                                    ? new pellarex.android.start_app_ads.AdView(getContext())
                                    : new NativeAd(getContext(), NativeAd.Layout.SMALL);

                            adView.setEventListener(new AdViewEventListener() {
                                @Override
                                public void onLoaded() {
                                    // A fallback normal banner appears once it loads; a fallback
                                    // native ad is shown right after loadAd.
                                    if (usingNormalBannerInLists)
                                        holder.showBannerAd(adView, true);
                                    adView.fillAdContent();
                                }

                                @Override
                                public void onFailedToLoad(int errorCode) {
                                    if (usingNormalBannerInLists)
                                        holder.showBannerAd(adView, false);
                                }

                                @Override
                                public void onVideoEnded() {

                                }
                            });

                            // put returns the ad previously cached for this slot, normally the one
                            // that failed, and it is destroyed. The fallback then owns the slot
                            // until recycling releases it.
                            AdView oldAdView = adViewCache.put(id, adView);
                            if (oldAdView != null)
                                oldAdView.destroy();
                            adView.loadAd();
                            if (!usingNormalBannerInLists)
                                holder.showBannerAd(adView, true);
                        }
                    }

                    @Override
                    public void onLoaded() {
                        if ((!isAdded() && !isResumed()) || isDetached() || isRemoving())
                            return;

                        Log.d("RUY_28F9AB10_44", RadioRegionsAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");

                        if (usingNormalBannerInLists) {
                            holder.showBannerAd(finalAdView, true);
                        }
                    }

                    @Override
                    public void onVideoEnded() {

                    }
                };
                adView.setEventListener(adViewEventListener);
                adView.loadAd();
                if (!usingNormalBannerInLists)
                    holder.showBannerAd(adView, true);
            }
        }


        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                onAdViewHolderRecycled((AdViewHolder) holder);
        }

        private void onAdViewHolderRecycled(@NonNull AdViewHolder holder) {
            // Releases the ad bound to this slot, found by the holder's item id. It leaves the
            // cache, so the slot gets a new ad when it is bound again.
            holder.removeAllViews();
            AdView adView = adViewCache.remove(holder.getItemId());
            if (adView != null) {
                adView.setEventListener(null);
                adView.destroy();
            }
        }

        /**
         * Sends the message that cloneMessage returns for the listener key, with the region id and
         * name in its data; nothing is sent when no listener is stored.
         */
        private void notifyOnRegionClicked(long regionId, @Nullable CharSequence regionName) {
            Message msg = cloneMessage(EXTRA_ON_REGION_CLICK_LISTENER);
            if (msg != null) {
                Bundle data = new Bundle();
                data.putLong(EXTRA_REGION_ID, regionId);
                data.putCharSequence(EXTRA_REGION_NAME, regionName);
                msg.setData(data);
                sendMsg(msg);
            }
        }

        /**
         * Called when the keyboard connects or disconnects. Changing the flag changes the item
         * count and every position mapping, so the whole list is refreshed, but only when the
         * value actually changes.
         */
        public void setAdsVisible(boolean bannerAdsVisible) {
            if (this.bannerAdsVisible != bannerAdsVisible) {
                this.bannerAdsVisible = bannerAdsVisible;
                notifyDataSetChanged();
            }
        }

        /**
         * Holder for one region row; its views are looked up once in the constructor.
         */
        public final class RegionViewHolder extends RecyclerView.ViewHolder {

            @LayoutRes
            public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.list_item__radio_region;

            @NonNull
            public final CardView cardView;
            @NonNull
            public final TextView textTitle;
            @NonNull
            public final TextView textSubTitle;
            @NonNull
            public final ImageView imageLocation;
            @NonNull
            public final ImageView imageNavigateNext;

            public RegionViewHolder(@NonNull View itemView) {
                super(itemView);

                cardView = Views.findById(itemView, R.id.card);
                textTitle = Views.findById(itemView, R.id.text__title);
                textSubTitle = Views.findById(itemView, R.id.text__sub_title);
                imageLocation = Views.findById(itemView, R.id.image__location);
                imageNavigateNext = Views.findById(itemView, R.id.image__navigate_next);
            }
        }
    }
}
