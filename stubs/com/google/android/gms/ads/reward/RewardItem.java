/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK, not served here: only the members that
 * pellarex.android.ad_mob calls. The reward of a watched video.
 */
package com.google.android.gms.ads.reward;

/**
 * No members here, unlike the SDK's getType and getAmount.
 */
public interface RewardItem {
}
