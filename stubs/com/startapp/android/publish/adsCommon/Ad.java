/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. The ad handed to the listeners.
 */
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
}
