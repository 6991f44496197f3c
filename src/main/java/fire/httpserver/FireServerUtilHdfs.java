/*
 * Routes HDFS requests to one of two backends and returns string results. Each method that takes
 * the request map reads fields such as path, logs the call, and hands off to a same-named typed
 * overload. That overload calls HdfsUtilKerberos when configurationService.kerberos_enabled is
 * true and HdfsUtilNonKerberos otherwise. The non-Kerberos calls also pass app_runOnCluster and
 * hadoop_HADOOP_CONF_DIR. Listings come back as JSON, reads and downloads as the backend's string,
 * and moves and permission changes as fixed status messages. The only shared state is the static
 * logger, so calls can be made in any order.
 */
package fire.httpserver;

import fire.dto.HdfsResponse;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireServerUtilHdfs {

	private static final Logger logger = LoggerFactory.getLogger(FireServerUtilHdfs.class);

	// hdfs walker
	public static String hdfs_listEntries(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// The path is used as sent, without URL-decoding, unlike in hdfs_openFile, downloadFile
		// and hdfs_deleteFile.
		String path = parameters.get("path");

		logInfo("hdfs_listEntries METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		// The typed overload further down returns HdfsItem objects, which are turned into a JSON
		// array here.
		ArrayList<HdfsItem> arr = hdfs_listEntries(userName, configurationService, path);

		String result = HttpSerialization.tojson_arraylist_hdfsitem(arr);

		return result;

	}

	public static String hdfs_openFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// The path is URL-decoded as UTF-8 before use, so a request value of "dir%2Fa%20b.txt"
		// reaches the backend as "dir/a b.txt".
		String path = URLDecoder.decode(parameters.get("path"), "UTF-8");
		// When the request has no action, "partialContent" is passed to readFile; any other value
		// is forwarded unchanged.
		String actionType = "partialContent";
		if (parameters.get("action") != null) {
			actionType = parameters.get("action");
		}
		logInfo("hdfs_openFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		return hdfs_openFile(userName, configurationService, path, actionType);

	}

	public static String hdfs_uploadFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String path = parameters.get("path");
		String contents = parameters.get("contents");

		logInfo("hdfs_uploadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		String result = "";
		// Any failure in the upload becomes an "error :" string instead of an exception, including
		// a contents value that is not valid Base64. On success the caller gets the empty string
		// from the typed overload.
		try {
			result = hdfs_uploadFile(userName, configurationService, path, contents);
		} catch (Exception ex) {
			result = "error :" + ex.getMessage();
		}

		return result;
	}

	public static String hdfsDownloadFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// Unlike downloadFile, this handler does not URL-decode the path, although both reach the
		// same backend downloadFile call.
		String path = parameters.get("path");

		logInfo("hdfsDownloadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		return hdfsDownloadFile(userName, configurationService, path);

	}

	public static String downloadFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String path = URLDecoder.decode(parameters.get("path"), "UTF-8");

		logInfo("downloadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		return downloadFile(userName, configurationService, path);

	}

	public static String hdfs_createDir(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String path = parameters.get("path");
		String mod = parameters.get("mod");
		logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		String result = hdfs_createDir(userName, configurationService, path, mod);

		return result;
	}

	public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String path = parameters.get("path");
		// The ownership value goes to setOwnership only after createDir has run.
		String ownership = parameters.get("ownership");
		logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + path + " : ownership = "
				+ ownership);

		String result = hdfs_createDirAndSetOwnership(userName, configurationService, path, ownership);

		return result;
	}

	public static String hdfsIsFileAvailable(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String path = parameters.get("path");

		logInfo("hdfs_isFileAvailable METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		boolean result = hdfsIsFileAvailable(userName, configurationService, path);

		// The boolean is sent back as the text "true" or "false".
		return ("" + result);
	}

	public static String hdfsRenameFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String sourcePath = parameters.get("sourcePath");
		String destinationPath = parameters.get("destinationPath");
		String method = parameters.get("method");

		logInfo("hdfsRenameFile METHOD PROCESSING... : userName : " + userName + " : path = " + sourcePath
				+ "destination path " + destinationPath);

		// The method parameter reaches only the non-Kerberos backend. true maps to the success
		// message and false maps to "Error".
		boolean result = hdfsRenameFile(userName, configurationService, sourcePath, destinationPath, method);
		String res = "";
		if (result) {
			res = "File Moved Successfully.";
			return "File Moved Successfully.";
		} else
			res = "Error";
		return res;
	}

	public static String hdfsChangeFilePermission(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String sourcePath = parameters.get("sourcePath");
		String newPermissions = parameters.get("newPermissions");

		logInfo("hdfsChangeFilePermission METHOD PROCESSING... : userName : " + userName + " : path = " + sourcePath);

		HdfsResponse result = hdfsChangeFilePermission(userName, configurationService, sourcePath, newPermissions);
		String res = "";
		// Only a non-null response whose boolean flag is false returns the backend's message. A
		// null response, or a flag of true, gives the fixed success text.
		if (Objects.nonNull(result) && !result.isBooleanResponse()) {
			res = result.getMessage();
			return res;
		} else
			res = "File permissions changed successfully.";
		return "File permissions changed successfully.";
	}

	public static String hdfs_deleteFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// The path is URL-decoded here, as in hdfs_openFile.
		String path = URLDecoder.decode(parameters.get("path"), "UTF-8");
		logInfo("hdfs_deleteFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);

		String result = hdfs_deleteFile(userName, configurationService, path);

		return result;
	}

	public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		String hdfsDir = parameters.get("hdfsDir");
		String contents = parameters.get("contents");
		logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + hdfsDir);

		// The backend's returned string is passed back unchanged.
		String result = hdfs_writeToNewFileInDir(userName, configurationService, hdfsDir, contents);

		return result;
	}

	public static boolean hdfsRenameFile(String userName, ConfigurationService configurationService, String source,
			String destination, String method) throws Exception {
		boolean response = false;
		// The Kerberos branch receives the whole configuration object and no method argument, so
		// method only affects the non-Kerberos rename.
		if (configurationService.kerberos_enabled) {
			response = HdfsUtilKerberos.renameFile(configurationService, source, destination, userName);
		} else {
			response = HdfsUtilNonKerberos.renameFile(source, destination, configurationService.app_runOnCluster,
					userName, configurationService.hadoop_HADOOP_CONF_DIR, method, configurationService);
		}
		return response;
	}

	public static HdfsResponse hdfsChangeFilePermission(String userName, ConfigurationService configurationService,
			String source, String permissions) throws Exception {
		HdfsResponse response = null;
		if (configurationService.kerberos_enabled) {
			response = HdfsUtilKerberos.hdfsChangeFilePermission(configurationService, source, userName, permissions);
		} else {
			response = HdfsUtilNonKerberos.hdfsChangeFilePermission(source, configurationService.app_runOnCluster,
					userName, configurationService.hadoop_HADOOP_CONF_DIR, permissions, configurationService);
		}
		return response;
	}

	public static String hdfs_createDir(String userName, ConfigurationService configurationService, String path,
			String mod) throws Exception {

		String response = "";
		if (configurationService.kerberos_enabled) {
			response = HdfsUtilKerberos.createDir(configurationService, path, userName);
		} else
			response = HdfsUtilNonKerberos.createDir(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);

		return response;
	}

	public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService configurationService,
			String path, String ownership) throws Exception {

		String response = "";
		// Directory creation runs before ownership is set, so the target exists when setOwnership
		// is called.
		if (configurationService.kerberos_enabled) {
			response = HdfsUtilKerberos.createDir(configurationService, path, userName);
			// This overwrites the createDir result, so the caller sees only what setOwnership
			// returned.
			response = HdfsUtilKerberos.setOwnership(configurationService, path, userName, ownership);
		} else {
			response = HdfsUtilNonKerberos.createDir(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
			response = HdfsUtilNonKerberos.setOwnership(path, ownership, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
		}

		return response;
	}

	public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, String path,
			String contents) throws Exception {
		// contents must be standard Base64, where every 4 characters decode to 3 bytes (for
		// example, 8 characters with no padding give 6 bytes). The decoder throws
		// IllegalArgumentException on invalid input, and the map-based handler turns that into an
		// "error :" string.
		byte decoded[] = Base64.getDecoder().decode(contents);

		if (configurationService.kerberos_enabled) {
			HdfsUtilKerberos.writeFile(configurationService, path, decoded, userName);
		} else
			HdfsUtilNonKerberos.writeFile(path, decoded, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);

		// An empty string means success; failures show up only as exceptions.
		return "";
	}

	/**
	 * This stream overload writes the bytes without decoding them. None of the map-based handlers
	 * in this class call it.
	 */
	public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, String path,
			InputStream contentStream) throws Exception {

		if (configurationService.kerberos_enabled) {
			HdfsUtilKerberos.writeFile(configurationService, path, contentStream, userName);
		} else
			HdfsUtilNonKerberos.writeFile(path, contentStream, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);

		return "";
	}

	public static String hdfs_deleteFile(String userName, ConfigurationService configurationService, String path)
			throws Exception {

		if (configurationService.kerberos_enabled) {
			HdfsUtilKerberos.deleteFile(configurationService, path, userName);
		} else
			HdfsUtilNonKerberos.deleteFile(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);

		// The result is always empty; a failed delete can only show up as an exception from the
		// backend.
		return "";
	}

	public static boolean hdfsIsFileAvailable(String userName, ConfigurationService configurationService, String path)
			throws Exception {
		boolean response = false;
		if (configurationService.kerberos_enabled) {
			response = HdfsUtilKerberos.isFileAvailable(configurationService, path, userName);
		} else
			response = HdfsUtilNonKerberos.isFileAvailable(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);

		return response;
	}

	public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService configurationService,
			String hdfsDir, String contents) throws Exception {

		if (configurationService.kerberos_enabled) {
			return HdfsUtilKerberos.writeToNewTempFileInDir(configurationService, hdfsDir, contents,
					configurationService.hadoop_HADOOP_CONF_DIR, userName);
		} else {
			// This non-Kerberos call takes no app_runOnCluster argument, unlike the other
			// non-Kerberos calls in this class.
			return HdfsUtilNonKerberos.writeToNewTempFileInDir(hdfsDir, contents, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
		}

	}

	/**
	 * actionType is forwarded to readFile unchanged in both branches.
	 */
	public static String hdfs_openFile(String userName, ConfigurationService configurationService, String path,
			String actionType) throws Exception {

		if (configurationService.kerberos_enabled) {
			return HdfsUtilKerberos.readFile(configurationService, path, userName, actionType);
		} else {
			return HdfsUtilNonKerberos.readFile(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, actionType, configurationService);
		}

	}

	public static String hdfsDownloadFile(String userName, ConfigurationService configurationService, String path)
			throws Exception {

		if (configurationService.kerberos_enabled) {
			return HdfsUtilKerberos.downloadFile(configurationService, path, userName);
		} else {
			return HdfsUtilNonKerberos.downloadFile(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
		}

	}

	/**
	 * Same backend dispatch as hdfsDownloadFile; the two differ only in how their map-based
	 * handlers prepare the path.
	 */
	public static String downloadFile(String userName, ConfigurationService configurationService, String path)
			throws Exception {

		if (configurationService.kerberos_enabled) {
			return HdfsUtilKerberos.downloadFile(configurationService, path, userName);
		} else {
			return HdfsUtilNonKerberos.downloadFile(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
		}

	}

	public static ArrayList<HdfsItem> hdfs_listEntries(String userName, ConfigurationService configurationService,
			String path) throws Exception {
		if (configurationService.kerberos_enabled) {
			return HdfsUtilKerberos.listEntries(configurationService, path, userName);
		} else {
			return HdfsUtilNonKerberos.listEntries(path, configurationService.app_runOnCluster, userName,
					configurationService.hadoop_HADOOP_CONF_DIR, configurationService);
		}

	}

	/**
	 * All request logging in this class goes through here at INFO level.
	 */
	private static void logInfo(String message) {

		logger.info(message);

	}

	public static String hdfsRenameMultipleFile(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {

		// selectedFilesName holds a list of names wrapped in one leading and one trailing
		// character, which are removed below.
		String filesName = parameters.get("selectedFilesName");
		String sourceFolderPath = parameters.get("selectedFilesFolder");
		String destinationFolderPath = parameters.get("destinationFolderPath");
		String method = parameters.get("method");

		logInfo("hdfsRenameMultipleFile METHOD PROCESSING... : userName : " + userName + " : path = " + filesName
				+ "destination path " + destinationFolderPath);

		boolean result = hdfsRenameMultipleFiles(userName, configurationService, filesName, sourceFolderPath,
				destinationFolderPath, method);
		String res = "";
		if (result) {
			res = "File Moved Successfully.";
			return "File Moved Successfully.";
		} else
			res = "Error";
		return res;
	}

	public static boolean hdfsRenameMultipleFiles(String userName, ConfigurationService configurationService,
			String filesName, String sourceFolderPath, String destinationFolderPath, String method) throws Exception {
		// response holds only the latest file's outcome; allMoved carries the combined result
		// across the loop.
		boolean response = false;
		boolean allMoved = true;

		String fileName = "";
		String sourceFilePath = "";
		String destinationFilePath = "";
		System.out.println(filesName + " selectedHdfsItem");
		// The first and last characters are removed, then the rest is split on commas: "[a.csv,
		// b.csv]" gives "a.csv" and " b.csv", and the names are trimmed when paths are built. "[]"
		// produces one empty name, which yields the bare folder path plus a separator. A value
		// shorter than two characters makes substring throw StringIndexOutOfBoundsException.
		fileName = filesName.substring(1, filesName.length() - 1);
		String[] fileNameArray = fileName.split(",");

		for (String fn : fileNameArray) {
			System.out.println(fn);

			// A backslash separator is used only when both folders contain a backslash; otherwise
			// "/" is used. For example, "/data/in" and "/data/out" with name "a.csv" give
			// "/data/in/a.csv" to "/data/out/a.csv".
			if (sourceFolderPath.contains("\\") && destinationFolderPath.contains("\\")) {
				sourceFilePath = sourceFolderPath + "\\" + fn.trim();
				destinationFilePath = destinationFolderPath + "\\" + fn.trim();
			} else {
				sourceFilePath = sourceFolderPath + "/" + fn.trim();
				destinationFilePath = destinationFolderPath + "/" + fn.trim();
			}
			if (configurationService.kerberos_enabled) {
				response = HdfsUtilKerberos.renameFile(configurationService, sourceFilePath, destinationFilePath,
						userName);
			} else {
				response = HdfsUtilNonKerberos.renameFile(sourceFilePath, destinationFilePath,
						configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR,
						method, configurationService);
				System.out.println(response);
			}
			// A failed move does not stop the loop, so every remaining file is still tried. The
			// method returns false if any single rename returned false.
			allMoved = allMoved && response;

		}
		return allMoved;
	}
}
