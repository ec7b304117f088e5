/*
 * Shows up to ten radio channels in a horizontal strip, read through a cursor from the
 * RadioChannelsProvider channel table. In onCreate the data-type argument picks the query:
 * recently played channels or most listened channels. The query is stored on a fragment-scoped
 * ChannelsModel, whose cursor is observed and passed to RadioAdapter. RadioAdapter is created in
 * onViewCreated, so cursors that arrive before then are ignored. In compact mode both the header
 * and each item's title are hidden. Tapping an item sends a play intent for its channel, and a
 * long press opens a popup menu for its row.
 */
package app.fragments;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.activities.MainActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import dik.arch.AcuVm;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Shows radio channels in list horizontally.
 */
public final class HorizontalChannelsFragment extends RecyclerViewFragment {

    /**
     * Prefix shared by the extra keys below, so they cannot clash with other classes' argument
     * keys.
     */
    private static final String ID = "70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment";

    /**
     * Values will be {@link #DATA_TYPE_RECENT_PLAYED}, {@link #DATA_TYPE_TOP_LISTENED}.
     * <p>Optional.</p>
     * <p>Default: {@link #DATA_TYPE_RECENT_PLAYED}.</p>
     */
    @Param(type = Param.Type.INPUT, dataTypes = {byte.class})
    public static final String EXTRA_DATA_TYPE = ID + ".DATA_TYPE";

    /**
     * Values will be {@code boolean}s.
     * <p>Optional.</p>
     * <p>Default: {@code false}.</p>
     */
    @Param(type = Param.Type.INPUT, dataTypes = {boolean.class})
    public static final String EXTRA_COMPACT_MODE = ID + ".COMPACT_MODE";

    /**
     * Only 0 is tested in the switches; every other byte, not just 1, falls to the default branch
     * and gives the most-listened query and title.
     */
    public static final byte DATA_TYPE_RECENT_PLAYED = 0;
    public static final byte DATA_TYPE_TOP_LISTENED = 1;

    /**
     * Owns the cursor source that is configured in onCreate; radioAdapter stays null until
     * onViewCreated builds it.
     */
    private ChannelsModel channelsModel;
    private RadioAdapter radioAdapter;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__horizontal_channels;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProviders.of(this) scopes the model to this fragment, and setParams below is
        // applied to it again on every onCreate.
        channelsModel = ViewModelProviders.of(this).get(ChannelsModel.class);

        // Reads the data type with a default of DATA_TYPE_RECENT_PLAYED, so a missing extra gives
        // the recently played list. The same lookup is repeated in onViewCreated, so the title
        // always matches the query.
        switch (getArguments().getByte(EXTRA_DATA_TYPE, DATA_TYPE_RECENT_PLAYED)) {
            case DATA_TYPE_RECENT_PLAYED:
                // Selection is joined from last_played, '>' and 0, and the order from last_played
                // DESC, then display_name COLLATE NOCASE, then LIMIT 10. The limit rides in the
                // sort-order string because no separate limit parameter is passed. Channels never
                // played are left out.
                channelsModel.cursor.setParams(SimpleContract.getContentUri(getContext(),
                                                                            RadioChannelsProvider.class,
                                                                            RadioChannelsProvider.RadioChannels.class),
                                               null,
                                               Strings.join("last_played", '>', 0L),
                                               null,
                                               Strings.join("last_played", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));
                break;
            default:
                // Same query shape as the recent case, but filtered and sorted on listened_times,
                // so the most listened channel comes first and ties fall back to display name.
                channelsModel.cursor.setParams(SimpleContract.getContentUri(getContext(),
                                                                            RadioChannelsProvider.class,
                                                                            RadioChannelsProvider.RadioChannels.class),
                                               null,
                                               Strings.join("listened_times", '>', 0L),
                                               null,
                                               Strings.join("listened_times", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));
                break;
        }

