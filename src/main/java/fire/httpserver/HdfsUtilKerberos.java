package fire.httpserver;

import fire.dto.HdfsResponse;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HDFS operations on a Kerberos cluster. Each one runs inside doAs of the requesting user as a
 * proxy of the keytab login (UserUtil.getUserGroupInfoKerberos with hiveAuth true), on a
 * FileSystem built from core-site.xml and hdfs-site.xml of the Hadoop conf dir.
 */
public class HdfsUtilKerberos {
	private static final Logger logger = LoggerFactory.getLogger(HdfsUtilKerberos.class);

	private interface FsCall<T> {
		T run(FileSystem fs) throws Exception;
	}

	private static Configuration createConfiguration(String hadoopConfDir) {
		Configuration conf = new Configuration();
		conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
		conf.set("fs.file.impl", LocalFileSystem.class.getName());
		conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
		conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
		conf.set("hadoop.security.authentication", "kerberos");
		return conf;
	}

	/**
	 * Runs call as userName with a FileSystem of its own, closed afterwards (FileSystem.get would
	 * cache one instance per proxy user and never release it).
	 */
	private static <T> T runAsUser(ConfigurationService configurationService, String hadoopConfDir, String userName,
			FsCall<T> call) throws Exception {
		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
		try {
			return ugi.doAs((PrivilegedExceptionAction<T>) () -> {
				try (FileSystem fs = FileSystem.newInstance(createConfiguration(hadoopConfDir))) {
					return call.run(fs);
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			return null;
		}
	}

	private static <T> T runAsUser(ConfigurationService configurationService, String userName, FsCall<T> call)
			throws Exception {
		return runAsUser(configurationService, HadoopConfUtil.getHadoopConfDir(configurationService), userName, call);
	}

	public static ArrayList<HdfsItem> listEntries(ConfigurationService configurationService, String hdfsPath,
			String userName) throws Exception {
		logger.info("listEntries : " + hdfsPath);
		return runAsUser(configurationService, userName, fs -> {
			ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
			HdfsUtilCommon.fillArrayList(fs.listStatus(new Path(hdfsPath)), arrayList);
			return arrayList;
		});
	}

	/**
	 * actionType "fullContent" reads the whole file as text, "encodedContent" returns the whole file
	 * Base64-encoded, anything else returns the first 8 KB as text. A missing file gives "".
	 */
	public static String readFile(ConfigurationService configurationService, String filePath, String userName,
			String actionType) throws Exception {
		logger.info("readFile : " + filePath);
		return runAsUser(configurationService, userName, fs -> {
			Path path = new Path(filePath);
			if (!fs.exists(path)) {
				logger.warn("File does not exist: {}", filePath);
				return "";
			}
			try (FSDataInputStream in = fs.open(path)) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				if ("encodedContent".equals(actionType) || "fullContent".equals(actionType)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while ((bytesRead = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, bytesRead);
					}
					if ("encodedContent".equals(actionType)) {
						return Base64.getEncoder().encodeToString(bytes.toByteArray());
					}
					return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
				bytesRead = in.read(buffer);
				return bytesRead > 0 ? new String(buffer, 0, bytesRead, StandardCharsets.UTF_8) : "";
			}
		});
	}

	/** Refuses to overwrite an existing file. */
	public static void writeFile(ConfigurationService configurationService, String filePath, byte[] bytes,
			String userName) throws Exception {
		logger.info("writeFile : " + filePath);
		runAsUser(configurationService, userName, fs -> {
			Path path = new Path(filePath);
			if (fs.exists(path)) {
				throw new Exception("File already exists with name " + path.getName());
			}
			try (FSDataOutputStream stream = fs.create(path, false)) {
				stream.write(bytes);
			}
			return null;
		});
	}

	/** Refuses to overwrite an existing file. The stream is read to its end but not closed. */
	public static void writeFile(ConfigurationService configurationService, String filePath,
			InputStream inputStream, String userName) throws Exception {
		logger.info("writeFile : " + filePath);
		runAsUser(configurationService, userName, fs -> {
			Path path = new Path(filePath);
			if (fs.exists(path)) {
				throw new Exception("File already exists with name " + path.getName());
			}
			try (FSDataOutputStream stream = fs.create(path, false)) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					stream.write(buffer, 0, bytesRead);
				}
			}
			return null;
		});
	}

	/** Writes contents to a new file with a random UUID name in hdfsDir and returns its path. */
	public static String writeToNewTempFileInDir(ConfigurationService configurationService, String hdfsDir,
			String contents, String hadoopConfDir, String userName) throws Exception {
		logger.info("writeToNewTempFileInDir : " + hdfsDir + " " + hadoopConfDir);
		return runAsUser(configurationService, hadoopConfDir, userName, fs -> {
			String fullPath = hdfsDir + "/" + UUID.randomUUID().toString();
			try (BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fs.create(new Path(fullPath), false), StandardCharsets.UTF_8))) {
				writer.write(contents);
			}
			logger.info("Written to new file : " + fullPath);
			return fullPath;
		});
	}

	public static String createDir(ConfigurationService configurationService, String hdfsPath, String userName)
			throws Exception {
		logger.info("createDir : " + hdfsPath);
		return runAsUser(configurationService, userName, fs -> {
			Path path = new Path(hdfsPath);
			if (fs.exists(path)) {
				return path.getName() + " already exist";
			}
			fs.mkdirs(path);
			return "Created successfully";
		});
	}

	/** ownership is "owner:group". */
	public static String setOwnership(ConfigurationService configurationService, String hdfsPath, String userName,
			String ownership) throws Exception {
		logger.info("setOwnership : " + hdfsPath);
		return runAsUser(configurationService, userName, fs -> {
			Path path = new Path(hdfsPath);
			if (!fs.exists(path)) {
				return path.getName() + " does not exist";
			}
			String[] arr = ownership.split(":");
			fs.setOwner(path, arr[0], arr[1]);
			return "Owner change successfully";
		});
	}

	/** Deletes recursively; a missing path is not an error. */
	public static void deleteFile(ConfigurationService configurationService, String hdfsPath, String userName)
			throws Exception {
		logger.info("deleteFile : " + hdfsPath);
		runAsUser(configurationService, userName, fs -> {
			Path path = new Path(hdfsPath);
			if (fs.exists(path)) {
				fs.delete(path, true);
			}
			return null;
		});
	}

	public static boolean isFileAvailable(ConfigurationService configurationService, String hdfsPath,
			String userName) throws Exception {
		HdfsResponse response = new HdfsResponse();
		runAsUser(configurationService, userName, fs -> {
			response.setFileAvailable(fs.exists(new Path(hdfsPath)));
			return null;
		});
		return response.isFileAvailable();
	}

	/** False when the source does not exist or HDFS refuses the rename. */
	public static boolean renameFile(ConfigurationService configurationService, String sourceFile,
			String destinationFile, String userName) throws Exception {
		HdfsResponse response = new HdfsResponse();
		runAsUser(configurationService, userName, fs -> {
			Path source = new Path(sourceFile);
			if (fs.exists(source)) {
				response.setRenamed(fs.rename(source, new Path(destinationFile)));
			}
			return null;
		});
		return response.isRenamed();
	}

	/**
	 * permissions is symbolic, e.g. "rwxr-x---". A missing file gives a response with
	 * booleanResponse false and a message.
	 */
	public static HdfsResponse hdfsChangeFilePermission(ConfigurationService configurationService, String sourceFile,
			String userName, String permissions) throws Exception {
		// Validates the nine-character form before anything is changed.
		PosixFilePermissions.fromString(permissions);
		HdfsResponse response = new HdfsResponse();
		runAsUser(configurationService, userName, fs -> {
			Path path = new Path(sourceFile);
			if (!fs.exists(path)) {
				response.setMessage("File does not exist: " + sourceFile);
				return null;
			}
			fs.setPermission(path, FsPermission.valueOf("-" + permissions));
			response.setBooleanResponse(true);
			return null;
		});
		return response;
	}

	/** Copies the file into a new directory under java.io.tmpdir and returns the local copy's path. */
	public static String downloadFile(ConfigurationService configurationService, String filePath, String userName)
			throws Exception {
		logger.info("downloadFile path {}", filePath);
		return runAsUser(configurationService, userName, fs -> {
			Path path = new Path(filePath);
			if (!fs.exists(path)) {
				throw new Exception("File does not exist");
			}
			String localPath = Files.createTempDirectory("hdfs-download").toString() + File.separator + path.getName();
			fs.copyToLocalFile(false, path, new Path(localPath), true);
			logger.info("Downloaded temp file path {}", localPath);
			return localPath;
		});
	}
}
