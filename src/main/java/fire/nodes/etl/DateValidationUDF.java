package fire.nodes.etl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.spark.sql.api.java.UDF1;

/**
 * Spark UDF for NodeValidation: true when the whole value parses as a date in the given
 * SimpleDateFormat pattern, e.g. yyyy-MM-dd. Null values are not valid dates.
 */
public class DateValidationUDF implements UDF1<String, Boolean> {

	private static final long serialVersionUID = 1L;

	private final String dateFormat;

	public DateValidationUDF(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Boolean call(String value) throws Exception {
		if (value == null)
			return false;
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return format.parse(value, pos) != null && pos.getIndex() == value.length();
	}

}
