package pellarex.android.ad_mob;

import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad requests of this package.
 */
final class AdRequests {

    /**
     * @param consentStatus the user's consent to personalized ads
     *
     * @return a request that asks for non-personalized ads unless the user consented to
     * personalized ones.
     */
    static AdRequest build(final ConsentStatus consentStatus) {
        final AdRequest.Builder builder = new AdRequest.Builder();
        // Any status other than PERSONALIZED, including UNKNOWN or null, asks for non-personalized
        // ads.
        if (consentStatus != ConsentStatus.PERSONALIZED) {
            final Bundle extras = new Bundle();
            // The AdMob network extra that asks for non-personalized ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    private AdRequests() {
    }
}
