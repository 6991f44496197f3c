/*
 * Adds one computed column to a Spark dataset by evaluating the SQL expression in formula, after
 * registering a group of Java functions chosen by functionsArray so that the expression can call
 * them by name. Each function's logic lives in a static helper; the register methods wrap the
 * helpers in serializable lambdas and register them on the session's UDF registry with a declared
 * return type. execute snapshots the session function registry, registers the chosen group, builds
 * the column, then restores every snapshotted function before passing the result on.
 * getOutputSchema adds the same output column to the schema.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF0;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.api.java.UDF3;
import org.apache.spark.sql.catalyst.analysis.FunctionRegistry;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;

import scala.collection.JavaConverters;

/**
 * Workflow node whose three public fields are its whole configuration; execute reads dataFrame and
 * passes the result on, and both come from NodeETL.
 */
public class NodeFormula extends NodeETL implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the column written by withColumn; an existing column with the same name is replaced
	 * rather than duplicated.
	 */
	public String outputCol;
	/**
	 * A Spark SQL expression string that may call built-in functions and any UDF registered for
	 * the chosen group.
	 */
	public String formula;
	/**
	 * Selects which UDF group execute registers; it must be non-null, because a switch on a null
	 * String throws NullPointerException.
	 */
	public String functionsArray;

	/**
	 * Leaves all three configuration fields null, so they have to be assigned before execute or
	 * getOutputSchema runs.
	 */
	public NodeFormula() {
		super();
	}

	public NodeFormula(int id, String name, String outputCol, String formula, String functionsArray) {
		super(id, name);
		this.outputCol = outputCol;
		this.formula = formula;
		this.functionsArray = functionsArray;
	}

	/**
	 * Sums any number of values, starting from 0; with no arguments it returns 0.0, and (1.5, 2.0,
	 * 3.0) gives 6.5.
	 */
	public static Double additionUDF(Double... values) {
	  double sum = 0;
	  // Each Double is unboxed here, so a null element throws NullPointerException.
	  for (double value : values) {
		  sum += value;
	  }
	  return sum;
	}
	
	public static Boolean andUDF(Boolean value1, Boolean value2) {
	  // Java && and || short-circuit, and unboxing a null Boolean that has to be evaluated throws
	  // NullPointerException.
	  return value1 && value2;
	}
	
	public static Boolean orUDF(Boolean value1, Boolean value2) {
	  return value1 || value2;
	}
	
	public static Boolean notUDF(Boolean value) {
	  return !value;
	}
	
	public static Boolean equalToUDF(Object value1, Object value2) {
	  // Equality uses the first value's equals method, so both values must be of the same boxed
	  // class to compare equal.
	  return value1.equals(value2);
	}
	
	public static Boolean greaterThanUDF(Comparable value1, Comparable value2) {
	  // The four comparison helpers rely on compareTo, so both arguments must be mutually
	  // comparable, such as two Doubles or two Strings.
	  return value1.compareTo(value2) > 0;
	}
	
	public static Boolean greaterThanOrEqualUDF(Comparable value1, Comparable value2) {
	  return value1.compareTo(value2) >= 0;
	}
	
	public static Boolean lessThanUDF(Comparable value1, Comparable value2) {
	  return value1.compareTo(value2) < 0;
	}
	
	public static Boolean lessThanOrEqualUDF(Comparable value1, Comparable value2) {
	  return value1.compareTo(value2) <= 0;
	}
	
	public static Boolean notEqualToUDF(Object value1, Object value2) {
	  return !value1.equals(value2);
	}
	
	public static Double subtractionUDF(Double value1, Double value2) {
	  return value1 - value2;
	}
	
	public static Integer binToIntsUDF(String binaryString) {
		// Parses base 2: "101" gives 5; a string with any character other than 0 or 1 throws
		// NumberFormatException.
		return Integer.parseInt(binaryString, 2);
	}
	
	public static String charFromIntUDF(Integer charCode) {
		// Takes the low 16 bits of the code as a single UTF-16 char, so 65 gives "A".
		return String.valueOf((char) charCode.intValue());
	}
	
	public static Integer charToIntUDF(String charString) {
		// Returns the code of the first char only, so "AB" gives 65; an empty string throws
		// StringIndexOutOfBoundsException.
		return (int) charString.charAt(0);
	}
	
	public static Integer stringLengthUDF(String str) {
		return str.length();
	}
	
	public static Long hexToNumberUDF(String hexString) {
		// Parses base 16 into a long, so "ff" gives 255 and values too large for an int still fit.
		return Long.parseLong(hexString, 16);
	}
	
	public static String intToBinUDF(Integer number) {
		// Negative numbers come out as their 32-bit two's complement digits, because
		// toBinaryString treats the int as unsigned.
		return Integer.toBinaryString(number);
	}
	
	public static String intToHexUDF(Integer number) {
		return Integer.toHexString(number);
	}
	
	/**
	 * Converts text to a double; decimalSeparator "," means the input uses dots for grouping, and
	 * bIgnoreErrors 1 turns parse failures into 0.0.
	 */
	public static Double toNumberUDF(String x, Integer bIgnoreErrors, String decimalSeparator) {
	    try {
	       // Null or empty input takes this branch and yields 0.0 without parsing.
	       if(x == null || x.isEmpty()) {
	           int keepNulls = 0;
	           if(keepNulls == 1) return null;
	           else return 0.0;
	           } 
	      // Drops every dot, then turns commas into dots: "1.234,5" becomes "1234.5" and parses to
	      // 1234.5.
	      if(decimalSeparator.equals(",")) {
	    	  x = x.replace(".", "").replace(",", ".");
	      }
	       return Double.parseDouble(x);
	    } catch(NumberFormatException e){
	        // Any value other than 1 rethrows with the converted text in the message.
	        if(bIgnoreErrors == 1) {
	    		return 0.0;
	    	}
	    	else {
	    		throw new NumberFormatException("TONUMBER: " + x + " lost information in conversion.");
	    	}
	    }
	}
	
	/**
	 * Formats x with at most numDec fraction digits, trailing zeros dropped, rounding HALF_EVEN as
	 * DecimalFormat does by default.
	 */
	public static String ToString(double x, int numDec, boolean addThousandsSeparator, char decimalSeparator) {
		DecimalFormat format = new DecimalFormat();
        // Symbols start from the default locale, so only the decimal separator is overridden; the
        // grouping separator stays locale-dependent.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(decimalSeparator);
        format.setDecimalFormatSymbols(symbols);
        // For example (3.14159, 2, false, ',') gives "3,14", and (2.5, 0, false, '.') rounds
        // half-even to "2".
        format.setMaximumFractionDigits(numDec);
        format.setGroupingUsed(addThousandsSeparator);
        // Grouping of three digits only matters when grouping is switched on just above.
        if(addThousandsSeparator) {
        	format.setGroupingSize(3);
        	}
        return format.format(x);
	}
	
	public static String lowerCaseUDF(String str) {
		return str.toLowerCase();
	}
	
	public static String upperCaseUDF(String str) {
		return str.toUpperCase();
	}
	
	public static Boolean containsUDF(String string, String target, Boolean caseInsensitive) {
		// Unboxing a null flag throws NullPointerException; true lowercases both sides before
		// searching.
		if (caseInsensitive) {
			return string.toLowerCase().contains(target.toLowerCase());                    
		} else {
			return string.contains(target);  
		}
	}
	
	public static Integer countWordsUDF(String string) {
		// Trimming first keeps leading blanks from producing an empty first token, so "  a  b c "
		// counts 3; an empty or all-blank string still counts 1, because splitting "" yields one
		// empty element.
		return string.trim().split("\\s+").length;
	}
	
	public static Boolean endsWithUDF(String string, String target, int caseInsensitive) {
		// Unlike containsUDF, this flag is an int and only the value 1 means case-insensitive.
		if (caseInsensitive == 1) {
			return string.toLowerCase().endsWith(target.toLowerCase());                    
		} else {
			return string.endsWith(target);  
		}
	}
	
	public static Integer findStringUDF(String string, String target) {
		// Returns the zero-based index of the first match, or -1 when target does not occur.
		return string.indexOf(target);
	}
	
	public static String getWordUDF(String string, int n) {
		// Words are runs of non-whitespace after trimming, indexed from zero: ("one two three", 1)
		// gives "two".
		String[] words = string.trim().split("\\s+");
		if (n >= 0 && n < words.length) {
			return words[n];
		} else {
			// Any n outside 0 to words.length - 1 yields an empty string instead of an exception.
			return "";
		}
	}
	
	

	// Left side parsing
	public static String leftUDF(String string, int len) {
		// A negative len or one at least the string's length returns the whole string; ("hello",
		// 2) gives "he".
		if (len >= 0 && len < string.length()) {
			return string.substring(0, len);
		} else {
			return string;
		}
	}
	
	// Length
	public static Integer lengthUDF(String string) {
		return string.length();
	}
	
	// Pad character to the left to achieve a total length.

	public static String padLeftUDF(String string, int len, String character) {
		// Right-justifies the string in a field len wide, then turns spaces into the first char of
		// character: ("7", 3, "0") becomes "  7" and then "007".
		return String.format("%" + len + "s", string).replace(' ', character.charAt(0));
	}
	
	// Pad character to the right to achieve a total length.
	public static String padRightUDF(String string, int len, String character) {
		// Same as padLeftUDF but left-justified, so ("7", 3, "0") gives "700"; a string already
		// len or longer is not cut.
		return String.format("%-" + len + "s", string).replace(' ', character.charAt(0));
	}
	
	// Replace all occurrences of a string with another string

	public static String replaceUDF(String string, String target, String replacement) {
		// A literal, not regex, replacement of every occurrence.
		return string.replace(target, replacement);                    
	}
	
	/**
	 * Every char of y, one at a time, is replaced by the first char of z: ("a-b_c", "-_", ".")
	 * gives "a.b.c".
	 */
	public static String replaceCharUDF(String string, String y, String z) {
		
		for (char c : y.toCharArray()) {
		string =  string.replace(c, z.charAt(0));
		}
		return string;                    
	}
	
	
	//replaceFirst UDF
	public static String replaceFirstUDF(String string, String target, String replacement) {
		// Unlike replaceUDF, target is a regular expression and replacement may use group
		// references such as $1.
		return string.replaceFirst(target, replacement);
	}

	//reverseString UDF
	public static String reverseStringUDF(String string) {
		return new StringBuilder(string).reverse().toString();
	}
	
	// right side parsing
	public static String rightUDF(String string, int len) {
		// Keeps the last len chars: ("hello", 3) gives "llo"; a negative len or one at least the
		// string's length returns the whole string.
		if (len >= 0 && len < string.length()) {
			return string.substring(string.length() - len);
		} else {
			return string;
		}
	}
	
	// Starts With
	public static Boolean startsWithUDF(String string, String target, int caseInsensitive) {
		// Same int-flag convention as endsWithUDF, where only 1 means case-insensitive.
		if (caseInsensitive == 1) {
			return string.toLowerCase().startsWith(target.toLowerCase());                    
		} else {
			return string.startsWith(target);   
		}
		
	}
	
	// stripQuotes UDF
	public static String stripQuotesUDF(String string) {
		// Removes one pair of matching outer quotes, single or double: "'abc'" gives "abc", while
		// mismatched "'abc\"" is returned as is.
		if ((string.startsWith("'") && string.endsWith("'")) || (string.startsWith("\"") && string.endsWith("\""))) {
			return string.substring(1, string.length() - 1);
		} else {
			return string;
		}
	}
	
	// substring UDF
	public static String substringUDF(String string, int start, int length) {
		// start is zero-based; a start outside the string returns an empty string.
		if (start >= 0 && start < string.length()) {
			// A negative length or one running past the end is cut back to the rest of the string:
			// ("hello", 1, 3) gives "ell", ("hello", 1, -1) gives "ello".
			if (length < 0 || length > string.length() - start) {
				length = string.length() - start;
			}
			return string.substring(start, start + length);
		} else {
			return "";
		}
	}
	
	/**
	 * The pattern is compiled on every call, with CASE_INSENSITIVE when icase is true.
	 */
	public static int regexCountMatchesUDF(String str, String pattern, boolean icase) {
		Pattern regex;
	    if (icase) {
	        regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	    } else {
	        regex = Pattern.compile(pattern);
	    }
	    Matcher matcher = regex.matcher(str);
	    int count = 0;
	    // find resumes after each match, so matches do not overlap: pattern "aa" in "aaaa" counts
	    // 2.
	    while (matcher.find()) {
	            count++;
	        }
	    return count;
	}
	
	public static boolean regexMatchUDF(String str, String pattern, boolean icase) {
		Pattern regex;
	    if (icase) {
	        regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	    } else {
	        regex = Pattern.compile(pattern);
	    }
	    Matcher matcher = regex.matcher(str);
	    // find succeeds on a match anywhere in str, not only when the whole string matches.
	    return matcher.find();
	}
	
	public static String regexReplaceUDF(String str, String pattern, String replace, boolean icase) {
		Pattern regex;
	    if (icase) {
	        regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	    } else {
	        regex = Pattern.compile(pattern);
	    }
	    Matcher matcher = regex.matcher(str);
	    StringBuffer sb = new StringBuffer();
	    // appendReplacement copies the text before each match and then the replacement, in which
	    // $n refers to a captured group.
	    while (matcher.find()) {
	        matcher.appendReplacement(sb, replace);
	    }
	    // Copies the text after the last match, without which the tail of str would be lost.
	    matcher.appendTail(sb);
	    return sb.toString();
	}
	
	
	public static Double absUDF(Double x) {
		return Math.abs(x);
	}
	
	public static Double acosUDF(Double x) {
		return Math.acos(x);
	}
	
	public static Double asinUDF(Double x) {
		return Math.asin(x);
	}
	
	public static Double atanUDF(Double x) {
		return Math.atan(x);
	}
	
	public static Double atan2UDF(Double y, Double x) {
		return Math.atan2(y, x);
	}
	
	public static Double ceilUDF(Double x) {
		return Math.ceil(x);
	}
	
	public static Double cosUDF(Double x) {
		return Math.cos(x);
	}
	
	public static Double coshUDF(Double x) {
		return Math.cosh(x);
	}
	
	public static Double expUDF(Double x) {
		return Math.exp(x);
	}
	
	public static Double floorUDF(Double x) {
		return Math.floor(x);
	}
	
	public static Double logUDF(Double x) {
		return Math.log(x);
	}
	
	public static Double log10UDF(Double x) {
		return Math.log10(x);
	}
	
	public static Integer modUDF(Integer n, Integer d) {
		// Java remainder keeps the sign of n, so (-7, 3) gives -1; a zero d throws
		// ArithmeticException.
		return n % d;
	}
	
	public static Double piUDF() {
		return Math.PI;
	}
	
	public static Double powUDF(Double x, Double e) {
		return Math.pow(x, e);
	}
	
	public static Double randUDF() {
		return Math.random();
	}
	
	public static Integer randIntUDF(Integer n) {
		// Truncation of a value in [0, n) gives an int from 0 to n - 1 for a positive n.
		return (int) (Math.random() * n);
	}
	
	public static Double roundUDF(Double x, Double mult) {
		// Rounds to the nearest multiple of mult: (7.3, 0.5) gives round(14.6) = 15, then 7.5.
		return Math.round(x / mult) * mult;
	}
	

	public static Double sinUDF(Double x) {
		return Math.sin(x);
	}
	
	public static Double sinhUDF(Double x) {
		return Math.sinh(x);
	}
	
	public static Double sqrtUDF(Double x) {
		return Math.sqrt(x);
	}
	
	public static Double tanUDF(Double x) {
		return Math.tan(x);
	}
	
	public static Double tanhUDF(Double x) {
		return Math.tanh(x);
	}
	

	// dateTimeAdd
	public static String dateTimeAddUDF(String dateTime, Integer interval, String unit) throws ParseException {
        // Both patterns use the JVM default time zone and lenient parsing, and a new formatter is
        // built per call.
        SimpleDateFormat sdfWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfWithoutTime = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Input in the full date-time pattern is handled here; a date-only string makes this
            // parse throw and falls to the catch block.
            Date dateWithTime = sdfWithTime.parse(dateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateWithTime);
            // An unknown unit adds nothing, so the input comes back reformatted in the same
            // pattern.
            if (unit.equals("years")) {
                // Calendar.add clamps to the target month's length, so the 31st plus one month
                // lands on that month's last day.
                calendar.add(Calendar.YEAR, interval);
            } else if (unit.equals("months")) {
                calendar.add(Calendar.MONTH, interval);
            } else if (unit.equals("days")) {
                calendar.add(Calendar.DAY_OF_MONTH, interval);
            } else if (unit.equals("hours")) {
                calendar.add(Calendar.HOUR_OF_DAY, interval);
            } else if (unit.equals("minutes")) {
                calendar.add(Calendar.MINUTE, interval);
            } else if (unit.equals("seconds")) {
                calendar.add(Calendar.SECOND, interval);
            }
            return sdfWithTime.format(calendar.getTime());
        } catch (ParseException e) {
            // Date-only input supports only years, months and days; any other unit returns the
            // date unchanged, and a string matching neither pattern throws ParseException.
            Date dateWithoutTime = sdfWithoutTime.parse(dateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateWithoutTime);
            if (unit.equals("years")) {
                calendar.add(Calendar.YEAR, interval);
            } else if (unit.equals("months")) {
                calendar.add(Calendar.MONTH, interval);
            } else if (unit.equals("days")) {
                calendar.add(Calendar.DAY_OF_MONTH, interval);
            }
            return sdfWithoutTime.format(calendar.getTime());
        }
    }
	
	// dateTimeDay UDF
	public static Integer dateTimeDayUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Requires the full date-time pattern; a date-only string throws ParseException.
        Date date = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

	// dateTimeDiff UDF
	public static Integer dateTimeDiffUDF(String dateTime1, String dateTime2, String unit) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = sdf.parse(dateTime1);
        Date date2 = sdf.parse(dateTime2);
        // Positive when dateTime2 is later; the sign carries into every unit below.
        long diffInMillis = date2.getTime() - date1.getTime();
        if (unit.equals("years")) {
            // Years and months are read by placing the difference on a UTC calendar counted from
            // the 1970 epoch: a 400-day difference lands in February of 1971, giving 1 year or 13
            // months.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(diffInMillis);
            return calendar.get(Calendar.YEAR) - 1970;
        } else if (unit.equals("months")) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(diffInMillis);
            return (calendar.get(Calendar.YEAR) - 1970) * 12 + calendar.get(Calendar.MONTH);
        } else if (unit.equals("days")) {
            // Integer division truncates toward zero, so 47 hours gives 1 day; the millisecond
            // constants all fit in an int.
            return (int) (diffInMillis / (1000 * 60 * 60 * 24));
        } else if (unit.equals("hours")) {
            return (int) (diffInMillis / (1000 * 60 * 60));
        } else if (unit.equals("minutes")) {
            return (int) (diffInMillis / (1000 * 60));
        } else if (unit.equals("seconds")) {
            // toIntExact throws ArithmeticException if the second count does not fit in an int,
            // whereas the other branches cast.
            return Math.toIntExact(diffInMillis / 1000);
        } else {
            // An unrecognised unit yields null rather than an exception.
            return null;
        }
    }
	
	// dateTimeFirstOfMonth UDF
	public static String dateTimeFirstOfMonthUDF() {
        // Midnight on day 1 of the current month in the JVM default zone, formatted without
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return sdf.format(calendar.getTime());
    }
	
	// dateTimeFormat UDF
	public static String dateTimeFormatUDF(String dateTime, String format, String language) throws ParseException {
        // language is passed to the Locale constructor and affects month and day names in the
        // output; null uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, language == null ? Locale.getDefault() : new Locale(language));
        Date date;
        try {
            // The standard full pattern is tried first; only if it fails is the input parsed with
            // the caller's own format.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            date = sdf.parse(dateTime);
        }
        // The output always uses the caller's format, so "yyyy-MM-dd HH:mm:ss" input with format
        // "dd/MM/yyyy" returns just the date part reordered.
        return sdf.format(date);
    }
	
	
	// dateTimeHour
	public static Integer dateTimeHourUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
	
	// dateTimeLastOfMonth UDF
	public static String dateTimeLastOfMonthUDF() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // getActualMaximum gives the real length of the current month, including February in a
        // leap year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The time is set to 23:59:59, the last second the output pattern can show.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return sdf.format(calendar.getTime());
    }

	// dateTimeMinutes UDF
	public static Integer dateTimeMinutesUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }
	
	// dateTimeMonth UDF
	public static Integer dateTimeMonthUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
    }
	
	// dateTimeNow UDF
	public static String dateTimeNowUDF() {
        // Current time in the JVM default zone, at the executor that runs it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }
	
	// dateTimeSeconds UDF
		public static Integer dateTimeSecondsUDF(String dateTime) throws ParseException {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date date = sdf.parse(dateTime);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(date);
	        return calendar.get(Calendar.SECOND);
	    }
		
	// dateTimeStart UDF
	public static String dateTimeStartUDF() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }
	
	// dateTimeToday UDF
	public static String dateTimeTodayUDF() {
        // Date only, with no time part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }
	
	// dateTimeToLocal UDF
	public static String dateTimeToLocalUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The input is read as UTC; switching the same formatter to the default zone before
        // formatting moves the clock time into local time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = sdf.parse(dateTime);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }
	
	// dateTimeToUTC UDF

	public static String dateTimeToUTCUDF(String dateTime) throws ParseException {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        // The inverse of dateTimeToLocalUDF: the text is read as local time and then written
	        // as UTC.
	        sdf.setTimeZone(TimeZone.getDefault());
	        Date date = sdf.parse(dateTime);
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        return sdf.format(date);
	    }
	
	// dateTimeTrim UDF
	public static String dateTimeTrimUDF(String dateTime, String trimType) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Each trim type zeroes the fields below its unit; firstofmonth and month give the same
        // result.
        if (trimType.equals("firstofmonth")) {
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (trimType.equals("lastofmonth")) {
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        } else if (trimType.equals("year")) {
            calendar.setTime(date);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (trimType.equals("month")) {
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (trimType.equals("day")) {
            calendar.setTime(date);            
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (trimType.equals("hour")) {
        	calendar.setTime(date);
        	calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (trimType.equals("minute")) {
        	calendar.setTime(date);
        	calendar.set(Calendar.SECOND, 0);
        }

        return sdf.format(calendar.getTime());
    }
	
	// dateTimeYear UDF
	public static Integer dateTimeYearUDF(String dateTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
	
	// minMax UDF
	public static Double boundUDF(Double x, Double min, Double max) {
        // Clamps x into [min, max]: (15, 0, 10) gives 10 and (-3, 0, 10) gives 0; if min exceeds
        // max the result is min.
        return Math.max(Math.min(x, max), min);
    }

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// dataFrame is the input handed to this node; out starts as that same dataset and gains
		// one column.
		Dataset<Row> out = dataFrame;
		// Registration is session-wide and hides Spark functions of the same name, such as
		// substring and length. They are put back once the formula is parsed.
		FunctionRegistry registry = jobContext.session().sessionState().functionRegistry();
		// A copy taken before any registration, so every function present now can be put back
		// afterwards.
		FunctionRegistry before = registry.clone();
		
		// Register UDFs
		try {
		// Only one group is registered per node, so a formula can call the UDFs of that group
		// alone.
		switch (functionsArray) {
        case "Conversion":
        		registerConversionUDFs(jobContext);
        		break;
        case "String":
        		registerStringUDFs(jobContext);
        		break;
        case "Math":
        		registerMathUDFs(jobContext);
        		break;
        case "DateTime":
        		registerDateTimeUDFs(jobContext);
        		break;
        case "Operators":
				registerOperatorsUDFs(jobContext);
		    	break;
        case "Min/Max":
		        registerMinMaxUDFs(jobContext);
		        break;
        // Conditional and any unrecognised value register nothing, leaving the formula to built-in
        // Spark functions.
        case "Conditional":
        default:
        		break;
    }
		// withColumn analyses the expression at once, so function names are resolved here, while
		// the group's UDFs are registered and before the finally block restores the registry.
		out = out.withColumn(outputCol, functions.expr(formula));
		} finally {
			// Every function in the snapshot is registered again with its original info and
			// builder, overwriting same-named UDFs; names that did not exist before stay
			// registered.
			JavaConverters.seqAsJavaList(before.listFunction()).forEach(f -> registry.registerFunction(f,
					before.lookupFunction(f).get(), before.lookupFunctionBuilder(f).get()));
		}
		
		// Pass DataFrame to output nodes and execute
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}

	/**
	 * Every lambda is cast to an intersection with Serializable so Spark can ship it to executors;
	 * the DataType is the declared result type of each function.
	 */
	private void registerConversionUDFs(JobContext jobContext) {
		jobContext.sqlctx().udf().register("binToInts", (UDF1<String, Integer> & Serializable) binaryString -> binToIntsUDF(binaryString), DataTypes.IntegerType);
		jobContext.sqlctx().udf().register("charFromInt", (UDF1<Integer, String> & Serializable) charCode -> charFromIntUDF(charCode), DataTypes.StringType);
		jobContext.sqlctx().udf().register("charToInt", (UDF1<String, Integer> & Serializable) charString -> charToIntUDF(charString), DataTypes.IntegerType);
		jobContext.sqlctx().udf().register("hexToNumber", (UDF1<String, Long> & Serializable) hexString -> hexToNumberUDF(hexString), DataTypes.LongType);
		jobContext.sqlctx().udf().register("intToBin", (UDF1<Integer, String> & Serializable) number -> intToBinUDF(number), DataTypes.StringType);
		jobContext.sqlctx().udf().register("intToHex", (UDF1<Integer, String> & Serializable) number -> intToHexUDF(number), DataTypes.StringType);
	}
	
	private void registerStringUDFs(JobContext jobContext) {
		// Several names in this group, such as contains, left, replace, right and substring, have
		// built-in counterparts, and the semantics here apply, including a zero-based start for
		// substring.
		jobContext.sqlctx().udf().register("contains",
				(UDF3<String, String, Boolean, Boolean> & Serializable) (string, target, caseInsensitive) -> containsUDF(string, target, caseInsensitive), DataTypes.BooleanType);
		jobContext.sqlctx().udf().register("countWords", (UDF1<String, Integer> & Serializable) 
				string -> countWordsUDF(string), DataTypes.IntegerType);
		
		jobContext.sqlctx().udf().register("endsWith", (UDF3<String, String, Integer, Boolean> & Serializable) (string, target, caseInsensitive) 
					-> endsWithUDF(string, target, caseInsensitive), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("findString", (UDF2<String, String, Integer> & Serializable) (string, target) 
				-> findStringUDF(string, target), DataTypes.IntegerType);
		
		jobContext.sqlctx().udf().register("getWord", (UDF2<String, Integer, String> & Serializable) (string, n) 
				-> getWordUDF(string, n), DataTypes.StringType);

		jobContext.sqlctx().udf().register("left", (UDF2<String, Integer, String> & Serializable) (string, len) 
				-> leftUDF(string, len), DataTypes.StringType);
		// Declared with an IntegerType result, matching the boxed Integer that lengthUDF returns.
		jobContext.sqlctx().udf().register("length", (UDF1<String, Integer> & Serializable) string -> lengthUDF(string), DataTypes.IntegerType);

		jobContext.sqlctx().udf().register("lowerCase", (UDF1<String, String> & Serializable) str -> lowerCaseUDF(str), DataTypes.StringType);

		jobContext.sqlctx().udf().register("padLeft", (UDF3<String, Integer, String, String> & Serializable) (string, len, character) 
				-> padLeftUDF(string, len, character), DataTypes.StringType);
		
		jobContext.sqlctx().udf().register("padRight", (UDF3<String, Integer, String, String> & Serializable) (string, len, character) 
				-> padRightUDF(string, len, character), DataTypes.StringType);
 		
		jobContext.sqlctx().udf().register("replace", (UDF3<String, String, String, String> & Serializable) (string, target, replacement) 
				-> replaceUDF(string, target, replacement), DataTypes.StringType);

		jobContext.sqlctx().udf().register("replaceChar", (UDF3<String, String, String, String> & Serializable) (string, y, z) 
				-> replaceCharUDF(string, y, z), DataTypes.StringType);

		jobContext.sqlctx().udf().register("replaceFirst", (UDF3<String, String, String, String> & Serializable) (string, target, replacement) 
				-> replaceFirstUDF(string, target, replacement), DataTypes.StringType);

		jobContext.sqlctx().udf().register("reverseString", (UDF1<String, String> & Serializable) string -> reverseStringUDF(string), DataTypes.StringType);

		jobContext.sqlctx().udf().register("right", (UDF2<String, Integer, String> & Serializable) (string, len) 
				-> rightUDF(string, len), DataTypes.StringType);
		
		jobContext.sqlctx().udf().register("startsWith", (UDF3<String, String, Integer, Boolean> & Serializable) (string, target, caseInsensitive) 
				-> startsWithUDF(string, target, caseInsensitive), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("stripQuotes", (UDF1<String, String> & Serializable) string -> stripQuotesUDF(string), DataTypes.StringType);

		jobContext.sqlctx().udf().register("substring", (UDF3<String, Integer, Integer, String> & Serializable) (string, start, length) 
				-> substringUDF(string, start, length), DataTypes.StringType);
				
		jobContext.sqlctx().udf().register("upperCase", (UDF1<String, String> & Serializable) string -> upperCaseUDF(string), DataTypes.StringType);
	}
	
	/**
	 * All of these read and write date-times as strings in yyyy-MM-dd HH:mm:ss form, some also
	 * accepting yyyy-MM-dd, rather than Spark timestamp types.
	 */
	private void registerDateTimeUDFs(JobContext jobContext) {
		// The helper declares ParseException, so a string that cannot be parsed fails the Spark
		// task.
		jobContext.sqlctx().udf().register("dateTimeAdd", (UDF3<String, Integer, String, String> & Serializable) 
				(dateTime, interval, unit) -> dateTimeAddUDF(dateTime, interval, unit), DataTypes.StringType);
		
		jobContext.sqlctx().udf().register("dateTimeDay", (UDF1<String, Integer> & Serializable) 
				dateTime -> dateTimeDayUDF(dateTime), DataTypes.IntegerType);		
		
		
		jobContext.sqlctx().udf().register("dateTimeDiff", (UDF3<String, String, String, Integer> & Serializable) 
				(dateTime1, dateTime2, unit) -> dateTimeDiffUDF(dateTime1, dateTime2, unit), DataTypes.IntegerType);	
		
		// Zero-argument UDFs are evaluated on executors, so their value depends on the clock and
		// default zone of each executor.
		jobContext.sqlctx().udf().register("dateTimeFirstOfMonth", (UDF0<String> & Serializable) 
				() -> dateTimeFirstOfMonthUDF() , DataTypes.StringType);	

		jobContext.sqlctx().udf().register("dateTimeFormat", (UDF3<String, String, String, String> & Serializable) 
				(dateTime, format, language) -> dateTimeFormatUDF(dateTime, format, language), DataTypes.StringType);	
		
		jobContext.sqlctx().udf().register("dateTimeHour", (UDF1<String, Integer> & Serializable) 
				dateTime -> dateTimeHourUDF(dateTime), DataTypes.IntegerType);	
		
		jobContext.sqlctx().udf().register("dateTimeLastOfMonth", (UDF0<String> & Serializable) 
				() -> dateTimeLastOfMonthUDF() , DataTypes.StringType);	
		
		jobContext.sqlctx().udf().register("dateTimeMinutes", (UDF1<String, Integer> & Serializable) 
				dateTime -> dateTimeMinutesUDF(dateTime), DataTypes.IntegerType);	
		
		jobContext.sqlctx().udf().register("dateTimeMonth", (UDF1<String, Integer> & Serializable) 
				dateTime -> dateTimeMonthUDF(dateTime), DataTypes.IntegerType);	
		
		jobContext.sqlctx().udf().register("dateTimeNow", (UDF0<String> & Serializable) 
				() -> dateTimeNowUDF() , DataTypes.StringType);	
		
		jobContext.sqlctx().udf().register("dateTimeSeconds", (UDF1<String, Integer> & Serializable) 
				dateTime -> dateTimeSecondsUDF(dateTime), DataTypes.IntegerType);	
		
		jobContext.sqlctx().udf().register("dateTimeStart", (UDF0<String> & Serializable) 
				() -> dateTimeStartUDF() , DataTypes.StringType);	
		
		
		jobContext.sqlctx().udf().register("dateTimeToday", (UDF0<String> & Serializable) 
				() -> dateTimeTodayUDF() , DataTypes.StringType);	
		
		
		jobContext.sqlctx().udf().register("dateTimeToLocal", (UDF1<String, String>  & Serializable) 
					dateTime -> dateTimeToLocalUDF(dateTime), DataTypes.StringType);	
		
		
		jobContext.sqlctx().udf().register("dateTimeToUTC", (UDF1<String, String>  & Serializable) 
				dateTime -> dateTimeToUTCUDF(dateTime), DataTypes.StringType);	
		
		jobContext.sqlctx().udf().register("dateTimeTrim", (UDF2<String, String, String> & Serializable) 
				(dateTime, trimType) -> dateTimeTrimUDF(dateTime, trimType), DataTypes.StringType);	
		
		jobContext.sqlctx().udf().register("dateTimeYear", (UDF1<String, Integer> & Serializable) 
					dateTime -> dateTimeYearUDF(dateTime), DataTypes.IntegerType);	
	}

	/**
	 * Names such as abs, ceil, floor, log, pow, round and rand replace Spark built-ins of the same
	 * name while the formula is parsed.
	 */
	private void registerMathUDFs(JobContext jobContext) {	
		jobContext.sqlctx().udf().register("abs",(UDF1<Double, Double> & Serializable)
				x -> absUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("acos",(UDF1<Double, Double> & Serializable)
				x -> acosUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("asin",(UDF1<Double, Double> & Serializable)
				x -> asinUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("atan",(UDF1<Double, Double> & Serializable)
				x -> atanUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("atan2",(UDF2<Double, Double, Double> & Serializable)
				(y, x) -> atan2UDF(y, x), DataTypes.DoubleType);
				
		jobContext.sqlctx().udf().register("ceil",(UDF1<Double, Double> & Serializable)
				x -> ceilUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("cos",(UDF1<Double, Double> & Serializable)
				x -> cosUDF(x), DataTypes.DoubleType);

		jobContext.sqlctx().udf().register("cosh",(UDF1<Double, Double> & Serializable)
				x -> coshUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("exp",(UDF1<Double, Double> & Serializable)
				x -> expUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("floor",(UDF1<Double, Double> & Serializable)
				x -> floorUDF(x), DataTypes.DoubleType);
			
		// This log takes a single argument and is the natural logarithm.
		jobContext.sqlctx().udf().register("log",(UDF1<Double, Double> & Serializable)
				x -> logUDF(x), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("log10",(UDF1<Double, Double> & Serializable)
				x -> log10UDF(x), DataTypes.DoubleType);
		
		
		// Declared with Integer inputs, so the formula's arguments are cast to int where Spark can
		// cast them.
		jobContext.sqlctx().udf().register("mod",(UDF2<Integer, Integer, Integer> & Serializable)
				(n, d) -> modUDF(n, d), DataTypes.IntegerType);
		
		jobContext.sqlctx().udf().register("pow",(UDF2<Double, Double, Double> & Serializable)
				(x, e) -> powUDF(x, e), DataTypes.DoubleType);
		
		jobContext.sqlctx().udf().register("rand",(UDF0<Double> & Serializable)
				() -> randUDF(), DataTypes.DoubleType);

		jobContext.sqlctx().udf().register("randInt",(UDF1<Integer, Integer> & Serializable)
				n -> randIntUDF(n), DataTypes.IntegerType);

		// The second argument is a multiple to round to, not a count of decimal places.
		jobContext.sqlctx().udf().register("round",(UDF2<Double, Double, Double> & Serializable)
				(x, mult) -> roundUDF(x, mult), DataTypes.DoubleType);
	

		jobContext.sqlctx().udf().register("sin",(UDF1<Double, Double> & Serializable)
				x -> sinUDF(x), DataTypes.DoubleType);
	
		jobContext.sqlctx().udf().register("sinh",(UDF1<Double, Double> & Serializable)
				x -> sinhUDF(x), DataTypes.DoubleType);
	
		jobContext.sqlctx().udf().register("sqrt",(UDF1<Double, Double> & Serializable)
				x -> sqrtUDF(x), DataTypes.DoubleType);
	
		jobContext.sqlctx().udf().register("tan",(UDF1<Double, Double> & Serializable)
				x -> tanUDF(x), DataTypes.DoubleType);
	
		jobContext.sqlctx().udf().register("tanh",(UDF1<Double, Double> & Serializable)
				x -> tanhUDF(x), DataTypes.DoubleType);
	}

	/**
	 * The comparison UDFs take Object or Comparable inputs, so they depend on Spark passing values
	 * whose classes match for equals and compareTo.
	 */
	private void registerOperatorsUDFs(JobContext jobContext) {
		jobContext.sqlctx().udf().register("and",(UDF2<Boolean, Boolean, Boolean> & Serializable)
			(value1, value2) -> andUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("or",(UDF2<Boolean, Boolean, Boolean> & Serializable)
				(value1, value2) -> orUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("not",(UDF1<Boolean, Boolean> & Serializable)
				value -> notUDF(value), DataTypes.BooleanType);
		
		// Both values reach the helper's equals call, so a null first argument throws
		// NullPointerException there.
		jobContext.sqlctx().udf().register("equalTo",(UDF2<Object, Object, Boolean> & Serializable)
				(value1, value2) -> equalToUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("greaterThan",(UDF2<Comparable, Comparable, Boolean> & Serializable)
				(value1, value2) -> greaterThanUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("greaterThanOrEqual",(UDF2<Comparable, Comparable, Boolean> & Serializable)
				(value1, value2) -> greaterThanOrEqualUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("lessThan",(UDF2<Comparable, Comparable, Boolean> & Serializable)
				(value1, value2) -> lessThanUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("lessThanOrEqual",(UDF2<Comparable, Comparable, Boolean> & Serializable)
				(value1, value2) -> lessThanOrEqualUDF(value1, value2), DataTypes.BooleanType);
		
		jobContext.sqlctx().udf().register("notEqualTo",(UDF2<Object, Object, Boolean> & Serializable)
				(value1, value2) -> notEqualToUDF(value1, value2), DataTypes.BooleanType);

		jobContext.sqlctx().udf().register("subtraction",(UDF2<Double, Double, Double> & Serializable)
				(value1, value2) -> subtractionUDF(value1, value2), DataTypes.DoubleType);
	}

	/**
	 * The only UDF in the Min/Max group.
	 */
	private void registerMinMaxUDFs(JobContext jobContext) {
		jobContext.sqlctx().udf().register("bound",(UDF3<Double, Double, Double, Double> & Serializable)
				(x, min, max) -> boundUDF(x, min, max), DataTypes.DoubleType);
	}


	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The column's type comes from FireSchema.getType applied to the output column name, with
		// MLType TEXT; the input schema object is modified and returned, not copied.
		inputSchema.addColumn(outputCol, FireSchema.getType(outputCol), FireSchema.MLType.TEXT);
		return inputSchema;
	}


}
