package bratania.android.fad7;

import static app.SystemHelper.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.R;
import app.SystemHelper;
import bratania.android.fad7.fragments.RecyclerViewFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    public static class ResultFragment extends Fad7 {
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void startShowsTheTitleAndFragmentsAndHomeGoesBack() {
        final Bundle args = new Bundle();
        args.putString("k", "v");
        new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class)
                .setTitle(R.string.recent).setHomeAsUp().setFragment(RecyclerViewFragment.class, args).start();
        final ActivityWithFragments activity = SystemHelper.startNextActivity();

        assertTrue((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Recent", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        final RecyclerViewFragment fragment = (RecyclerViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7__fragment_container);
        assertEquals("v", fragment.getArguments().getString("k"));
        assertSame(activity.findViewById(R.id.fad7__fragment_container), fragment.getView().getParent());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startForResultFromAFragmentHandsTheResultBack() {
        final Intent intent = new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class)
                .setFragment(ResultFragment.class, null).build();
        final ActivityWithFragments caller = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        final ResultFragment fragment = (ResultFragment) caller.getSupportFragmentManager()
                .findFragmentById(R.id.fad7__fragment_container);

        new ActivityWithFragments.IntentBuilder(caller, ActivityWithFragments.class)
                .setFragment(Fad7.class, null).startForResult(fragment, 7);
        final ActivityWithFragments started = SystemHelper.startNextActivity();
        ((Fad7) started.getSupportFragmentManager().findFragmentById(R.id.fad7__fragment_container))
                .finishActivity(Activity.RESULT_OK, new Intent().putExtra("picked", 3L));
        assertTrue(started.isFinishing());
        // The system hands the finished activity's result back to its caller.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());

        assertEquals(7, fragment.requestCode);
        assertEquals(Activity.RESULT_OK, fragment.resultCode);
        assertEquals(3L, fragment.data.getLongExtra("picked", 0));
    }

    @Test
    public void makeRestartTaskStartsANewTaskInPlaceOfTheOld() {
        final Activity caller = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        new ActivityWithFragments.IntentBuilder(caller, ActivityWithFragments.class).makeRestartTask().start();
        final ActivityWithFragments started = SystemHelper.startNextActivity();
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getIntent().getFlags() & flags);
    }

}
