/*
 * Converts between Date and the UTC text form, and reformats that text for display in a chosen
 * time zone. Every method builds a fresh formatter, so no formatter state is shared between calls
 * or threads.
 */
package jp.co.dorrato.planet.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates travel as UTC text "yyyy-MM-dd HH:mm:ss", which sorts as text.
 */
public class DateUtil {
    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat utcFormat() {
        // SimpleDateFormat keeps mutable parse state, so each call gets its own instance.
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns null for an empty or unreadable text.
     */
    public static Date getDateFromUtcDateString(String utcDateString) {
        if (utcDateString == null || utcDateString.isEmpty()) {
            return null;
        }
        try {
            // The formatter is lenient by default, so out-of-range fields roll over instead of
            // failing.
            return utcFormat().parse(utcDateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getUtcDateStringFromDate(Date date) {
        return utcFormat().format(date);
    }

    /**
     * Returns "" for an empty or unreadable text.
     */
    public static String convertUtcDateStringToFormat(String utcDateString, String format, TimeZone timeZone) {
        Date date = getDateFromUtcDateString(utcDateString);
        if (date == null) {
            return "";
        }
        // For example, a UTC text ending "15:30:00" with format "HH:mm" and a UTC+9 zone gives
        // "00:30".
        SimpleDateFormat outFormat = new SimpleDateFormat(format, Locale.US);
        outFormat.setTimeZone(timeZone);
        return outFormat.format(date);
    }
}
