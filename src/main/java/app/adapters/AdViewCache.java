package app.adapters;

import java.util.HashMap;

import pellarex.android.ads.AdView;

/**
 * The ad views of a list, by the item ids of their slots. {@link #put(Object, Object) put} returns
 * the view that the slot held before.
 */
public final class AdViewCache extends HashMap<Long, AdView> {

    /**
     * Destroys the cached ad views and empties the cache, as their list closes.
     */
    public void destroyAll() {
        // Each view is destroyed before clear() drops it, so none is left without being destroyed.
        for (AdView adView : values()) adView.destroy();
        clear();
    }
}
