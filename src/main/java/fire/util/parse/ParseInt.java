package fire.util.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses comma-separated parameter grids such as "5, 10,20".
 */
public class ParseInt {

	/**
	 * Null or blank input gives an empty array. Items are trimmed and empty items skipped; an item
	 * that is not an integer throws NumberFormatException.
	 */
	public static int[] toIntArray(String csv) {
		if (csv == null || csv.trim().isEmpty())
			return new int[0];
		List<Integer> values = new ArrayList<Integer>();
		for (String item : csv.split(",")) {
			if (!item.trim().isEmpty())
				values.add(Integer.parseInt(item.trim()));
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}
}
