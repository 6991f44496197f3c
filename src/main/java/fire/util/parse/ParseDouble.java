package fire.util.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses comma-separated parameter grids such as "0.01, 0.1,1".
 */
public class ParseDouble {

	/**
	 * Null or blank input gives an empty array. Items are trimmed and empty items skipped; an item
	 * that is not a number throws NumberFormatException.
	 */
	public static double[] toDoubleArray(String csv) {
		if (csv == null || csv.trim().isEmpty())
			return new double[0];
		List<Double> values = new ArrayList<Double>();
		for (String item : csv.split(",")) {
			if (!item.trim().isEmpty())
				values.add(Double.parseDouble(item.trim()));
		}
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}
}
