package bratania.android.fad7.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for views.
 */
public final class Views {

    /**
     * @return the view with the given id in the tree of {@code root} (the root included), or
     * {@code null}.
     */
    public static <T extends View> T findById(View root, int id) {
        // The return type is not checked: a view of another type throws a ClassCastException where
        // the result is assigned.
        return root.findViewById(id);
    }

    /**
     * Asks the input method to show its soft input for the view.
     */
    public static void showSoftInput(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the soft input from the window of the view.
     */
    public static void hideSoftInput(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only static helpers; no instances.
     */
    private Views() {
    }
}
