// Stand-in for the host platform's kd.hr.hbp.common.util.HRDateTimeUtils: date arithmetic and formatting.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** Milliseconds from {@code from} to {@code to} (negative when {@code to} is earlier). */
    public static long dateDiff(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
