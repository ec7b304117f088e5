/*
 * Stand-in for the Google consent SDK (not served here): only the consent status that the app keeps
 * in its settings and hands to its AdMob ads.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
