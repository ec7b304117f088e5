package bratania.android.fad7;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * An activity that shows the layout, title and fragments that its intent names (see
 * {@link IntentBuilder}).
 */
public class ActivityWithFragments extends AppCompatActivity {

    /**
     * Prefixes the extra names so they cannot clash with other extras of the intent.
     */
    private static final String ID = "fa951140-ccbb-4347-9edb-eb7ceb22469c.ActivityWithFragments";

    @Param(type = Param.Type.INPUT, dataTypes = int.class)
    private static final String EXTRA_LAYOUT_ID = ID + ".LAYOUT_ID";
    @Param(type = Param.Type.INPUT, dataTypes = int.class)
    private static final String EXTRA_TITLE = ID + ".TITLE";
    @Param(type = Param.Type.INPUT, dataTypes = boolean.class)
    private static final String EXTRA_HOME_AS_UP = ID + ".HOME_AS_UP";
    @Param(type = Param.Type.INPUT, dataTypes = boolean.class)
    private static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = ID + ".USE_TOOLBAR_AS_ACTION_BAR";

    /**
     * The fragments to add: bundles with a class name, a container id and the arguments.
     */
    @Param(type = Param.Type.INPUT, dataTypes = ArrayList.class)
    private static final String EXTRA_FRAGMENTS = ID + ".FRAGMENTS";
    /**
     * Keys inside each fragment bundle; addFragment() writes them and onCreate() reads them.
     */
    private static final String FRAGMENT_CLASS = "CLASS";
    private static final String FRAGMENT_CONTAINER_ID = "CONTAINER_ID";
    private static final String FRAGMENT_ARGUMENTS = "ARGUMENTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The default layout holds fad7__toolbar and fad7__fragment_container, the container that
        // setFragment() fills.
        setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7__activity_with_fragments));
        if (intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true)) {
            final Toolbar toolbar = findViewById(R.id.fad7__toolbar);
            // A layout without that toolbar keeps whatever action bar the theme gives, possibly
            // none.
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        // Checked first, so without the extra the title from the manifest stays.
        if (intent.hasExtra(EXTRA_TITLE)) setTitle(intent.getIntExtra(EXTRA_TITLE, 0));
        final ActionBar actionBar = getSupportActionBar();
        // With no action bar, for example a theme without one and no toolbar, the up button is
        // silently left out.
        if (actionBar != null && intent.getBooleanExtra(EXTRA_HOME_AS_UP, false))
            actionBar.setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager brings the fragments back by itself.
        final ArrayList<Bundle> fragments = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
        // fragments is null when the builder added none.
        if (savedInstanceState == null && fragments != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // All fragments go in one transaction, in the order they were added. Each class needs
            // a public no-argument constructor for Fragment.instantiate(). Its arguments may be
            // null.
            for (Bundle fragment : fragments)
                transaction.add(fragment.getInt(FRAGMENT_CONTAINER_ID), Fragment.instantiate(this,
                        fragment.getString(FRAGMENT_CLASS), fragment.getBundle(FRAGMENT_ARGUMENTS)));
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed(), so any back handling of a subclass applies to it too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the {@link Fad7} fragments of the given manager to handle a back press
     * ({@link Fad7#onBackPressed()}).
     *
     * @return {@code true} if one of them handled it.
     */
    protected boolean checkIfSubFragmentsHandledBackPressEvent(@NonNull FragmentManager fragmentManager) {
        // Stops at the first fragment that handles the press. instanceof is false for null, so
        // null entries in the list are passed over.
        for (Fragment fragment : fragmentManager.getFragments())
            if (fragment instanceof Fad7 && ((Fad7) fragment).onBackPressed()) return true;
        return false;
    }

    /**
     * @return a builder over this activity's own intent. Used before {@link #onCreate(Bundle)}, it
     * sets what this activity shows.
     */
    @NonNull
    protected IntentBuilder assignIntentBuilder() {
        // The builder edits this activity's own intent object, not a copy.
        return new IntentBuilder(this, getIntent());
    }

    /**
     * Builds and starts intents of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;

        /**
         * Only ActivityWithFragments.onCreate() reads these extras, so activityClass should be it
         * or a subclass.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            this(context, new Intent(context, activityClass));
        }

        private IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Sets the layout of the activity. The default has one fragment container (see
         * {@link #setFragment(Class, Bundle)}).
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setLayoutId(@LayoutRes int layoutId) {
            intent.putExtra(EXTRA_LAYOUT_ID, layoutId);
            // This unchecked cast lets a subclass builder chain its own methods. T comes from the
            // caller's context, and a wrong T throws ClassCastException there. The other setters
            // work the same way.
            return (T) this;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTitle(int titleResId) {
            intent.putExtra(EXTRA_TITLE, titleResId);
            return (T) this;
        }

        /**
         * Shows the home button of the action bar as "up": it works as the back button.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setHomeAsUp() {
            intent.putExtra(EXTRA_HOME_AS_UP, true);
            return (T) this;
        }

        /**
         * Sets whether the toolbar of the layout (id {@code fad7__toolbar}), if there is one, is used
         * as the action bar. Default: {@code true}.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUseToolbarAsActionBar(boolean value) {
            intent.putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, value);
            return (T) this;
        }

        /**
         * Sets the one fragment of the default layout, in place of any added before.
         */
        @NonNull
        public <T extends IntentBuilder> T setFragment(@NonNull Class<? extends Fragment> fragmentClass,
                                                       @Nullable Bundle args) {
            // Drops the earlier list first, so addFragment() starts a new one with this fragment
            // alone.
            intent.removeExtra(EXTRA_FRAGMENTS);
            return addFragment(fragmentClass, R.id.fad7__fragment_container, args);
        }

        /**
         * Adds a fragment to the given container of the layout.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addFragment(@NonNull Class<? extends Fragment> fragmentClass,
                                                       int containerId, @Nullable Bundle args) {
            // The list is read back from the intent on each call; the builder keeps no other
            // state.
            ArrayList<Bundle> fragments = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
            if (fragments == null) fragments = new ArrayList<>();
            final Bundle fragment = new Bundle();
            fragment.putString(FRAGMENT_CLASS, fragmentClass.getName());
            fragment.putInt(FRAGMENT_CONTAINER_ID, containerId);
            fragment.putBundle(FRAGMENT_ARGUMENTS, args);
            fragments.add(fragment);
            intent.putParcelableArrayListExtra(EXTRA_FRAGMENTS, fragments);
            return (T) this;
        }

        /**
         * Makes the activity start a new task in place of the one it belongs to.
         */
        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T makeRestartTask() {
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK. It
            // finishes the existing task's activities before the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return (T) this;
        }

        /**
         * @return the intent being built, to add to.
         */
        @NonNull
        public Intent getIntent() {
            return intent;
        }

        /**
         * @return the intent built.
         */
        @NonNull
        public Intent build() {
            // Returns the same object as getIntent(), not a copy, so later builder calls still
            // change it.
            return intent;
        }

        @NonNull
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            // requestCode and flags go unchanged to PendingIntent.getActivity().
            return PendingIntent.getActivity(context, requestCode, build(), flags);
        }

        /**
         * Starts the activity (in a new task when the context is no activity).
         */
        public void start() {
            // Android refuses to start an activity from a non-activity context without
            // FLAG_ACTIVITY_NEW_TASK. The flag stays on the builder's intent afterwards.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(build());
        }

        public void startForResult(@NonNull Activity activity, int requestCode) {
            activity.startActivityForResult(build(), requestCode);
        }

        /**
         * The result comes back to this fragment's onActivityResult().
         */
        public void startForResult(@NonNull Fragment fragment, int requestCode) {
            fragment.startActivityForResult(build(), requestCode);
        }

    }

}
