package app.ads;

import android.content.Context;

import pellarex.android.facebook_ads.Fa;

import bratania.android.underdogs.NonNull;

/**
 * Facebook's Audience Network.
 */
public final class FacebookAn {

    /**
     * Prints this device's test device id to the standard output, where a developer picks it up to
     * add it to the test devices.
     */
    public static void stealAndPrintTestDeviceIdToStdout(@NonNull Context context) {
        // On Android the standard output goes to logcat, where the id can be read.
        System.out.println("RUY_28F9AB10_44::Facebook Audience Network's test device ID: " + Fa.getTestDeviceId(context));
    }//stealAndPrintTestDeviceIdToStdout()

    private FacebookAn() {
    }

}
