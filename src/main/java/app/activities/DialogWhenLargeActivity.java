package app.activities;

import bratania.android.fad7.ActivityWithFragments;

/**
 * An {@link ActivityWithFragments} that shows as a dialog on large screens and fills small ones
 * (its theme, in the manifest): the channel picker and the schedule editor.
 */
public final class DialogWhenLargeActivity extends ActivityWithFragments {
}
