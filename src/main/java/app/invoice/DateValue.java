/*
 * Holds a digit string plus counters, and derives a zero-based index and an M/D label from fixed
 * character positions.
 */
package app.invoice;

public class DateValue {
    public String dateText;
    public int fallbackMonth;
    public int count;
    public int total;

    public DateValue() {
        this.dateText = "";
        this.count = 0;
        this.total = 0;
    }

    public int getMonthIndex() {
        if (this.dateText.isEmpty()) {
            return this.fallbackMonth;
        }
        // Characters 6–7 as a number minus one, e.g. "00001105" gives 4; text shorter than 8
        // characters throws.
        return Integer.parseInt(this.dateText.substring(6, 8)) - 1;
    }

    public String getDisplayDate() {
        // Leading zeros drop through parseInt, e.g. "00001105" gives "11/5".
        return Integer.parseInt(this.dateText.substring(4, 6)) + "/" + Integer.parseInt(this.dateText.substring(6, 8));
    }

    public void setFallbackMonth(int fallbackMonth) {
        this.fallbackMonth = fallbackMonth;
    }
}
