package bratania.android.fad7.utils;

import android.view.View;

/**
 * Helpers for views.
 */
public final class Views {

    /**
     * @return the view with the given id in the tree of {@code root} (the root included), or
     * {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View root, int id) {
        return (T) root.findViewById(id);
    }

    private Views() {
    }
}
