package fire.nodes.etl;

/**
 * Checks NodeValidation applies to a column; a row is valid when it passes every check.
 */
public enum ValidationFunction {

	VALUE_EQUALS,
	VALUE_GREATER_THAN,
	VALUE_LESS_THAN,
	LENGTH_GREATER_THAN,
	LENGTH_LESS_THAN,
	LENGTH_EQUALS,
	IS_NULL,
	IS_NOT_NULL,
	IS_VALID_EMAIL_ADDRESS,
	IS_VALID_DATE_FORMAT;

}
