package io.veldanix.lighthouse.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates: written in UTC with milliseconds, read with Z or a +hh:mm offset, with or
 * without fractions of a second.
 */
public class ISO8601Utils {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String PARSE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final Pattern ISO8601 =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @return The date, or null when the text is not an ISO 8601 date and time
     */
    public static Date parse(String date) {
        Matcher matcher = ISO8601.matcher(date);
        if (!matcher.matches()) {
            return null;
        }
        // The fraction is cut or padded to milliseconds, the offset written as +hhmm.
        String fraction = matcher.group(2) == null ? ".000" : (matcher.group(2) + "00").substring(0, 4);
        String offset = matcher.group(3).equals("Z") ? "+0000" : matcher.group(3).replace(":", "");
        try {
            return new SimpleDateFormat(PARSE_FORMAT, Locale.US).parse(matcher.group(1) + fraction + offset);
        } catch (ParseException e) {
            return null;
        }
    }
}
