package app.invoice;

public class NameTruncator {

    public String text;
    public int width = 0;
    public int height = 0;

    public NameTruncator() {
        this.text = "";
    }

    /**
     * Keeps the first three chars, e.g. "abcdef" gives "abc..."; length counts UTF-16 units.
     */
    public String abbreviate() {
        if (text.length()>3) {
            return text.substring(0,3) + "...";
        }
        return text;
    }
}
