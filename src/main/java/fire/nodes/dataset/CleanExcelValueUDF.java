/*
 * Spark UDF that normalises spreadsheet-style number text. A trailing percent sign divides the
 * value by 100, amounts in parentheses become negative, and thousands commas are dropped. Anything
 * else is returned unchanged.
 */
package fire.nodes.dataset;

import org.apache.spark.sql.api.java.UDF1;

//Clean Excel value udf: percentages, accounting negatives and thousands separators
class CleanExcelValueUDF implements UDF1<String, String>{
	@Override
	public String call(String value) throws Exception {
		if (value == null) {
			return null;
		} else {
			String v = value.trim();
			if (v.endsWith("%")) {
				try {
					String number = v.substring(0, v.length() - 1);
					double d = Double.parseDouble(number) / 100;
					return String.valueOf(d);
				} catch (NumberFormatException e) {
					return value;
				}
			} else if (v.matches("-\\([0-9,]+\\)")) {
				return "-" + v.replaceAll("[-()]", "").replaceAll(",", "");
			} else if (v.matches("\\([0-9,]+\\)")) {
				return "-" + v.replaceAll("[()]", "").replaceAll(",", "");
			} else if (v.matches("-?[0-9,]+")) {
				return v.replaceAll(",", "");
			} else {
				return value;
			}
		}
	}
}
