package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.utils.AppSettings;
import app.utils.Assets;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ads.consent.ConsentStatus;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Adapter for showing podcasts.
 */
public final class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    /** Class name. */
    private static final String CLASSNAME = PodcastAdapter.class.getName();

    /** For accessing to {@link Go}. */
    private final Go go = App.newGo("PodcastAdapter");

    /** Context. */
    private final Context context;
    /** Cursor. */
    private Cursor cursor;
    /** Number of columns. */
    private final int columnCount;

    /** Typeface for text views. */
    private final Typeface typefaceForTextViews;
    /** colorControlNormal. */
    private final int colorControlNormal;
    /**
     * {@code true} if banner ads are allowed in lists,
     * {@code false} otherwise.
     */
    private final boolean showBannerAdsInLists;
    /** Initially it equals {@link #showBannerAdsInLists}. */
    private boolean bannerAdsVisible;
    /** How many items between two banner ads. */
    private final int listItemsPerBannerAd;
    /** Cache of {@link AdView}. */
    private final AdViewCache adViewCache;

    /**
     * Creates new instance.
     *
     * @param context   the context.
     * @param columnCount number of columns.
     */
    public PodcastAdapter(@NonNull Context context,
                          int columnCount) {
        this.context = context;
        this.columnCount = columnCount;

        setHasStableIds(true);

        /* Load assets. */
        String assetFontPath = context.getResources().getString(R.string.adapter__podcasts__text_views__asset_font);
        this.typefaceForTextViews = TextUtils.isEmpty(assetFontPath)?null : Assets.getTypeface(context, assetFontPath);
        this.colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);
        this.showBannerAdsInLists = AdMob.isSupported(context) && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        this.bannerAdsVisible = this.showBannerAdsInLists;
        this.listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        this.adViewCache = this.showBannerAdsInLists ? new AdViewCache() : null;
    }

    @Override
    public int getItemCount() {
        int podcastCount = cursor == null ? 0 : cursor.getCount();
        // With 10 items and 4 items per banner, ceil(10/4) gives 3 ad slots.
        int countAdViews = bannerAdsVisible && showBannerAdsInLists
                ? (int) Math.ceil(((float) podcastCount) / listItemsPerBannerAd)
                : 0;
        /* In single column mode, one separator between every two items. */
        int countSeparatorViews = podcastCount == 0 || columnCount > 1
                ? 0
                : (podcastCount + countAdViews - 1);

        return podcastCount /* Podcasts */
                + countAdViews
                + countSeparatorViews;
    }

    /**
     * To check if the given {@code position} is for ads.
     *
     * If {@link #columnCount} = {@code 1}:
     * <ul>
     * <li>The "spacing separator" is on every odd position.</li>
     * <li>The "ad view" is on every multiple of <code>listItemsPerBannerAd * 2 + 2</code>.</li>
     * <li>The "podcast info" is on the other even positions.</li>
     * </ul>
     *
     * <p>If {@link #columnCount} &gt; {@code 1}:</p>
     * <ul>
     * <li>The "ad view" is on every multiple of <code>listItemsPerBannerAd + 1</code>.</li>
     * </ul>
     *
     * @param position the position.
     * @return {@code true} if {@code position} is at ads, {@code false} otherwise, or if banner ads are not visible.
     */
    private boolean isPositionForAdView(int position) {
        boolean positionForAdView;
        if (columnCount > 1)
            positionForAdView = bannerAdsVisible && showBannerAdsInLists &&
                    (position % (listItemsPerBannerAd + 1) == 0);
        else
            positionForAdView = position % 2 != 1 &&  /* Because of spacing */
                                bannerAdsVisible && showBannerAdsInLists &&
                                (position % (listItemsPerBannerAd * 2 + 2) == 0);
        return positionForAdView;
    }

    /**
     * Gets cursor's position from {@code pos}.
     *
     * @param pos adapter position.
     * @return cursor's position, or {@code -1} if {@code pos} is at position for ads.
     */
    private int getCursorPosition(int pos) {
        int cursorPosition;
        if (isPositionForAdView(pos))
            cursorPosition = -1;
        else if (columnCount > 1) {
            if (bannerAdsVisible && showBannerAdsInLists)
                /* Subtract the ad views before this position. */
                cursorPosition = (int) (pos - Math.ceil(((float) pos) / (listItemsPerBannerAd + 1)));
            else
                cursorPosition = pos;
        }
        else
            cursorPosition = bannerAdsVisible && showBannerAdsInLists
                    ? (int) (pos / 2 - Math.ceil(((float) pos) / (listItemsPerBannerAd * 2 + 2)))
                    : pos / 2;

        return cursorPosition;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionForAdView(position)
                ? AdViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                : columnCount > 1 ? PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                : position % 2 == 0 ? PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                : SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
    }

    @Override
    public long getItemId(int position) {
        long itemId;
        if (isPositionForAdView(position))
            itemId = -position * 2;
        else {
            int cursorPos = getCursorPosition(position);
            // Separator positions also return a negative id here, as their cursor position is that
            // of the podcast before them.
            if (cursorPos < 0 || getItemViewType(position) == SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID)
                itemId = -position * 2;
            else {
                // This leaves the cursor on the row for this position. onBindPodcastViewHolder
                // reads title and image from it right after calling getItemId, so the two calls
                // must stay in that order.
                cursor.moveToPosition(cursorPos);
                itemId = cursor.getLong(colId);
            }
        }
        return itemId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        switch (viewType) {
            case AdViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                holder = new AdViewHolder(itemView);
                break;
            case PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                holder = new PodcastViewHolder(itemView);
                break;
            case SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                holder = new SeparatorViewHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder)
            onBindAdViewHolder((AdViewHolder) holder, position);
        else if (holder instanceof PodcastViewHolder)
            onBindPodcastViewHolder((PodcastViewHolder) holder, position);
    }

    /**
     * Shows an ad view at this point.
     *
     * @param holder the holder.
     * @param position the position.
     */
    private void onBindAdViewHolder(final AdViewHolder holder, int position) {
        final long adViewId = getItemId(position);
        // The cache is keyed by the negative position id, so an ad view survives its position
        // being bound again (a data change) and is resumed; recycling drops it from the cache.
        final AdView cachedAdView = adViewCache.get(adViewId);
        if (cachedAdView != null) {
            go.d("Getting AdView #" + adViewId + " from cache");
            cachedAdView.resume();
            holder.showBannerAd(cachedAdView, true);
        } else {
            go.d("Creating AdView #" + adViewId);

            holder.removeAllViews();

            final ConsentStatus adMobConsentStatus = AppSettings.Ads.getAdMobConsentStatus(context);
            final AdView adView;
            if (Ads.isUsingNormalBannerInLists(context))
                adView = new pellarex.android.ad_mob.AdView(context, adMobConsentStatus);
            else
                adView = new NativeAdView(
                        context,
                        adMobConsentStatus,
                        R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
            // The ad view is cached before loadAd, so a rebind during loading reuses it instead of
            // creating a second one.
            adViewCache.put(adViewId, adView);

            adView.setEventListener(new AdViewEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {
                    Log.d("RUY_28F9AB10_44", PodcastAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);
                    // The listener captures this holder. If the holder has since been rebound
                    // elsewhere, the callback still targets it until recycling clears the
                    // listener.
                    holder.showBannerAd(adView, false);
                }

                @Override
                public void onLoaded() {
                    Log.d("RUY_28F9AB10_44", PodcastAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");
                    holder.showBannerAd(adView, true);
                }

                @Override
                public void onVideoEnded() {
                }
            });

            adView.loadAd();
        }
    }

    /**
     * Shows podcast's info at this point.
     *
     * @param holder the holder.
     * @param position the holder position.
     */
    private void onBindPodcastViewHolder(PodcastViewHolder holder, int position) {
        final long podcastId = getItemId(position);
        final String title = cursor.getString(colTitle);
        final String imageUri = cursor.getString(colImageUri);

        holder.textTitle.setText(title);
        if (typefaceForTextViews != null) {
            for (TextView tv : new TextView[]{ holder.textTitle, holder.textSubTitle }) {
                Typeface tf = tv.getTypeface();
                // The item's existing style (bold, italic) is kept while swapping the font family.
                tv.setTypeface(Typeface.create(typefaceForTextViews, tf != null ? tf.getStyle() : Typeface.NORMAL));
            }
        }

        if (TextUtils.isEmpty(imageUri))
            holder.imageThumbnail.setImageResource(R.drawable.ic__podcast);
        else
            holder.imageThumbnail.setImageURI(Uri.parse(imageUri));

        holder.imageNavigateNext.setColorFilter(colorControlNormal);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventListener eventListener = getEventListener();
                if (eventListener != null) eventListener.onItemClick(podcastId, title);
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            onAdViewHolderRecycled((AdViewHolder) holder);
    }

    /**
     * Destroys the {@link AdView} (taken out of the cache) at this point.
     *
     * @param holder the holder.
     */
    private void onAdViewHolderRecycled(AdViewHolder holder) {
        holder.removeAllViews();
        // The recycled holder's item id selects which cached ad view to destroy. The entry leaves
        // the cache, so the slot gets a new ad view when it is bound again.
        final AdView adView = adViewCache.remove(holder.getItemId());
        if (adView != null) {
            adView.setEventListener(null);
            adView.destroy();
        }
    }

    /**
     * Sets ad views visible or not.
     *
     * @param visible {@code true} or {@code false}.
     */
    public void setAdsVisible(boolean visible) {
        if (bannerAdsVisible != visible) {
            this.bannerAdsVisible = visible;
            // Toggling ad visibility changes the item count and every position mapping, so a full
            // refresh is required.
            notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (adViewCache != null) adViewCache.destroyAll();
    }

    /** Cursor's {@code _id} column index. */
    private int colId;
    /** Cursor's {@code title} column index. */
    private int colTitle;
    /** Cursor's {@code image_uri} column index. */
    private int colImageUri;

    /**
     * Replaces current cursor with the {@code cursor} and closes the old one.
     *
     * @param cursor the cursor. This should not be closed.
     */
    public synchronized void changeCursor(Cursor cursor) {
        Cursor old = this.cursor;
        // The new cursor is installed and its columns located before the notify call, and the old
        // cursor is closed only afterwards, so a rebind never reads a closed cursor.
        this.cursor = cursor;

        /* Locate columns in the cursor. */
        if (cursor != null) {
            // Column indexes are left unchanged when the cursor is null; getItemCount then reports
            // 0 anyway.
            colId = cursor.getColumnIndex(BaseColumns._ID);
            colTitle = cursor.getColumnIndex("title");
            colImageUri = cursor.getColumnIndex("image_uri");
        }

        notifyDataSetChanged();

        if (old != null) old.close();
    }

    /**
     * Gets cursor of this adapter.
     *
     * @return the cursor, or {@code null} if not set.
     */
    @Nullable
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Interface definition for a callback to be invoked when an item was clicked.
     *
     * @see #setEventListener(EventListener)
     * @see #getEventListener()
     */
    public interface EventListener {

        /**
         * Called when an item was clicked.
         *
         * @param id    the podcast ID.
         * @param title the podcast title.
         */
        void onItemClick(long id, CharSequence title);
    }

    /**
     * The event listener.
     *
     * @see #setEventListener(EventListener)
     * @see #getEventListener()
     */
    private EventListener eventListener;

    /**
     * Sets the event listener. It can be {@code null}.
     *
     * @param eventListener the listener.
     */
    public void setEventListener(@Nullable PodcastAdapter.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Gets the assigned event listener.
     *
     * @return the assigned listener, or {@code null} if it was not set.
     */
    @Nullable
    public PodcastAdapter.EventListener getEventListener() {
        return eventListener;
    }

    /**
     * View holder for "spacing separator" view.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {
        /**
         * Content view type and layout ID.
         */
        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__podcasts__list_item__separator;

        /**
         * Creates new instance of {@link SeparatorViewHolder}.
         *
         * @param itemView the holder's item view.
         */
        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View holder for "content" view.
     */
    protected static final class PodcastViewHolder extends RecyclerView.ViewHolder {
        /**
         * View type and layout ID.
         */
        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__podcasts__list_item__podcast;

        /**
         * Text views: title and summary.
         */
        public final TextView textTitle, textSubTitle;
        /**
         * Image view: thumbnail.
         */
        public final SimpleDraweeView imageThumbnail;
        /**
         * Image view: navigate_next.
         */
        public final ImageView imageNavigateNext;

        /**
         * Creates new instance of {@link PodcastViewHolder}.
         *
         * @param itemView the holder's item view.
         */
        public PodcastViewHolder(View itemView) {
            super(itemView);

            textTitle = Views.findById(itemView, R.id.adapter__podcasts__list_item__podcast__text__title);
            textSubTitle = Views.findById(itemView, R.id.adapter__podcasts__list_item__podcast__text__sub_title);
            imageThumbnail = Views.findById(itemView, R.id.adapter__podcasts__list_item__podcast__image__thumbnail);
            imageNavigateNext = Views.findById(itemView, R.id.adapter__podcasts__list_item__podcast__image__navigate_next);
        }
    }
}
