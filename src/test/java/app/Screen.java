package app;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reads and works a screen as its user does, by the texts that it shows.
 */
public final class Screen {

    /**
     * @return the texts that the view and its descendants show on the screen, in their order.
     */
    public static List<String> texts(View view) {
        final List<String> result = new ArrayList<>();
        // TextViews with empty text are left out, so blank labels do not make two screens look
        // different.
        for (View shown : shown(view, v -> v instanceof TextView && ((TextView) v).getText().length() > 0))
            result.add(((TextView) shown).getText().toString());
        return result;
    }

    /**
     * Waits until the text shows.
     */
    public static void waitFor(View view, String text) {
        // Polls for up to 10 s and fails with the texts actually shown.
        if (!SystemHelper.waitFor(() -> find(view, text) != null, 10_000))
            throw new AssertionError("not shown: " + text + " in " + texts(view));
    }

    /**
     * Taps the shown text, or the item that holds it.
     */
    public static void tap(View view, String text) {
        View target = find(view, text);
        if (target == null) throw new AssertionError("not shown: " + text + " in " + texts(view));
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        SystemHelper.idle();
    }

    /**
     * Long-presses the item that holds the shown text, then chooses the item of the popup menu that
     * shows.
     */
    public static void longPressAndChoose(Activity activity, String text, String menuItem) {
        View target = find(activity.getWindow().getDecorView(), text);
        while (!target.isLongClickable()) target = (View) target.getParent();
        target.performLongClick();
        SystemHelper.idle();
        // The popup menu is the window added last. Its first shown list holds the menu items.
        final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        final AbsListView list = (AbsListView) shown(windows.get(windows.size() - 1), v -> v instanceof AbsListView).get(0);
        for (int i = 0; i < list.getCount(); i++)
            if (menuItem.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        SystemHelper.idle();
    }

    /**
     * Types the text, one letter after the other, into the shown search view.
     */
    public static void type(View view, String text) {
        final SearchView searchView = (SearchView) shown(view, v -> v instanceof SearchView).get(0);
        // Sets each prefix in turn, as typing does: "abc" sets "a", "ab" and "abc". An empty text
        // sets "" once, which clears the query.
        for (int i = text.isEmpty() ? 0 : 1; i <= text.length(); i++) searchView.setQuery(text.substring(0, i), false);
        SystemHelper.idle();
    }

    private static TextView find(View view, String text) {
        // contentEquals needs the whole text to be equal; text merely containing it does not
        // match.
        final List<View> result = shown(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        return result.isEmpty() ? null : (TextView) result.get(0);
    }

    /**
     * @return the views shown on the screen that match, in their order.
     */
    public static List<View> shown(View view, Predicate<View> predicate) {
        final List<View> result = new ArrayList<>();
        addShown(view, predicate, result);
        return result;
    }

    private static void addShown(View view, Predicate<View> predicate, List<View> result) {
        // A view that is not VISIBLE, or has no part inside the window, is skipped together with
        // all its descendants.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        // The descendants of a matching view are not searched, so nested matches are not reported
        // twice.
        if (predicate.test(view)) result.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) addShown(((ViewGroup) view).getChildAt(i), predicate, result);
    }

    private Screen() {
    }

}
