/*
 * Formats the current time with a caller-given SimpleDateFormat pattern, always in the fixed GMT+7
 * zone rather than the machine's default.
 */
package lorlaTix.dateAndTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateAndTime {

    public static String getCurrentTime(String pattern) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return dateFormat.format(new Date());
    }
}
