package app.activities;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import app.R;
import app.utils.Constants;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;

/**
 * Base class of the app's activities: the options menu that every screen has, and the host of
 * {@link Fad7} fragments' messages (its subclasses give the messenger).
 */
public abstract class BaseActivity extends ActivityWithFragments implements MessengerProvider<Fad7> {

    @NonNull
    public Context getContext() {
        return this;
    }//getContext()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__common, menu);
        // Subclasses inflate their own menu and then call this, so their items come before the
        // common ones.
        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, also after supportInvalidateOptionsMenu(), so
        // the items' states follow the current data.
        setupCommonOptionMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }//onPrepareOptionsMenu()

    /**
     * Sets up the items of the options menu before it shows.
     */
    @CallSuper
    protected void setupCommonOptionMenu(@NonNull Menu menu) {
    }//setupCommonOptionMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subclasses' handlers see the click first. Any click none of them handles goes to the
        // platform.
        return handleCommonMenuItemClicks(item.getItemId()) || super.onOptionsItemSelected(item);
    }//onOptionsItemSelected()

    /**
     * Handles a click on an item of the options menu.
     *
     * @return {@code true} if the click was handled.
     */
    @CallSuper
    protected boolean handleCommonMenuItemClicks(int itemId) {
        switch (itemId) {
            case R.id.action__share_app: {
                // Shares the store link as plain text through a chooser, so the user picks the app
                // each time.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType(Constants.MIME_TEXT_PLAIN)
                        .putExtra(Intent.EXTRA_TEXT, Constants.URL_GOOGLE_PLAY_STORE_APP), getString(R.string.action__share_app)));
                return true;
            }
        }
        return false;
    }//handleCommonMenuItemClicks()

}
