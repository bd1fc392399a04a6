/*
 * String pair whose equality and hash use only first and second, ignoring selected, with null
 * matching null.
 */
package app.invoice;

public class KeyPair {
    public boolean selected = false;
    public String first;
    public String second;

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || KeyPair.class != o.getClass()) {
            return false;
        }
        KeyPair keyPair = (KeyPair) o;
        // Equal only when both are null or both equal, e.g. null against "a" returns false.
        if (first != null ? !first.equals(keyPair.first) : keyPair.first != null) {
            return false;
        }
        if (second != null) {
            return second.equals(keyPair.second);
        }
        return keyPair.second == null;
    }

    public int hashCode() {
        int i = 0;
        // Hash is 31 × hash(first) + hash(second), with null counted as 0; both null gives 0,
        // matching equals.
        int hashCode = (first != null ? first.hashCode() : 0) * 31;
        if (second != null) {
            i = second.hashCode();
        }
        return hashCode + i;
    }
}
