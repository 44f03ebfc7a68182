package lorlaTix.dateAndTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateAndTime {

    public static String getCurrentTime(String TimeFormat) {
        DateFormat Timeformat = new SimpleDateFormat(TimeFormat);
        // The offset is fixed at GMT+7, whatever the machine's default time zone.
        Timeformat.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return Timeformat.format(new Date());
    }
}
