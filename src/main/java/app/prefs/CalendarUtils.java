/*
 * Returns how many days a month has, switching leap-year rules at 1582.
 */
package app.prefs;

public class CalendarUtils {

    /**
     * Before 1582 every fourth year is a leap year, and years below 1 shift by one so -1 counts
     * like 0. After 1582 the Gregorian rule gives 1900 28 days and 2000 29, and 1582 itself is
     * never a leap year. Any month other than 2, 4, 6, 9 or 11, out-of-range values included,
     * gives 31.
     */
    public static int daysInMonth(int month, int year) {
        if (month == 2) {
            boolean IsLeapYear;

            if (year < 1582) {
                IsLeapYear = (year < 1) ? (year + 1) % 4 == 0 : year % 4 == 0;
            } else if (year > 1582) {
                IsLeapYear = ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)));
            } //if (year > 1582)
            else {
                // year = 1582
                IsLeapYear = false;
            } //if (year > 1582) ... else

            return IsLeapYear ? 29 : 28;
        } //if (month == 2)
        else if (month == 4 || month == 6 || month == 9 || month == 11) {
            return 30;
        } //else if (month == 4 || month == 6 || month == 9 || month == 11)
        return 31;
    } //public static int daysInMonth(int month, int year)
}
