package app;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and works a screen as its user does, by the texts that it shows.
 */
public final class Screen {

    /**
     * @return the texts that the view and its descendants show on the screen, in their order.
     */
    public static List<String> texts(View view) {
        final List<String> result = new ArrayList<>();
        addTexts(view, result);
        return result;
    }

    private static void addTexts(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) result.add(text.toString());
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) addTexts(((ViewGroup) view).getChildAt(i), result);
    }

    /**
     * @return the view with the given text shown on the screen, or {@code null}.
     */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView result = find(((ViewGroup) view).getChildAt(i), text);
                if (result != null) return result;
            }
        return null;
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
     * Long-presses the item that holds the shown text.
     */
    public static void longPress(View view, String text) {
        View target = find(view, text);
        while (!target.isLongClickable()) target = (View) target.getParent();
        target.performLongClick();
        SystemHelper.idle();
    }

    private Screen() {
    }

}
