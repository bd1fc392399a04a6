package app.invoice;

public class KeyPair {
    public boolean selected = false;
    public String first;
    public String second;

    /**
     * Only first and second count; selected is ignored, so toggling it keeps equality. Either
     * field may be null.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || KeyPair.class != o.getClass()) {
            return false;
        }
        KeyPair keyPair = (KeyPair) o;
        String str = this.first;
        if (str != null ? !str.equals(keyPair.first) : keyPair.first != null) {
            return false;
        }
        String str2 = this.second;
        if (str2 != null) {
            return str2.equals(keyPair.second);
        }
        return keyPair.second == null;
    }

    /**
     * Equals 31 * hash(first) + hash(second), with null counting as 0, in line with equals().
     */
    public int hashCode() {
        String str = this.first;
        int i = 0;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.second;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return hashCode + i;
    }
}
