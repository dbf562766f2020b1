/*
 * Turns timestamps into display strings: a millisecond count into a Date, a Date into text by a
 * pattern, and a Date into a relative Chinese label such as 昨天 (yesterday) or N分钟前 (N minutes
 * ago), measured against the current clock.
 */
package cn.gartezo.app.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    // long时间转换成Date类型
    public static Date toDate(Long l) {
        return new Date(l);
    }

    public static String format2(Date date, String format) {
        // Builds a new SimpleDateFormat on each call, using the default locale and time zone, so
        // callers share no formatter state.
        return new SimpleDateFormat(format).format(date);
    }

    public static String friendlyTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Dates later than now get the full year-to-minute form instead of a relative label.
        if (calendar.getTime().before(date)) {
            return format2(date, "yyyy年MM月dd日 HH:mm");
        }
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String contentText;

        if (currentYear != year) {
            contentText = format2(date, "yyyy-MM-dd");
        } else {
            // Only reached within the same year, so day-of-year values compare directly: a gap of
            // 3 or more days shows MM-dd, 2 gives 前天 (day before yesterday) and 1 gives 昨天.
            if (currentDay - day > 2) {
                contentText = format2(date, "MM-dd");
            } else if (currentDay - day > 1) {
                contentText = "前天 " + format2(date, "HH:mm");
            } else if (currentDay - day > 0) {
                contentText = "昨天 " + format2(date, "HH:mm");
            } else {
                // Same day: now 10:05 and date 09:30 give 35分钟前; 10:05 against 10:03 gives 刚刚
                // (just now), since the gap is 3 minutes or less; 10:50 against 09:10 fails the
                // under-60-minute test and gives 1小时前.
                if (currentHour - hour <= 1 && (currentHour - hour <= 0
                        || (currentHour - hour) * 60 + currentMinute - minute < 60)) {
                    if (currentHour - hour > 0
                            && (currentHour - hour) * 60 + currentMinute - minute < 60) {
                        contentText = (currentHour - hour) * 60 + currentMinute
                                - minute
                                + "分钟前";
                    } else if (currentMinute - minute > 3) {
                        contentText = currentMinute - minute + "分钟前";
                    } else {
                        contentText = "刚刚";
                    }
                } else {
                    contentText = currentHour - hour + "小时前";
                }
            }
        }
        return contentText;
    }
}
