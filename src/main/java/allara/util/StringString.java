/*
 * Holds a mutable pair of strings in two public fields.
 */
package allara.util;

public class StringString {
    /**
     * The empty defaults are always overwritten by the constructor's arguments, including null.
     */
    public String str1 = "";
    public String str2 = "";


    public StringString(String str1, String str2) {
        this.str1 = str1;
        this.str2 = str2;
    }
}
