/*
 * Serializable pair of a string and a flag; the defaults are empty and true.
 */
package fire.util.helperclasses;

import java.io.Serializable;

public class StringBoolean implements Serializable {
    public String str="";
    public boolean b=true;
    public StringBoolean(String str, boolean b) {
        this.str = str;
        this.b = b;
    }
}
