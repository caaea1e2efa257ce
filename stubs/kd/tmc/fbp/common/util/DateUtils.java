// Stand-in for the treasury base: calendar helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    /** The day's start, 00:00:00, or its end, 23:59:59. */
    public static Date getDataFormat(Date date, boolean start) {
        return toDate(toLocal(date).atTime(start ? LocalTime.MIN : LocalTime.of(23, 59, 59)));
    }

    public static Date getFirstDayOfCurYear() {
        return getYearFirst(LocalDate.now().getYear());
    }

    public static Date getLastDayOfCurYear() {
        return lastDay(LocalDate.now().getYear());
    }

    public static Date getLastYear(Date date, int years) {
        return toDate(toLocal(date).minusYears(years).atTime(toLocalTime(date)));
    }

    public static Date getFirstYearDate(Date date) {
        return getYearFirst(toLocal(date).getYear());
    }

    public static Date getLastYearDate(Date date) {
        return lastDay(toLocal(date).getYear());
    }

    public static Date getLastMonth(Date date, int months) {
        return toDate(toLocal(date).minusMonths(months).atTime(toLocalTime(date)));
    }

    /** Calendar days from the first date to the second. */
    public static int getDiffDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocal(from), toLocal(to));
    }

    public static Date getCurrentDate() {
        return toDate(LocalDate.now().atStartOfDay());
    }

    public static Date getYearFirst(int year) {
        return toDate(LocalDate.of(year, 1, 1).atStartOfDay());
    }

    /** The last day of the year at its end, 23:59:59. */
    public static Date getYearLast(int year) {
        return getDataFormat(lastDay(year), false);
    }

    private static Date lastDay(int year) {
        return toDate(LocalDate.of(year, 12, 31).atStartOfDay());
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalTime toLocalTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
