package fire.output;

/**
 * Whether the UI shows an output open or folded. Gson writes the constant name.
 */
public enum Visibility {
	EXPANDED,
	COLLAPSED
}
