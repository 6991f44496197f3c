package fire.util.parse;

/**
 * Normalises text field values of nodes.
 */
public class CleanField {

	/**
	 * null gives "", anything else is trimmed.
	 */
	public static String setEmptyStringIfNullAndTrim(String value) {
		return value == null ? "" : value.trim();
	}
}
