package allara.util;

public class StringUtil {
    /**
     * Keeps only the last three characters, e.g. "secret" becomes "XXXX...ret".
     */
    public static String maskString(String str) {
        // Check if the string is not null and has enough length to perform substring operation
        if (str != null && str.length() >= 3) {
            // Get the last three characters of the string
            String lastThreeChars = str.substring(str.length() - 3);

            // Construct the masked part
            String maskedPart = "XXXX...";

            // Concatenate the masked part with the last three characters
            return maskedPart + lastThreeChars;
        } else {
            // Null and strings shorter than three characters come back unmasked.
            return str;
        }
    }
}
