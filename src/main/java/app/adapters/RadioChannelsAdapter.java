package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Assets;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ads.consent.ConsentStatus;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;
import pellarex.android.start_app_ads.NativeAd;
import pellarex.android.start_app_ads.StartAppAds;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.MenuRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Adapter for radio channels.
 * <ul>
 * <li>If {@link #getItemCount()} {@code == 0}, this adapter does NOT insert banner ad views.</li>
 * <li>{@link #getItemId(int)} can return a positive value or a negative value. If it's negative, its absolute value
 * is twice the position of an ad view.</li>
 * </ul>
 */
public final class RadioChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    public static final String COLUMN_REGION_DISPLAY_NAME = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name";

    private static final String UUID = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1";
    private static final String CLASSNAME = RadioChannelsAdapter.class.getName();

    private final Go go = App.newGo("RadioChannelsAdapter");
    private final Context context;
    private final boolean showFavoriteBadge;
    private final int columnCount;

    private final int colorAccent;
    private final int textTitleColor;
    /**
     * Typeface for texts, or {@code null} to keep the default one.
     */
    private final Typeface typefaceForTextViews;
    /**
     * Applied only if its alpha is above zero.
     */
    private final int favoriteIconFilterColor;

    /**
     * Whether banner ads can be shown in lists. Check {@link AdMob#isSupported(Context)}.
     */
    private final boolean showBannerAdsInLists;
    private final int listItemsPerBannerAd;
    /**
     * It is applied together with {@link #showBannerAdsInLists}.
     */
    private boolean bannerAdsVisible;
    private final AdViewCache adViewCache;

    private Cursor cursor;

    private int colRowId;
    private int colChannelId;
    private int colDisplayName;
    private int colFavorite;
    private int colLogoUri;
    private int colRegionDisplayName;
    private int colListenedTimes;

    private EventListener eventListener;

    private long playingChannelId = -1;

    /**
     * This handler to manage the item "long" click.
     */
    private ItemLongClickMenuHandler itemLongClickMenuHandler;

    /**
     * @param showFavoriteBadge {@code true} to show (if the column {@code favorite} says it is favorite).
     * @param columnCount       {@code 1} to show regular list, more than {@code 1} to show grid list.
     */
    public RadioChannelsAdapter(@NonNull Context context, boolean showFavoriteBadge, int columnCount) {
        this.context = context;
        this.showFavoriteBadge = showFavoriteBadge;
        this.columnCount = columnCount;

        this.colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
        this.textTitleColor = Ru.getColor(context, R.color.adapter__radio_channels__text_title__color);

        // Stable ids mean getItemId must give the same value for the same entry across data
        // changes; ad views are also cached by this id.
        setHasStableIds(true);

        String assetFontPath = context.getResources().getString(R.string.adapter__radio_channels__text_views__asset_font);
        this.typefaceForTextViews = TextUtils.isEmpty(assetFontPath)
                ? null
                : Assets.getTypeface(context, assetFontPath);

        this.favoriteIconFilterColor = Ru.getColor(context, R.color.adapter__radio_channels__favorite_icon__filter);

        this.showBannerAdsInLists = AdMob.isSupported(context)
                && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);

        this.bannerAdsVisible = this.showBannerAdsInLists;

        this.listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);

        this.adViewCache = (showBannerAdsInLists ? new AdViewCache() : null);
    }

    @Override
    public int getItemCount() {
        int count = (this.cursor == null ? 0 : this.cursor.getCount());
        // One ad slot is added for each started group of listItemsPerBannerAd rows. With 10 rows
        // and 4 per ad, that is ceil(10/4) = 3 ads, giving 13.
        if (bannerAdsVisible && showBannerAdsInLists)
            count += (int) Math.ceil((float) count / listItemsPerBannerAd);

        /* If there are items and the column is 1, we can show the separator. */
        if (count != 0 && columnCount <= 1)
            count += count - 1;

        return count;
    }

    /**
     * @param position the position in {@link RecyclerView}.
     * @return {@code true} if {@code position} is for the banner ad, {@code false} otherwise.
     */
    private boolean isPositionForAdView(int position) {
        if (this.columnCount > 1) {/* GRID list. */
            if (bannerAdsVisible && showBannerAdsInLists)
                return (position % (listItemsPerBannerAd + 1) == 0);
            return false;
        }

        /* Regular list. */
        if (position % 2 == 1)/* There's a separator at that position. */
            return false;
        // The period is doubled because of separators: one ad, its separator, and
        // listItemsPerBannerAd items each followed by a separator.
        return bannerAdsVisible && showBannerAdsInLists
                && (position % (listItemsPerBannerAd * 2 + 2) == 0);
    }

    /**
     * @param position the absolute position.
     * @return the position in cursor, or {@code -1} if there's no corresponding item for this position, e.g. the ad
     * view position.
     */
    private int getCursorPosition(int position) {
        if (isPositionForAdView(position))
            return -1;

        if (columnCount > 1) {/* GRID list. */
            if (bannerAdsVisible && showBannerAdsInLists)
                return position - (int) Math.ceil((float) position / (listItemsPerBannerAd + 1));
            return position;
        }

        /* Regular list: every other position is a separator, and each ad view (with its separator) takes two
         * positions before its group of items. */
        if (bannerAdsVisible && showBannerAdsInLists)
            return position / 2 - (int) Math.ceil((float) position / (2 * (listItemsPerBannerAd + 1)));
        return position / 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionForAdView(position))
            return R.layout.ad_view_container;
        if (columnCount <= 1) {/* Regular, ONE column. Return the separator type for every odd item. */
            if (position % 2 != 0)
                return SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
        }
        return RadioChannelViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
    }

    @Override
    public long getItemId(int position) {
        if (isPositionForAdView(position)) {
            // Ad ids are the negated double of the position, for example -20 at position 10.
            // Channel ids come straight from the cursor.
            return -position * 2;
        }

        int cursorPosition = getCursorPosition(position);
        // A separator's cursor position is that of the channel before it, so it takes its own id.
        if (cursorPosition < 0 || getItemViewType(position) == SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID)
            return -position * 2;
        // Moving the cursor here is a side effect that onBindRadioChannelViewHolder relies on
        // before it reads the other columns.
        cursor.moveToPosition(cursorPosition);
        return cursor.getLong(colChannelId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(viewType, parent, false);
        switch (viewType) {
            case RadioChannelViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                return new RadioChannelViewHolder(itemView);
            case R.layout.ad_view_container:
                return new AdViewHolder(itemView);
            case SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                return new SeparatorViewHolder(itemView);
        }
        // This is reached only for a view type this adapter never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            onBindAdViewHolder((AdViewHolder) holder, position);
            return;
        }
        if (holder instanceof RadioChannelViewHolder) {
            onBindRadioChannelViewHolder((RadioChannelViewHolder) holder, position);
            return;
        }
    }

    /**
     * Bind data to {@link AdViewHolder}.
     *
     * @param holder   the view holder to bind.
     * @param position the position of the view holder.
     */
    private void onBindAdViewHolder(final AdViewHolder holder, int position) {
        final long adViewId = getItemId(position);

        final boolean isUsingNormalBannerInLists = Ads.isUsingNormalBannerInLists(context);

        // The cache is keyed by item id, so an ad slot that is bound again (a data change) reuses
        // its loaded view instead of loading a new one; recycling drops it from the cache.
        AdView adView = adViewCache.get(/* ad view id */adViewId);
        if (adView != null) {/* Cached ad view */
            go.d("Getting AdView #" + adViewId + " from cache");
            adView.resume();
            /* Show this view immediately. */
            holder.showBannerAd(adView, true);
            adView.fillAdContent();
            return;
        }

        /* It's an ad view (ads perhaps haven't been loaded yet). We will create the new one. */
        go.d("Creating AdView #" + adViewId);
        holder.removeAllViews();
        final ConsentStatus consentStatus = AppSettings.Ads.getAdMobConsentStatus(context);
        final AdView newAdView;
        // A normal banner is attached only once it has loaded (see onLoaded), while a native view
        // is attached at once and fills itself in.
        if (isUsingNormalBannerInLists)
            newAdView = new pellarex.android.ad_mob.AdView(context, consentStatus);
        else {
            newAdView = new NativeAdView(context, consentStatus, R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
            holder.showBannerAd(newAdView, /* visible */true);
        }

        // It is cached before loading, so a rebind while loading finds this view instead of
        // starting another request.
        adViewCache.put(adViewId, newAdView);

        newAdView.setEventListener(new AdViewEventListener() {

            @Override
            public void onLoaded() {
                Log.d("RUY_28F9AB10_44", RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");
                if (isUsingNormalBannerInLists)
                    holder.showBannerAd(newAdView, /* visible */true);
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.d("RUY_28F9AB10_44", RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);

                // The failed view is hidden before any fallback is tried.
                holder.showBannerAd(newAdView, /* visible */false);

                if (Ads.isSupported(context) && StartAppAds.isEnabled(context)) {
                    final AdView startAppAdView;
                    if (Ads.isUsingNormalBannerInLists(context))
                        startAppAdView = new pellarex.android.start_app_ads.AdView(context);
                    else startAppAdView = new NativeAd(context, NativeAd.Layout.SMALL);

                    startAppAdView.setEventListener(new AdViewEventListener() {

                        @Override
                        public void onLoaded() {
                            if (isUsingNormalBannerInLists)
                                holder.showBannerAd(startAppAdView, /* visible */true);
                            startAppAdView.fillAdContent();
                        }

                        @Override
                        public void onFailedToLoad(int errorCode) {
                            if (isUsingNormalBannerInLists)
                                holder.showBannerAd(startAppAdView, /* visible */false);
                        }

                        @Override
                        public void onVideoEnded() {/* no-op*/}
                    });

                    // The fallback takes the same cache key; the view it replaces is destroyed so
                    // it does not keep running.
                    AdView oldAdView = adViewCache.put(adViewId, startAppAdView);
                    if (oldAdView != null)
                        oldAdView.destroy();
                    startAppAdView.loadAd();
                    // As with the first attempt, a native fallback is shown at once and a banner
                    // fallback waits for onLoaded.
                    if (!isUsingNormalBannerInLists)
                        holder.showBannerAd(startAppAdView, /* visible */true);
                }
            }

            @Override
            public void onVideoEnded() {/* no-op*/}
        });

        newAdView.loadAd();
        if (!isUsingNormalBannerInLists)
            holder.showBannerAd(newAdView, /* visible */true);
    }

    /**
     * Bind data to {@link RadioChannelViewHolder}.
     *
     * @param holder   the view holder.
     * @param position the position of the view holder.
     */
    private void onBindRadioChannelViewHolder(RadioChannelViewHolder holder, int position) {
        long channelId = getItemId(position);
        // This read relies on getItemId(position) above having moved the cursor to the row for
        // this position; all the column reads below depend on that move, so it must stay first.
        long rowId = cursor.getLong(colRowId);/* Passed to the long click menu handler */
        String displayName = cursor.getString(colDisplayName);
        int favorite = cursor.getInt(colFavorite);
        String logoUri = cursor.getString(colLogoUri);
        String regionDisplayName = (colRegionDisplayName >= 0 ? cursor.getString(colRegionDisplayName) : null);
        int listenedTimes = cursor.getInt(colListenedTimes);

        /* Calculating to bind data. */
        holder.textTitle.setText(displayName);
        // A fully transparent configured colour means the layout's own text colour is kept.
        if (Color.alpha(textTitleColor) > 0)
            holder.textTitle.setTextColor(textTitleColor);

        holder.textSubTitle.setText(regionDisplayName);

        if (typefaceForTextViews != null)
            for (TextView textView : new TextView[]{holder.textTitle, holder.textSubTitle}) {
                Typeface currentTypeface = textView.getTypeface();
                // The custom font keeps each view's existing style, such as bold, and falls back
                // to NORMAL when no typeface is set.
                textView.setTypeface(Typeface.create(typefaceForTextViews, currentTypeface == null ? Typeface.NORMAL : currentTypeface.getStyle()));
            }

        if (showFavoriteBadge && favorite == 1) {
            holder.imageFavorite.setVisibility(View.VISIBLE);

            // Only a colour with alpha above zero is applied as a filter, matching
            // favoriteIconFilterColor's rule.
            if (Color.alpha(favoriteIconFilterColor) > 0)
                holder.imageFavorite.setColorFilter(favoriteIconFilterColor);
            holder.imageFavorite.setImageResource(R.drawable.adapter__radio_channels__favorite_icon);
        } else {
            /* Reset */
            holder.imageFavorite.setVisibility(View.GONE);
            holder.imageFavorite.setImageBitmap(null);
        }

        // An empty or null logo URI falls back to the bundled radio icon.
        if (TextUtils.isEmpty(logoUri))
            holder.imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        else holder.imageThumbnail.setImageURI(Uri.parse(logoUri));

        /* Update the playing effect image. */
        if (channelId == playingChannelId) {
            holder.imagePlayingEffect.setColorFilter(colorAccent);
            holder.imagePlayingEffect.setImageResource(R.drawable.ic__anim__music_playing__24dp);
            ((AnimationDrawable) holder.imagePlayingEffect.getDrawable()).start();
            holder.imagePlayingEffect.setVisibility(View.VISIBLE);
        } else {
            holder.imagePlayingEffect.setImageBitmap(null);
            holder.imagePlayingEffect.setVisibility(View.GONE);
        }

        // The play count is hidden for zero or negative counts instead of showing "0 plays".
        if (listenedTimes > 0) {
            holder.textPlayCount.setVisibility(View.VISIBLE);
            holder.textPlayCount.setText(context.getResources().getQuantityString(
                    R.plurals.ptext__x_plays,
                    listenedTimes,
                    listenedTimes
            ));
        } else holder.textPlayCount.setVisibility(View.GONE);

        /* FINALLY, listen click action here. */
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventListener eventListener = getEventListener();
                if (eventListener != null)
                    eventListener.onItemClick(channelId);
            }
        });

        /* Listen to long click too. */
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickMenuHandler != null) {
                    PopupMenu menu = new PopupMenu(context, v);
                    menu.inflate(itemLongClickMenuHandler.getMenuRes());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // rowId is the row's _id, not the channel id passed to onItemClick.
                            return itemLongClickMenuHandler.onMenuItemClick(item, rowId);
                        }
                    });
                    menu.show();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            onAdViewHolderRecycled((AdViewHolder) holder);
    }

    private void onAdViewHolderRecycled(AdViewHolder holder) {
        // The holder is emptied first so the destroyed view is not left attached to a recycled
        // container.
        holder.removeAllViews();
        // The holder's item id finds its ad, which leaves the cache, so the slot gets a new ad
        // view when it is bound again.
        AdView adView = adViewCache.remove(holder.getItemId());
        if (adView != null) {
            // The listener is cleared before destroy so no load callback touches a holder that may
            // already be reused.
            adView.setEventListener(null);
            adView.destroy();
        }
    }

    /**
     * Shows or hides banner ads. The list is refreshed only if the visibility changes.
     */
    public void setAdsVisible(boolean visible) {
        // The list is refreshed only on change, since changing ad visibility shifts every
        // position.
        if (this.bannerAdsVisible != visible) {
            this.bannerAdsVisible = visible;
            notifyDataSetChanged();
        }
    }

    @Override
    public void close() throws IOException {
        // Both this and changeCursor lock on the adapter, so the cursor is never swapped and
        // closed at the same time.
        synchronized (RadioChannelsAdapter.this) {
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }
            if (adViewCache != null) adViewCache.destroyAll();
        }
    }

    /**
     * Changes the cursor.
     *
     * @param cursor new cursor to change.
     */
    public void changeCursor(Cursor cursor) {
        synchronized (RadioChannelsAdapter.this) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            // Column indices are only refreshed for a non-null cursor; getColumnIndex gives -1 for
            // absent columns, and the region column is treated as optional.
            if (cursor != null) {
                colRowId = cursor.getColumnIndex("_id");
                colChannelId = cursor.getColumnIndex("channel_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colFavorite = cursor.getColumnIndex("favorite");
                colLogoUri = cursor.getColumnIndex("logo_uri");
                colListenedTimes = cursor.getColumnIndex("listened_times");
                colRegionDisplayName = cursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME);
            }

            // The views are notified before the old cursor is closed, so binds are pointed at the
            // new cursor first.
            notifyDataSetChanged();

            if (oldCursor != null)
                oldCursor.close();
        }
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Sets the playing channel ID, and notifies if it changed.
     *
     * @param playingChannelId the ID of the channel which is being played.
     */
    public void setPlayingChannelId(long playingChannelId) {
        // Rebinds happen only when the playing id actually changes; -1 is the initial value.
        if (this.playingChannelId != playingChannelId) {
            this.playingChannelId = playingChannelId;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets item "long" click menu handler.
     *
     * @param handler the handler.
     */
    public void setItemLongClickMenuHandler(@Nullable ItemLongClickMenuHandler handler) {
        this.itemLongClickMenuHandler = handler;
    }

    public interface EventListener {

        void onItemClick(long channelId);
    }

    public interface ItemLongClickMenuHandler {

        /**
         * @return menu resource.
         */
        @MenuRes
        int getMenuRes();

        /**
         * Called when user has clicked on a menu item.
         *
         * @param item the menu item which has been clicked.
         * @param rowId the {@code _id} of the row whose item is clicked.
         * @return {@code true} if you handled this click, {@code false} otherwise.
         */
        boolean onMenuItemClick(MenuItem item, long rowId);
    }

    /**
     * Pre-defined {@link RadioChannelsAdapter.ItemLongClickMenuHandler} for
     * {@code app.R.menu.fragment__recent_played_channels__list_item__radio_channel}.
     */
    public static final class RecentPlaylistItemLongClickMenuHandler implements ItemLongClickMenuHandler {

        private final Context context;

        public RecentPlaylistItemLongClickMenuHandler(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public int getMenuRes() {
            return R.menu.fragment__recent_played_channels__list_item__radio_channel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item, long rowId) {
            switch (item.getItemId()) {

                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__clear_list:
                    Uri uri = SimpleContract.getContentUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class);
                    CPOExecutor.IntentBuilder
                            .newBatchOperations(context, null, uri.getAuthority())
                            .addOperations(CPOBuilder.newUpdate(
                                    uri,
                                    Strings.join("last_played", '>', 0L)
                            ).withValue("last_played", 0L).build())
                            .start();
                    return true;

                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__delete:
                    uri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, rowId);
                    // Only this row is taken off the recent list, by zeroing last_played; the
                    // channel itself is kept.
                    CPOExecutor.IntentBuilder
                            .newBatchOperations(context, null, uri.getAuthority())
                            .addOperations(CPOBuilder.newUpdate(uri).withValue("last_played", 0L).build())
                            .start();
                    return true;
            }

            return false;
        }
    }

    /**
     * The layout must have the pre-defined IDs the same as the ones in
     * {@code app.R.layout.adapter__radio_channels__list_item__radio_channel}.
     */
    protected static final class RadioChannelViewHolder extends RecyclerView.ViewHolder {

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__radio_channel;

        private final TextView textTitle;
        private final TextView textSubTitle;
        private final TextView textPlayCount;
        private final ImageView imageFavorite;
        private final ImageView imagePlayingEffect;
        private final SimpleDraweeView imageThumbnail;

        public RadioChannelViewHolder(View itemView) {
            super(itemView);
            textTitle = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__title);
            textSubTitle = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__sub_title);
            textPlayCount = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__play_count);
            imageFavorite = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__favorite);
            imagePlayingEffect = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__playing_effect);
            imageThumbnail = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__thumbnail);
        }
    }

    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__separator;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
