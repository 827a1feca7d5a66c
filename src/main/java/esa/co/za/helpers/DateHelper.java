/*
 * Formats a Date relative to the current time, with wording such as "5 minutes ago", and never
 * uses a unit smaller than seconds.
 */
package esa.co.za.helpers;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class DateHelper {
    public static String TimeAgoFull(Context context, Date date)
    {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
    }
}
