/*
 * Starts ActivityWithFragments through its IntentBuilder and checks that the title, the home-as-up
 * option and the fragment with its arguments all arrive. It then checks that the home item
 * finishes the activity.
 */
package bratania.android.fad7;

import static app.SystemHelper.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.R;
import app.SystemHelper;
import bratania.android.fad7.fragments.RecyclerViewFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    @Test
    public void startShowsTheTitleAndFragmentsAndHomeGoesBack() {
        final Bundle args = new Bundle();
        args.putString("k", "v");
        // Built with the application context, which needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity; the first assertion checks that the flag is set.
        new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class)
                .setTitle(R.string.recent).setHomeAsUp().setFragment(RecyclerViewFragment.class, args).start();
        final ActivityWithFragments activity = SystemHelper.startNextActivity();

        assertTrue((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Recent", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        final RecyclerViewFragment fragment = (RecyclerViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7__fragment_container);
        // The Bundle given to setFragment reaches the fragment as its arguments.
        assertEquals("v", fragment.getArguments().getString("k"));
        // The fragment's view sits directly in the container, not wrapped in another view.
        assertSame(activity.findViewById(R.id.fad7__fragment_container), fragment.getView().getParent());

        // android.R.id.home is the item id of the up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

}
