package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import bratania.android.underdogs.Nullable;

/**
 * The text field of a {@link SearchViewEx}. It tells its {@link EventListener} when an input
 * method connects to it (its soft input shows) and when that connection is closed (the soft input
 * is hidden).
 */
public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete {

    /**
     * Listens to the input method of the text field.
     */
    public interface EventListener {

        /**
         * An input method connected: its soft input shows.
         */
        void onInputMethodServiceConnect();

        /**
         * The input method's connection closed: its soft input is hidden.
         */
        void onInputMethodServiceDisconnect();

    }

    @Nullable
    private EventListener eventListener;

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pass null to stop the events.
     */
    public void setEventListener(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // With no connection no input method is attached, so no connect event is sent and nothing
        // is wrapped.
        if (inputConnection == null) return null;
        // Fires before the input method gets the connection.
        if (eventListener != null) eventListener.onInputMethodServiceConnect();
        // false makes the wrapper immutable: its target cannot be replaced later.
        return new InputConnectionWrapper(inputConnection, false) {
            @Override
            public void closeConnection() {
                // The field is read at close time, so the disconnect goes to whichever listener is
                // set then, or to none.
                super.closeConnection();
                if (eventListener != null) eventListener.onInputMethodServiceDisconnect();
            }
        };
    }

}
