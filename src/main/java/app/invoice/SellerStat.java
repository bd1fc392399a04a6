/*
 * Tallies one seller's invoice count and amount under its name, starting from zero and an empty
 * name, with a shortened name for display.
 */
package app.invoice;

public class SellerStat {

    public String name;
    public int count = 0;
    public int amount = 0;

    public SellerStat() {
        this.name = "";
    }

    /**
     * Keeps the first three chars, e.g. "abcdef" gives "abc..."; length counts UTF-16 units.
     */
    public String abbreviate() {
        if (name.length()>3) {
            return name.substring(0,3) + "...";
        }
        return name;
    }
}
