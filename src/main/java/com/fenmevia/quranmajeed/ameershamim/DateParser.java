/*
 * The trimmed text is tried against the ISO 8601 pattern first and the RFC 822 pattern second,
 * each needing a full match. The matched groups go through number, a zone helper and toDate.
 * toDate builds the instant with a strict GregorianCalendar, so impossible dates come back null
 * instead of rolling over. Zone names and offsets become fixed-offset SimpleTimeZones.
 */
package com.fenmevia.quranmajeed.ameershamim;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates that podcast feeds give their episodes: RFC 822 dates as RSS writes them
 * ("Wed, 02 Oct 2002 13:00:00 GMT", "2 Oct 2002 13:00 -0500") and ISO 8601 dates as Atom writes
 * them ("2002-10-02T10:00:00-05:00", "2002-10-02T15:00:00.250Z", "2002-10-02").
 */
public final class DateParser {

    /** Optional day name, day, month name, 2 or 4 digit year, hh:mm[:ss], zone name or +hhmm. */
    private static final Pattern RFC_822 = Pattern.compile(
            "(?:[A-Za-z]{3},\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})\\s+(\\d{4}|\\d{2})\\s+(\\d{2}):(\\d{2})(?::(\\d{2}))?\\s*([A-Za-z]+|[+-]\\d{4})");

    /** yyyy-MM-dd, then optionally T or space, hh:mm[:ss[.fraction]] and Z or +hh[[:]mm]. */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");

    /**
     * Three letters per month, so a month's index divided by 3 gives its Calendar month. For
     * example, "oct" is found at 27, giving 9.
     */
    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

    private DateParser() {
    }

    /**
     * Returns null for text in neither form, or naming a day, month or zone that does not exist.
     * An ISO 8601 date without a zone is taken as local time.
     */
    public static Date parse(String text) {
        String trimmed = text.trim();

        Matcher m = ISO_8601.matcher(trimmed);
        if (m.matches()) {
            TimeZone zone = (m.group(8) != null) ? offsetZone(m.group(8)) : TimeZone.getDefault();
            // The fraction is padded and cut to milliseconds: "25" becomes "25000" and then 250,
            // and "123456" becomes 123.
            String fraction = (m.group(7) != null) ? (m.group(7) + "00").substring(0, 3) : "0";
            // ISO months start at 1, Calendar months at 0, hence the -1.
            return toDate(zone, number(m.group(1)), number(m.group(2)) - 1, number(m.group(3)),
                    number(m.group(4)), number(m.group(5)), number(m.group(6)), Integer.parseInt(fraction));
        }

        m = RFC_822.matcher(trimmed);
        if (m.matches()) {
            // indexOf gives -1 for an unknown month, and a match across two names, such as "anf"
            // at 1, lands off a multiple of 3. Both fail the month % 3 check.
            int month = MONTHS.toLowerCase().indexOf(m.group(2).toLowerCase());
            TimeZone zone = rfc822Zone(m.group(7));
            if (month % 3 != 0 || zone == null) {
                return null;
            }
            // Two-digit years are those of RFC 822 itself: 70 to 99 are 1900s, the rest 2000s.
            int year = number(m.group(3));
            // For example, "02" becomes 2002 and "85" becomes 1985.
            if (m.group(3).length() == 2) {
                year += (year < 70) ? 2000 : 1900;
            }
            return toDate(zone, year, month / 3, number(m.group(1)),
                    number(m.group(4)), number(m.group(5)), number(m.group(6)), 0);
        }

        return null;
    }

    private static int number(String digits) {
        // Absent optional groups count as 0, so "2002-10-02" means midnight and a time without
        // seconds means second 0.
        return (digits != null) ? Integer.parseInt(digits) : 0;
    }

    /** "Z", "+hh", "+hhmm" or "+hh:mm". */
    private static TimeZone offsetZone(String offset) {
        if ("Z".equals(offset)) {
            return TimeZone.getTimeZone("UTC");
        }
        // For example, "-05:00" gives digits "0500", then 5 × 60 + 0 = 300 minutes, and an offset
        // of -300 × 60000 = -18000000 ms. "+05" gives 300 minutes as well.
        String digits = offset.substring(1).replace(":", "");
        int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
        return new SimpleTimeZone((offset.charAt(0) == '-' ? -minutes : minutes) * 60000, offset);
    }

    /** The zones RFC 822 names, or +hhmm; null for any other name. */
    private static TimeZone rfc822Zone(String zone) {
        // The regex guarantees at least one character here.
        if (zone.charAt(0) == '+' || zone.charAt(0) == '-') {
            return offsetZone(zone);
        }
        String[] names = {"UT", "GMT", "Z", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT"};
        int[] hours = {0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(zone)) {
                // For example, "edt" matches EDT and gives -4 × 3600000 = -14400000 ms.
                return new SimpleTimeZone(hours[i] * 3600000, names[i]);
            }
        }
        return null;
    }

    private static Date toDate(TimeZone zone, int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = new GregorianCalendar(zone);
        // Strict mode makes getTime throw for fields out of range, such as 30 February or hour 25,
        // and that throw becomes null below. clear() keeps fields not set here from taking the
        // current time.
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
