package fire.execute;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads files from the local file system.
 */
public class ReadFile {
	private static final Logger logger = LoggerFactory.getLogger(ReadFile.class);

	/**
	 * Returns the whole file as UTF-8 text, or null (after logging the error) if it cannot be read.
	 */
	public static String readFileFromLocalFilesystem(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			logger.error("Could not read file " + path + " : " + ex.getMessage(), ex);
			return null;
		}
	}
}
