/*
 * Parses timestamp strings into epoch milliseconds and formats them as a time or a date for
 * display. getTimeStr and getDateStr first probe the input with isDateWithZone to choose a pattern
 * with or without an offset, parse it through getMillis, then format the result. A parse failure
 * yields an empty string instead of an exception.
 */
package ua.tallerex.dio.minipos.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Formats in a fixed-offset zone equal to the default zone's offset at that instant.
     */
    public static String getTimeFromFormat(long millis, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // The offset is taken for millis itself, so a daylight-saving change is respected.
        long offsetInMillis = Calendar.getInstance().getTimeZone().getOffset(millis);
        // Fixed-offset zone built from the device's offset in hours and minutes
        long offsetInHours = TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS);
        // For -3:30 (-12,600,000 ms) the hours are -3 and the minutes -210, so the absolute values
        // give 210 - 180 = 30.
        long offsetInMinutes = TimeUnit.MINUTES.convert(offsetInMillis, TimeUnit.MILLISECONDS);
        // e.g. -3 h gives "GMT-03:00"; +5:30 (19,800,000 ms) gives "GMT+05:30".
        df.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offsetInMillis >= 0 ? "+" : "-", Math.abs(offsetInHours),
                Math.abs(offsetInMinutes) - Math.abs(offsetInHours) * 60)));
        return df.format(millis);
    }

    public static String getTimeStr(String timeStr) {
        String format = "yyyyMMdd HH:mm:ss";
        // "Z" expects a trailing offset such as "+0200". Without it, the text is read in the
        // default zone.
        if (isDateWithZone(timeStr)) format = "yyyyMMdd HH:mm:ss Z";
        try {
            return getTimeFromFormat(getMillis(timeStr, format), "HH:mm");
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDateStr(String dateTime) {
        String format = "yyyyMMdd HH:mm:ss";
        if (isDateWithZone(dateTime)) format = "yyyyMMdd HH:mm:ss Z";
        try {
            return getDateStrFormat(getMillis(dateTime, format), "dd.MM.yyyy");
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true only when the zone pattern parses. Input without a zone prints a stack trace
     * before returning false.
     */
    public static boolean isDateWithZone(String dateTime) {
        try {
            getMillis(dateTime, "yyyyMMdd HH:mm:ss Z");
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * parse reads from the start of the string and may ignore trailing text, so the plain pattern
     * also accepts zoned input. Callers therefore try the zone pattern first.
     */
    public static long getMillis(String dateTime, String format) throws ParseException {
        SimpleDateFormat dfZone = new SimpleDateFormat(format);
        return dfZone.parse(dateTime).getTime();
    }

    /**
     * Uses the default time zone.
     */
    public static String getDateStrFormat(long timeStamp, String format) {
        SimpleDateFormat dfs = new SimpleDateFormat(format);
        return dfs.format(timeStamp);
    }
}
