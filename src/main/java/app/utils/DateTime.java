package app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import app.R;

import bratania.android.underdogs.NonNull;

import java.util.Calendar;

/**
 * Date and time utilities.
 */
public final class DateTime {

    /**
     * @return a new calendar set to the beginning (00:00:00.000) of today.
     */
    @NonNull
    public static Calendar beginOfToday() {
        // Uses the default time zone and locale, so "today" is the device's local day.
        final Calendar result = Calendar.getInstance();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }// beginOfToday()

    /**
     * Formats a duration as its non-zero hours, minutes and seconds, for example "1 hour 30 minutes"; a duration under
     * one second gives "0 seconds".
     *
     * @param duration the duration, in milliseconds.
     */
    @NonNull
    public static String formatXHoursYMinutesZSeconds(@NonNull Context context, long duration) {
        final Resources resources = context.getResources();
        // Integer division drops the milliseconds: 1,999 ms counts as 1 second.
        final long seconds = duration / DateUtils.SECOND_IN_MILLIS;
        final int[] plurals = {R.plurals.ptext__x_hours, R.plurals.ptext__x_minutes, R.plurals.ptext__x_seconds};
        // For example, 5,430,000 ms gives 5,430 s, that is 1 hour, 30 minutes and 30 seconds.
        final int[] counts = {(int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60)};

        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            // A zero unit is skipped unless it is the seconds and nothing was written yet. So
            // 3,600,000 ms gives "1 hour" and 0 ms gives "0 seconds".
            if (counts[i] == 0 && (i < counts.length - 1 || result.length() > 0)) continue;
            if (result.length() > 0) result.append(' ');
            result.append(resources.getQuantityString(plurals[i], counts[i], counts[i]));
        }
        return result.toString();
    }// formatXHoursYMinutesZSeconds()

    private DateTime() {
    }

}