        // The observer is bound to this fragment's lifecycle. An update that arrives while
        // radioAdapter is still null is dropped, not cached.
        channelsModel.cursor.observe(this, cursor -> {
            if (radioAdapter != null) {
                radioAdapter.changeCursor(cursor);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textTitle = Views.findById(view, R.id.text__title);
        // Compact mode removes the header entirely (GONE, not INVISIBLE), so it takes no space in
        // the layout.
        if (getArguments().getBoolean(EXTRA_COMPACT_MODE, false)) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setVisibility(View.VISIBLE);
            switch (getArguments().getByte(EXTRA_DATA_TYPE, DATA_TYPE_RECENT_PLAYED)) {
                case DATA_TYPE_RECENT_PLAYED:
                    textTitle.setText(R.string.recent);
                    break;
                default:
                    textTitle.setText(R.string.text__most_listened);
                    break;
            }
        }

        // A new adapter is built each time the view is created. It gets the same compact flag as
        // the header, so item titles are hidden in the same case.
        radioAdapter = new RadioAdapter(getContext(), getArguments().getBoolean(EXTRA_COMPACT_MODE, false));
        setAdapter(radioAdapter);
        setEmptyText(R.string.text__no_channels);
    }

    /**
     * Cursor-backed adapter with one view type. Column indices are cached per cursor, and
     * getItemId also serves as the step that positions the cursor for binding.
     */
    private final class RadioAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {

        private final RadioChannelsAdapter.ItemLongClickMenuHandler itemLongClickMenuHandler;

        private final boolean compactMode;

        /**
         * Set in changeCursor. They must match the current cursor, or getLong and getString read
         * the wrong columns.
         */
        private int colId;
        private int colChannelId;
        private int colDisplayName;
        private int colLogoUri;

        public RadioAdapter(@NonNull Context context, boolean compactMode) {
            super(context);

            this.compactMode = compactMode;

            itemLongClickMenuHandler = new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(context);

            // Stable ids come from getItemId, that is, the row's _id column, so RecyclerView can
            // keep item views across cursor swaps.
            setHasStableIds(true);
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            // Indices are looked up before super.changeCursor so that any bind triggered by the
            // swap reads the new cursor's layout. A null cursor leaves the old indices in place.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colChannelId = cursor.getColumnIndex("channel_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colLogoUri = cursor.getColumnIndex("logo_uri");
            }
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Moving the cursor is a deliberate side effect: bindChannelViewHolder calls this
            // first and then reads the other columns from the same row.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment__horizontal_channels__list_item__radio_channel, parent, false);
            return new ChannelViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChannelViewHolder) {
                bindChannelViewHolder((ChannelViewHolder) holder, position);
            }
        }

        private void bindChannelViewHolder(@NonNull ChannelViewHolder holder, int position) {
            // Order matters here. getItemId moves the cursor to position, so channelId, logo and
            // name all come from that row. rowId (_id) is used by the long-press menu and
            // channelId (channel_id) by the click.
            final long rowId = getItemId(position);
            final long channelId = getCursor().getLong(colChannelId);

            /* Load logo */
            String logoUri = getCursor().getString(colLogoUri);
            // A null or empty logo_uri falls back to a fixed android.resource URI, so the view
            // never keeps the previous item's logo when it is reused.
            if (TextUtils.isEmpty(logoUri)) {
                holder.draweeLogo.setImageURI(Uri.parse("android.resource://com.internetradio.Bangladesh/2131231108"));
            } else {
                holder.draweeLogo.setImageURI(Uri.parse(logoUri));
            }

            /* Load display name */
            if (compactMode) {
                holder.textTitle.setVisibility(View.GONE);
            } else {
                holder.textTitle.setText(getCursor().getString(colDisplayName));
                holder.textTitle.setVisibility(View.VISIBLE);
            }

            /* Set on item click listener */
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captured channelId is sent under MainActivity.EXTRA_ID with
                    // ACTION_PLAY_RADIO_CHANNEL through Gi3.sendBroadcast; this fragment does not
                    // start playback itself.
                    Gi3.sendBroadcast(getContext(), new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL).putExtra(MainActivity.EXTRA_ID, channelId));
                }
            });

            /* Set on item long click listener */
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The menu content and its actions both come from itemLongClickMenuHandler,
                    // which receives the row _id, not the channel id. Returning true consumes the
                    // long press, so no click follows.
                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    popupMenu.inflate(itemLongClickMenuHandler.getMenuRes());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return itemLongClickMenuHandler.onMenuItemClick(menuItem, rowId);
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
        }// #bindChannelViewHolder()

        /**
         * Holds the logo and title views, found once per inflated item so binding does not search
         * the view tree.
         */
        public final class ChannelViewHolder extends RecyclerView.ViewHolder {

            public final SimpleDraweeView draweeLogo;
            public final TextView textTitle;

            public ChannelViewHolder(@NonNull View itemView) {
                super(itemView);

                draweeLogo = Views.findById(itemView, R.id.drawee__logo);
                textTitle = Views.findById(itemView, R.id.text__title);
            }

        }// ChannelViewHolder
    }// RadioAdapter

    /**
     * Adds nothing to AcuVm except the Application constructor, which the ViewModel factory needs.
     * The cursor field it exposes is inherited.
     */
    protected static final class ChannelsModel extends AcuVm {

        public ChannelsModel(@NonNull Application app) {
            super(app);
        }

    }// ChannelsModel
}
