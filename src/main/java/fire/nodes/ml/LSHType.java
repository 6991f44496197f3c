package fire.nodes.ml;

/**
 * The locality-sensitive hashing family NodeLSH uses.
 */
public enum LSHType {
	MinHashLSH,
	BucketedRandomProjectionLSH
}
