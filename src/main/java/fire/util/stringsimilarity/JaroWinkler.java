package fire.util.stringsimilarity;

/**
 * Jaro-Winkler similarity in 0..1 (1 = equal strings), with the usual 0.7 boost threshold.
 */
public class JaroWinkler extends info.debatty.java.stringsimilarity.JaroWinkler {
}
