/*
 * Stand-in for the StartApp SDK, not served here: only the members that
 * pellarex.android.start_app_ads calls. A native ad: a placeholder title, description, solid icon
 * and solid image; it counts no impressions or clicks.
 */
package com.startapp.android.publish.ads.nativead;

import android.graphics.Bitmap;
import android.view.View;

import stand_ins.AdStandIns;

public class NativeAdDetails {

    /**
     * A PNG of one pixel.
     */
    private static final String IMAGE_URL = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    public Bitmap getImageBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(AdStandIns.color(AdStandIns.START_APP));
        return bitmap;
    }

    public String getTitle() {
        return "StartApp native ad";
    }

    public String getDescription() {
        return "A placeholder of the StartApp stand-in";
    }

    public String getImageUrl() {
        return IMAGE_URL;
    }

    public void registerViewForInteraction(View view) {
    }
}
