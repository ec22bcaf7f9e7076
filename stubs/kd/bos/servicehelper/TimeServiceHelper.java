// Stand-in for the host platform: the server time and the platform's date format (yyyy-MM-dd).
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static Date now() {
        return new Date();
    }

    public static String getDateFormatString() {
        return DATE_FORMAT;
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
