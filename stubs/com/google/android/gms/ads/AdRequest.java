/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. An ad request; its extras are not read by the stand-in.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
