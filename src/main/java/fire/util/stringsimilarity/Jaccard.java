package fire.util.stringsimilarity;

/**
 * Jaccard similarity in 0..1 of the two strings' sets of 3-character shingles.
 */
public class Jaccard extends info.debatty.java.stringsimilarity.Jaccard {
}
