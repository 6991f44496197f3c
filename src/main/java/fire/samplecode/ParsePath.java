package fire.samplecode;

import fire.context.JobContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resolves placeholders in dataset and save paths. */
public class ParsePath {
	private static final Logger logger = LoggerFactory.getLogger(ParsePath.class);

	private static final Pattern PLACEHOLDER = Pattern.compile("(?<!\\$)\\{([^{}]+)\\}");

	/** Date and time pattern letters and separators; anything else (e.g. a glob "{a,b}") is kept. */
	private static final Pattern DATE_PATTERN = Pattern.compile("(?=.*[A-Za-z])[yYuMLdDHhKkmsSEaw_\\-./: ]+");

	/**
	 * Replaces each {pattern} made of date/time pattern letters (y, M, d, H, m, s, ...) and the
	 * separators "-_./: " with the current local date and time in that DateTimeFormatter pattern,
	 * e.g. "/data/{yyyy-MM-dd}/out" gives "/data/2024-05-31/out" and "/logs/{yyyy}/{MM}" gives
	 * "/logs/2024/05". Other braces, such as the Hadoop glob "{2019,2020}" or an unresolved "${key}",
	 * are left as they are.
	 */
	public static String getPath(String path) {
		LocalDateTime now = LocalDateTime.now();
		Matcher matcher = PLACEHOLDER.matcher(path);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String replacement = matcher.group();
			if (DATE_PATTERN.matcher(matcher.group(1)).matches()) {
				try {
					replacement = now.format(DateTimeFormatter.ofPattern(matcher.group(1)));
				} catch (RuntimeException ex) {
					logger.info("Not a date pattern, left unchanged : " + matcher.group());
				}
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Replaces ${key} and $key with the values that loop and parameter nodes stored in
	 * jobContext.nodeGeneratedParameters (keys such as "loop_region"). Longer keys are replaced
	 * first, so $loop_a_b is not taken for $loop_a followed by "_b". nodeId only appears in the log.
	 */
	public static String getPathReplaceWithLoopValue(String path, JobContext jobContext, int nodeId) {
		if (path == null || path.indexOf('$') < 0) {
			return path;
		}
		ArrayList<String> keys = new ArrayList<String>(jobContext.nodeGeneratedParameters.keySet());
		keys.sort((a, b) -> b.length() - a.length());
		String result = path;
		for (String key : keys) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			if (key.isEmpty() || value == null) {
				continue;
			}
			result = result.replace("${" + key + "}", value);
		}
		for (String key : keys) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			if (key.isEmpty() || value == null) {
				continue;
			}
			result = result.replace("$" + key, value);
		}
		if (!result.equals(path)) {
			logger.info("Node " + nodeId + " path " + path + " resolved to " + result);
		}
		return result;
	}
}
