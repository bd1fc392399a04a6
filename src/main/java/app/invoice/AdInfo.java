/*
 * Plain holder of four strings, each starting empty rather than null.
 */
package app.invoice;

public class AdInfo {
    public String key = "";
    public String value = "";
    public String hint  = "";
    public String note = "";
}
