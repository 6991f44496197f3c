package fire.util.stringsimilarity;

import info.debatty.java.stringsimilarity.NormalizedLevenshtein;

/**
 * Levenshtein similarity normalised to 0..1 (1 = equal strings): similarity(a, b) is
 * 1 - distance / max(length).
 */
public class Levenshtein extends NormalizedLevenshtein {
}
