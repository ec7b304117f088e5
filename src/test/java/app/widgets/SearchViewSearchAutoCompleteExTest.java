/*
 * Checks that SearchViewEx's search field tells its listener when an input method connects and
 * when it leaves, in that order. The field is taken from a SearchViewEx built in a running
 * activity. A connection is then created and closed by hand, as an input method would do.
 */
package app.widgets;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchViewSearchAutoCompleteExTest {

    @Test
    public void tellsItsListenerWhenTheSoftInputShowsAndHides() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final SearchViewSearchAutoCompleteEx text = new SearchViewEx(activity).getSearchViewSearchAutoCompleteEx();
        // Events are stored by name so the order of the callbacks can be compared as a list.
        final List<String> events = new ArrayList<>();
        text.setEventListener(new SearchViewSearchAutoCompleteEx.EventListener() {
            @Override
            public void onInputMethodServiceConnect() {
                events.add("shown");
            }

            @Override
            public void onInputMethodServiceDisconnect() {
                events.add("hidden");
            }
        });

        // The input method connects to the text field, then leaves it.
        final InputConnection connection = text.onCreateInputConnection(new EditorInfo());
        assertEquals(asList("shown"), events);
        // Closing must fire only the second callback, leaving the first entry in place.
        connection.closeConnection();
        assertEquals(asList("shown", "hidden"), events);
    }

}
