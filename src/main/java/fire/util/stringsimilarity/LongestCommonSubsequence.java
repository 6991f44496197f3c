package fire.util.stringsimilarity;

/**
 * Longest-common-subsequence distance: distance(a, b) is |a| + |b| - 2 * |LCS(a, b)|.
 */
public class LongestCommonSubsequence extends info.debatty.java.stringsimilarity.LongestCommonSubsequence {
}
