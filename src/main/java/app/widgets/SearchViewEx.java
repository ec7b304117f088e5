package app.widgets;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import app.R;

/**
 * A {@link SearchView} whose text field is a {@link SearchViewSearchAutoCompleteEx} (its layout
 * comes from the style {@code ThemeOverlay.SearchViewEx}).
 */
public class SearchViewEx extends SearchView {

    public SearchViewEx(Context context) {
        this(context, null);
    }

    public SearchViewEx(Context context, AttributeSet attrs) {
        // The theme overlay makes the inflated layout use SearchViewSearchAutoCompleteEx as its
        // text field. searchViewStyle is the default style attribute.
        super(new ContextThemeWrapper(context, R.style.ThemeOverlay_SearchViewEx), attrs, R.attr.searchViewStyle);
    }

    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
        // The view must really be a SearchViewSearchAutoCompleteEx, or the generic cast throws
        // ClassCastException at the caller.
        return findViewById(R.id.search_src_text);
    }

}
