/*
 * Writes text to files and prepares the /tmp/fire and /tmp/fire/scripts directories, running chmod
 * 1777 on each directory it creates to make it world-writable with the sticky bit.
 */
package fire.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteFile {
	private static final Logger logger = LoggerFactory.getLogger(WriteFile.class);

    public static void main(String[] args) throws Exception {
        createScriptDirs();
        write("/tmp/fire/aaaaa", "bbbbb");
    }

    /**
     * PrintWriter creates the file or truncates an existing one, and println appends a line
     * separator after str.
     */
    public static void write(String fileName, String str) throws Exception {
        try (PrintWriter out = new PrintWriter(fileName))
        {
            out.println(str);
        }
    }

    public static File writeToNewFileInDir(String dir, String prefix, String suffix, String content) throws Exception {
    	logger.info("Writing to new file in directory : " + dir);
    	File filedir = new File(dir);
        // createTempFile makes a new file whose name starts with prefix and ends with suffix, so
        // earlier files are not overwritten; dir must already exist and prefix needs at least
        // three characters.
        File file = File.createTempFile(prefix, suffix, filedir);
        try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw)) {
			bw.write(content);
		}
		logger.info("Successfully wrote to file : " + file.getAbsolutePath());
        return file;
    }

    public static void createScriptDirs() throws Exception {
        if (logger!=null) logger.info("Creating /tmp/fire Dir");
        File dir = new File("/tmp/fire");
        // mkdir creates one level only, so /tmp/fire has to exist before scripts is made below it;
        // chmod runs only when the directory was missing, and exec starts it without waiting for
        // it to finish.
        if (!dir.exists()) {
            dir.mkdir();
            Runtime.getRuntime().exec("chmod 1777 /tmp/fire");
            if (logger!=null) logger.info("Successfully created /tmp/fire Dir");
        } else {
            if (logger!=null) logger.info("/tmp/fire dir already exists");
        }

        if (logger!=null) logger.info("Creating /tmp/fire/scripts dir");
        dir = new File("/tmp/fire/scripts");
        if (!dir.exists()) {
            dir.mkdir();
            Runtime.getRuntime().exec("chmod 1777 /tmp/fire/scripts");
            if (logger!=null) logger.info("Successfully created /tmp/fire/scripts dir");
        } else {
            if (logger!=null) logger.info("/tmp/fire/scripts dir already exists");
        }
    }
}
