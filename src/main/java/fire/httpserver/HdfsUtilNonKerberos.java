/*
 * Provides file operations (list, read, write, create directory, change owner or permissions,
 * delete, rename, check existence, download) over three back ends, chosen from runOnCluster and
 * configurationService.azure_enabled: an Azure ABFS store when not on the cluster with Azure
 * enabled, the local disk when not on the cluster otherwise, and HDFS on the cluster. Most public
 * methods repeat that three-way test at their start. Cluster branches run inside
 * UserGroupInformation.doAs for userName, so HDFS calls act as that user. Remote branches build
 * their Hadoop Configuration through createConfiguration. Because each doAs action returns Void,
 * results leave it through captured mutable holders (StringBuilder, HdfsResponse, list, map), and
 * errors go to NestedExceptionUtil.handleNestedException.
 */
package fire.httpserver;

import fire.dto.HdfsResponse;

import allara.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsUtilNonKerberos {
	private static final Logger logger = LoggerFactory.getLogger(HdfsUtilNonKerberos.class);

    /**
     * Builds the Hadoop Configuration for the selected back end: ABFS OAuth keys when off the
     * cluster with Azure enabled, a bare Configuration when off the cluster otherwise, and HDFS
     * settings from hadoopConfDir on the cluster. Callers that pass runOnCluster false with Azure
     * disabled therefore get whatever default file system a plain Configuration resolves to.
     */
    private static Configuration createConfiguration(boolean runOnCluster, String hadoopConfDir,
            ConfigurationService configurationService) {
        Configuration conf = new Configuration();

        // The client id is passed through StringUtil.maskString before logging; the home directory
        // and endpoint are logged as they are.
        if (!runOnCluster && configurationService.azure_enabled) {
            logger.info(
                    "Configuration Details - runOnCluster: {}, azureEnabled: {}, azureHomeDir: {}, clientId: {}, endpoint: {}",
                    runOnCluster, configurationService.azure_enabled, configurationService.azure_homeDir,
                    StringUtil.maskString(configurationService.azure_client_id),
                    configurationService.azure_endpoint_url);

            // servicePrincipal uses the client-credentials token provider, which needs client id,
            // secret and endpoint all set below.
            if ("servicePrincipal".equals(configurationService.azure_access_type)) {
                // Returning before fs.defaultFS is set means FileSystem.get falls back to the
                // default file system rather than the ABFS account.
                if (configurationService.azure_homeDir.isEmpty()) {
                    logger.info("Azure HomeDir is Empty and type is servicePrincipal ");
                    return conf;
                }

                // With fs.defaultFS pointing at azure_homeDir, scheme-less paths such as "/data/x"
                // passed by callers resolve against that store.
                conf.set("fs.defaultFS", configurationService.azure_homeDir);
                conf.set("fs.azure.account.auth.type", "OAuth");
                conf.set("fs.azure.account.oauth.provider.type",
                        "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider");
                conf.set("fs.azure.account.oauth2.client.id", configurationService.azure_client_id);
                conf.set("fs.azure.account.oauth2.client.secret", configurationService.azure_client_secret_key);
                conf.set("fs.azure.account.oauth2.client.endpoint", configurationService.azure_endpoint_url);

            } else if ("managedIdentity".equals(configurationService.azure_access_type)) {
                if (configurationService.azure_homeDir.isEmpty()) {
                    logger.info("Azure HomeDir is Empty and type is managedIdentity ");
                    return conf;
                }

                // managedIdentity takes its token from the MSI provider, with azure_endpoint_url
                // used as the MSI endpoint instead of an OAuth client endpoint.
                conf.set("fs.defaultFS", configurationService.azure_homeDir);
                conf.set("fs.azure.account.oauth2.msi.endpoint", configurationService.azure_endpoint_url);
                conf.set("fs.azure.account.oauth.provider.type",
                        "org.apache.hadoop.fs.azurebfs.oauth2.MsiTokenProvider");
                conf.set("fs.azure.account.auth.type", "OAuth");
                conf.set("fs.azure.account.oauth2.msi.tenant", "");
                conf.set("fs.azure.account.oauth2.client.id", "");
            }

            // Any access type other than the two handled above reaches here with no ABFS keys and
            // no fs.defaultFS set.
            return conf;
        } else if (!runOnCluster) {
            return conf;
        }

        // Naming the implementation classes explicitly binds the hdfs and file schemes to these
        // classes, whatever the classpath's service registrations say.
        conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        conf.set("fs.file.impl", LocalFileSystem.class.getName());
        // Resources given as a Path are read from the local disk when the Configuration is first
        // used; the later resource wins on a shared key, so hdfs-site.xml overrides core-site.xml.
        conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
        conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));

        return conf;
    }

	/**
	 * Returns one item when path is a visible regular file, otherwise one item per visible child
	 * of the directory. A missing path, a hidden file or anything listFiles cannot read gives an
	 * empty list, because listFiles then returns null. Owner, group and permissions default to "",
	 * "" and "NA" when they can't be read, for example on a non-POSIX file system.
	 */
	public static ArrayList<HdfsItem> listEntriesLocal(String path) {
		ArrayList<HdfsItem> arrayList = new ArrayList<>();
		File pathFile = new File(path);
		String ownerStr = "";
		String permissions = "NA";
		String group = "";

		// A hidden file skips this branch and falls through to listFiles, which returns null for a
		// non-directory, so it yields an empty list.
		if (pathFile.isFile() && !pathFile.isHidden()) {
			try {
				FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(pathFile.toPath(),
						FileOwnerAttributeView.class);
				UserPrincipal owner;
				owner = ownerAttributeView.getOwner();
				ownerStr = owner.getName();
				PosixFileAttributes posixAttrs = Files.readAttributes(pathFile.toPath(), PosixFileAttributes.class);
				// read the group name
				GroupPrincipal groupPrincipal = posixAttrs.group();
				group = groupPrincipal.getName();
				// permissions

				Set<PosixFilePermission> posixFilePermissions = posixAttrs.permissions();
				// toString gives the nine-character symbolic form, for example "rw-r--r--" for a
				// file mode of 644.
				permissions = PosixFilePermissions.toString(posixFilePermissions);

			} catch (Exception ex) {
				logger.error(ex.getMessage());
			}
			HdfsItem item = new HdfsItem(pathFile.getName(), pathFile.getPath(), pathFile.length(), pathFile.isDirectory(),
					ownerStr, group, pathFile.lastModified(), permissions);
			arrayList.add(item);
			return arrayList;
		}

		File[] files = pathFile.listFiles();

		if (files == null) {
			return arrayList;
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!files[i].isHidden()) {
				// Reset per entry so that a failure on one child doesn't carry the previous
				// child's owner, group or permissions onto it.
				ownerStr = "";
				group = "";
				permissions = "NA";
				try {
					FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(file.toPath(),
							FileOwnerAttributeView.class);
					UserPrincipal owner;
					owner = ownerAttributeView.getOwner();
					ownerStr = owner.getName();
					PosixFileAttributes posixAttrs = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
					// read the group name
					GroupPrincipal groupPrincipal = posixAttrs.group();
					group = groupPrincipal.getName();
					// permissions
					Set<PosixFilePermission> posixFilePermissions = posixAttrs.permissions();
					permissions = PosixFilePermissions.toString(posixFilePermissions);

				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
				HdfsItem item = new HdfsItem(file.getName(), file.getPath(), file.length(), file.isDirectory(), ownerStr,
						group, file.lastModified(), permissions);
				arrayList.add(item);
			}
		}
		return arrayList;
	}

	/**
	 * Sums the lengths of all regular files under dir by recursing into every entry that is not a
	 * regular file. For example, a directory holding a.txt of 10 bytes and sub/b.txt of 5 bytes
	 * gives 15. A path that is neither file nor directory, such as a missing one, counts 0, and an
	 * unreadable directory contributes 0 through the empty-array fallback.
	 */
	public static long getFolderSize(File dir) {
		long size = 0;
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files != null ? files : new File[0]) {
				if (file.isFile()) {
					size += file.length();
				} else
					size += getFolderSize(file);
			}
		} else if (dir.isFile()) {
			size += dir.length();
		}
		return size;
	}

    /**
     * ABFS listings go straight to listEntriesAbfs without doAs, and local listings to
     * listEntriesLocal. Only the cluster branch lists through HDFS as userName. If
     * handleNestedException returns instead of throwing, the caller gets whatever arrayList holds,
     * possibly empty.
     */
    public static ArrayList<HdfsItem> listEntries(String hdfsPath, boolean runOnCluster, String userName,
            String hadoopConfDir, ConfigurationService configurationService) throws Exception {

        logger.info("listEntries : " + hdfsPath + " " + hadoopConfDir);

        if (!runOnCluster && configurationService.azure_enabled) {
            logger.info("runOnCluster: {} azureEnabled: {} azureHomeDir: {} ", runOnCluster,
                    configurationService.azure_enabled, configurationService.azure_homeDir);
            return listEntriesAbfs(hdfsPath, runOnCluster, hadoopConfDir, configurationService);
        } else if (!runOnCluster) {
            return listEntriesLocal(hdfsPath);
        }

        ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            // arrayList is filled inside run because the action returns Void;
            // HdfsUtilCommon.fillArrayList turns each FileStatus into an HdfsItem.
            ugi.doAs(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {
                    Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir,
                            configurationService);
                    // FileSystem.get returns an instance cached by scheme, authority and current
                    // user, which is why it is fetched inside doAs: the cached instance then
                    // belongs to userName.
                    FileSystem fs = FileSystem.get(configuration);
                    Path path = new Path(hdfsPath);
                    FileStatus[] status = fs.listStatus(path);
                    HdfsUtilCommon.fillArrayList(status, arrayList);
                    return null;
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return arrayList;
    }

    /**
     * actionType selects the result: "encodedContent" returns the whole file as Base64,
     * "fullContent" returns the whole file decoded as UTF-8, and any other value, including null,
     * returns only a preview from a single read of up to 8192 bytes. A missing file gives null in
     * the ABFS branch but "" in the HDFS branch, since the lambda's early return leaves result
     * empty. ABFS errors are logged and rethrown, while HDFS errors go to handleNestedException.
     */
    public static String readFile(String filePath, boolean runOnCluster, String userName, String hadoopConfDir,
            String actionType, ConfigurationService configurationService) throws Exception {
        StringBuilder result = new StringBuilder();
    
        if (!runOnCluster && configurationService.azure_enabled) {
            logger.info("Reading ABFS file (runOnCluster={}, azureEnabled={}, azureHomeDir={})",
                    runOnCluster, configurationService.azure_enabled, configurationService.azure_homeDir);
    
            try {
                Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
                FileSystem fs = FileSystem.get(configuration);
                Path path = new Path(filePath);
    
                if (!fs.exists(path)) {
                    logger.warn("File does not exist: {}", filePath);
                    return null;
                }
    
                try (FSDataInputStream in = fs.open(path)) {
                    if ("encodedContent".equals(actionType)) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        Base64.Encoder encoder = Base64.getEncoder();
    
                        // The wrapper encodes while copying; closing it at the end of this block
                        // writes the final padding, so byteArrayOutputStream is read only
                        // afterward. For example, 4 input bytes become 8 characters ending in
                        // "==".
                        try (OutputStream base64OutputStream = encoder.wrap(byteArrayOutputStream)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                base64OutputStream.write(buffer, 0, bytesRead);
                            }
                        }
    
                        return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
                    } else {
                        byte[] buffer = new byte[8192];
                        int numBytes;
                        if ("fullContent".equals(actionType)) {
                            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                            while ((numBytes = in.read(buffer)) != -1) {
                                contentStream.write(buffer, 0, numBytes);
                            }
                            result.append(contentStream.toString(StandardCharsets.UTF_8.name()));
                        } else if ((numBytes = in.read(buffer)) > 0) {
                            result.append(new String(buffer, 0, numBytes, StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("Error reading from Azure ABFS: {}", ex.getMessage(), ex);
                throw ex;
            }
    
            return result.toString();
        }
    
        // Local file read
        if (!runOnCluster) {
            // readFileLocal uses a 5120-byte preview and the platform default charset, so its
            // output can differ from the remote branches for the same file.
            return readFileLocal(filePath, actionType);
        }
    
        // HDFS read
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            // The cast picks the PrivilegedExceptionAction overload of doAs; without it the lambda
            // would match both doAs overloads.
            ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
                FileSystem fs = FileSystem.get(configuration);
                Path path = new Path(filePath);
    
                if (!fs.exists(path)) {
                    logger.warn("File does not exist: {}", filePath);
                    return null;
                }
    
                try (FSDataInputStream in = fs.open(path)) {
                    // This branch collects all raw bytes first and encodes them in one call,
                    // giving the same text as the streaming ABFS variant but holding both the
                    // bytes and the Base64 string in memory.
                    if ("encodedContent".equals(actionType)) {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        byte[] temp = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(temp)) != -1) {
                            byteStream.write(temp, 0, bytesRead);
                        }
    
                        byte[] bytes = byteStream.toByteArray();
                        String encoded = Base64.getEncoder().encodeToString(bytes);
                        result.append(encoded);
                        return null;
                    } else {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        if ("fullContent".equals(actionType)) {
                            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                            while ((bytesRead = in.read(buffer)) != -1) {
                                contentStream.write(buffer, 0, bytesRead);
                            }
                            result.append(contentStream.toString(StandardCharsets.UTF_8.name()));
                        } else if ((bytesRead = in.read(buffer)) > 0) {
                            result.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                        }
                    }
                }
                return null;
            });
            return result.toString();
        } catch (Exception ex) {
            logger.error("Error reading from HDFS: {}", ex.getMessage(), ex);
            NestedExceptionUtil.handleNestedException(ex);
            // Reached only when handleNestedException returns without throwing.
            return "";
        }
    }
    
	
	/** Writes the content of a new file. */
	private interface OutputWriter {
		/**
		 * Gets the freshly created stream; writeNewFile closes it after this returns or throws.
		 */
		void write(FSDataOutputStream stream) throws IOException;
	}

	/**
	 * Creates filePath on its own FileSystem instance of the configuration and lets writer fill it;
	 * an existing file is refused. The stream and the FileSystem are closed.
	 */
	private static void writeNewFile(Configuration configuration, String filePath, OutputWriter writer) throws Exception {
		// newInstance gives an uncached instance, so closing it in the finally leaves alone the
		// shared instance that other methods get from FileSystem.get.
		FileSystem fs = FileSystem.newInstance(configuration);
		try {
			Path path = new Path(filePath);
			if (fs.exists(path)) {
				logger.info("File already exists");
				throw new Exception("File already exists with name " + path.getName());
			}
			// Since existence was just ruled out, the overwrite flag only matters if the path
			// appears between the check and this call.
			FSDataOutputStream stream = fs.create(path, true);
			try {
				writer.write(stream);
			} finally {
				stream.close();
			}
		} finally {
			fs.close();
		}
	}

	/**
	 * Writes bytes to a new file and refuses to replace an existing one in all three back ends.
	 * ABFS writes directly, the local disk goes through writeFileLocal, and HDFS writes inside
	 * doAs, where an existing-file error is passed to handleNestedException.
	 */
	public static void writeFile(String filePath, byte[] bytes, boolean runOnCluster, String userName,
			String hadoopConfDir, ConfigurationService configurationService) throws Exception {

        if (!runOnCluster && configurationService.azure_enabled) {
            logger.info("write a Abfs file");
            writeNewFile(createConfiguration(runOnCluster, hadoopConfDir, configurationService), filePath, stream -> stream.write(bytes));
            return;
        } else if (!runOnCluster) {
            writeFileLocal(filePath, bytes);
            return;
        }

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					writeNewFile(createConfiguration(runOnCluster, hadoopConfDir, configurationService), filePath, stream -> stream.write(bytes));
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Copies inputStream to a new file in 1024-byte chunks. The copy lambda is built once and
	 * shared by the ABFS and HDFS branches. Unlike the remote branches, the local branch deletes
	 * and replaces an existing file instead of refusing it. inputStream is read to its end but not
	 * closed here.
	 */
	public static void writeFile(String filePath, InputStream inputStream, boolean runOnCluster, String userName,
			String hadoopConfDir, ConfigurationService configurationService) throws Exception {
        OutputWriter copy = stream -> {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }
        };

        if (!runOnCluster && configurationService.azure_enabled) {
            logger.info("write a Abfs file");
            writeNewFile(createConfiguration(runOnCluster, hadoopConfDir, configurationService), filePath, copy);
            return;
        } else if (!runOnCluster) {
            writeFileLocal(filePath, inputStream);
            return;
        }

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					writeNewFile(createConfiguration(runOnCluster, hadoopConfDir, configurationService), filePath, copy);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Only two cases are split here: local when both runOnCluster and azure_enabled are false, and
	 * otherwise doAs for userName. In the Azure case the doAs branch still gets the ABFS
	 * Configuration from createConfiguration. OutputStreamWriter is built without a charset, so
	 * remote contents use the JVM default charset, while writeFileLocal writes UTF-8.
	 */
	public static void writeFile(String filePath, String contents, boolean runOnCluster, String userName,
			String hadoopConfDir, ConfigurationService configurationService) throws Exception {

		if (!runOnCluster && !configurationService.azure_enabled) {
			writeFileLocal(filePath, contents);
			return;
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);

					FileSystem fs = FileSystem.get(configuration);
					Path path = new Path(filePath);

					if (fs.exists(path)) {
						logger.info("File already exists");
						// Thrown inside run, this reaches handleNestedException below rather than
						// the caller directly.
						throw new Exception("File already exists ");
					}

					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
					br.write(contents);
					// Closing the writer also closes the underlying create stream, so the data is
					// flushed and the file is complete before the file system is closed on the
					// next line.
					br.close();
					fs.close();
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Refuses an existing path. The parent directory must already exist, or the FileOutputStream
	 * constructor throws FileNotFoundException.
	 */
	public static void writeFileLocal(String path, byte[] bytes) throws Exception {

		DataOutputStream dataOutputStream = null;

		try {
			File file = new File(path);

			if (file.exists()) {
				throw new Exception("File already exist with name " + file.getName());
			}

			dataOutputStream = new DataOutputStream(new FileOutputStream(path));
			dataOutputStream.write(bytes);
		} finally {
			if (dataOutputStream != null)
				dataOutputStream.close();
		}
	}

	/**
	 * Forward slashes are turned into the platform separator, missing parent directories are
	 * created and an existing file is deleted before copying. The path must contain at least one
	 * separator: without one, lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException. For example, on Windows "out/a.bin" becomes "out\a.bin"
	 * with folder "out".
	 */
	public static void writeFileLocal(String path, InputStream inputStream) throws Exception {

		DataOutputStream dataOutputStream = null;

		try {
			path = path.replace("/", File.separator);

			String folderPath = path.substring(0, path.lastIndexOf(File.separator));
			File folder = new File(folderPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(path);

			if (file.exists()) {
				file.delete();
			}

			dataOutputStream = new DataOutputStream(new FileOutputStream(path));

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				dataOutputStream.write(buffer, 0, bytesRead);
			}

		} finally {
			if (dataOutputStream != null)
				dataOutputStream.close();
		}
	}

	/**
	 * Encodes contents as UTF-8 and, like the byte[] variant, refuses an existing path and needs
	 * the parent directory to exist.
	 */
	public static void writeFileLocal(String path, String contents) throws Exception {
		DataOutputStream dataOutputStream = null;

		try {
			File file = new File(path);

			if (file.exists()) {
				throw new Exception("File already exist with name " + file.getName());
			}

			dataOutputStream = new DataOutputStream(new FileOutputStream(path));
			dataOutputStream.write(contents.getBytes(StandardCharsets.UTF_8));
		} finally {
			if (dataOutputStream != null)
				dataOutputStream.close();
		}
	}

	/**
	 * Supports the same three actionType modes as readFile, checking "fullContent" first. The full
	 * and preview modes decode with the platform default charset, and the preview takes one read
	 * of at most 5120 bytes. Any IOException, including a missing file, is logged and gives "" or
	 * whatever was appended before it.
	 */
	public static String readFileLocal(String path, String actionType) {
		StringBuilder result = new StringBuilder();
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(path))) {
			if ("fullContent".equals(actionType)) {
				byte[] buffer = new byte[5 * 1024];
				int numBytes;
				ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
				while ((numBytes = inputStream.read(buffer)) != -1) {
					contentStream.write(buffer, 0, numBytes);
				}
				result.append(contentStream.toString());
			} else {
				if ("encodedContent".equals(actionType)) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Encode to base64 using streaming
					Base64.Encoder encoder = Base64.getEncoder();
					try (OutputStream base64OutputStream = encoder.wrap(byteArrayOutputStream)) {
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							base64OutputStream.write(buffer, 0, bytesRead);
						}
					}
					// Get the base64 string
					return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
				} else {
					byte[] buffer = new byte[5 * 1024];
					int numBytes;
					if ((numBytes = inputStream.read(buffer)) > 0) {
						result.append(new String(buffer, 0, numBytes));
					}
				}
			}
		} catch (IOException e) {
			logger.error("Error reading file '{}': {}", path, e.getMessage(), e);
		}
		return result.toString();
	}

	/**
	 * Copies a local file into a fresh temporary directory under its own name and returns the
	 * copy's absolute path. A missing source throws FileNotFoundException before any temporary
	 * directory is made. Nothing here deletes the copy or its directory.
	 */
	public static String downloadFileFromLocal(String path) throws Exception {
		DataInputStream dataInputStream = null;
		FileOutputStream out = null;
		File sourceFile = new File(path);
		if (!sourceFile.exists()) {
			throw new FileNotFoundException("File not found at " + path);
		}
		// A new directory for each call keeps two downloads of files with the same name from
		// overwriting each other.
		String destinationAbsolutePath = Files.createTempDirectory("hdfs-download").toString() + File.separator + sourceFile.getName();
		try {
			dataInputStream = new DataInputStream(new FileInputStream(sourceFile));
			out = new FileOutputStream(destinationAbsolutePath);
			byte[] bytes = new byte[4096];
			int tmp;
			while ((tmp = dataInputStream.read(bytes)) != -1) {
				out.write(bytes, 0, tmp);
			}
			out.flush();
			logger.info("Download source file path {}", path);
			logger.info("Downloaded temp file path {}", destinationAbsolutePath);
		} catch (IOException e) {
			logger.error("Error while reading file for download " + e.getMessage());
			throw e;
		} finally {
			// Both streams are closed in the finally block, so a failed copy still releases them,
			// and the partial copy is left on disk.
			if (dataInputStream != null) {
				dataInputStream.close();
			}
			if (out != null) {
				out.close();
			}
		}
		return destinationAbsolutePath;
	}

	/**
	 * Returns "<name> already exist" or "Created successfully"; for example, an existing
	 * "/data/reports" gives "reports already exist". ABFS runs outside doAs, and every other case,
	 * including off-cluster without Azure, runs inside doAs with createConfiguration's result.
	 * mkdirs also creates missing parent directories.
	 */
	public static String createDir(String hdfsPath, boolean runOnCluster, String userName, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {
		logger.info("createDir : " + hdfsPath + " " + hadoopConfDir);
		StringBuilder messageBldr = new StringBuilder();
		if (!runOnCluster && configurationService.azure_enabled) {
			logger.info("createDir in Abfs");
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path newFolderPath = new Path(hdfsPath);
			if (fs.exists(newFolderPath)) {
				messageBldr.append(newFolderPath.getName()).append(" already exist");
				return messageBldr.toString();
			}
			fs.mkdirs(newFolderPath);
			messageBldr.append("Created successfully");
			return messageBldr.toString();
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path newFolderPath = new Path(hdfsPath);
					if (fs.exists(newFolderPath)) {
						messageBldr.append(newFolderPath.getName()).append(" already exist");
						return null;
					}

					fs.mkdirs(newFolderPath);
					messageBldr.append("Created successfully");
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * ownership is "owner:group", for example "etl:analysts", split on ':' into owner arr[0] and
	 * group arr[1]; a value without ':' throws ArrayIndexOutOfBoundsException, and parts after a
	 * second ':' are ignored. For a missing path the ABFS branch returns null while the cluster
	 * branch returns "<name> does not exist".
	 */
	public static String setOwnership(String hdfsPath, String ownership, boolean runOnCluster, String userName,
			String hadoopConfDir, ConfigurationService configurationService) throws Exception {
		logger.info("setOwnership : " + hdfsPath + " " + hadoopConfDir);
		StringBuilder messageBldr = new StringBuilder();
		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path folderPath = new Path(hdfsPath);
			if (!fs.exists(folderPath)) {
				messageBldr.append(folderPath.getName()).append(" does not exist");
				return null;
			}
			String[] arr = ownership.split(":");
			fs.setOwner(folderPath, arr[0], arr[1]);
			messageBldr.append("Owner change successfully");
			return messageBldr.toString();
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path folderPath = new Path(hdfsPath);
					if (!fs.exists(folderPath)) {
						messageBldr.append(folderPath.getName()).append(" does not exist");
						return null;
					}

					String[] arr = ownership.split(":");
					fs.setOwner(folderPath, arr[0], arr[1]);
					messageBldr.append("Owner change successfully");
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * Deletes recursively, so a directory goes with all its contents. A missing path throws in the
	 * ABFS branch but returns quietly in the cluster branch.
	 */
	public static void deleteFile(String hdfsPath, boolean runOnCluster, String userName, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {
		logger.info("deleteFile : " + hdfsPath + " " + hadoopConfDir);
		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path newFilePath = new Path(hdfsPath);
			if (fs.exists(newFilePath)) {
				fs.delete(newFilePath, true);
				return;
			}
			throw new Exception("File is Not Exixt: " + hdfsPath);
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path newFilePath = new Path(hdfsPath);
					if (!fs.exists(newFilePath)) {
						return null;
					}

					fs.delete(newFilePath, true);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * HdfsResponse serves as a mutable holder so run can pass the flag out. The result keeps
	 * HdfsResponse's initial value unless the path is found, or if handleNestedException returns
	 * after an error.
	 */
	public static boolean isFileAvailable(String hdfsPath, boolean runOnCluster, String userName, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {

		HdfsResponse response = new HdfsResponse();

		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path newFilePath = new Path(hdfsPath);
			if (fs.exists(newFilePath)) {
				response.setFileAvailable(true);
				return response.isFileAvailable();
			}
			return response.isFileAvailable();
		}

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {

					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path filePath = new Path(hdfsPath);
					if (fs.exists(filePath)) {
						response.setFileAvailable(true);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return response.isFileAvailable();
	}

	/**
	 * Renames sourceFile to destinationFile and reports whether Hadoop's rename returned true. A
	 * missing source leaves the flag at its initial value. Under the usual Hadoop rename rules, an
	 * existing destination directory receives the source inside it instead of being replaced.
	 */
	public static boolean renameFile(String sourceFile, String destinationFile, boolean runOnCluster, String userName,
			String hadoopConfDir, String method, ConfigurationService configurationService) throws Exception {

		HdfsResponse response = new HdfsResponse();

		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path sourceFilePath = new Path(sourceFile);
			Path renameFilePath = new Path(destinationFile);
			if (fs.exists(sourceFilePath)) {
				boolean isRenamed = fs.rename(sourceFilePath, renameFilePath);
				response.setRenamed(isRenamed);
			}
			return response.isRenamed();
		}

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {

					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path sourceFilePath = new Path(sourceFile);
					Path renameFilePath = new Path(destinationFile);

					// With method "move", for example /in/a.csv to /archive/a.csv, /archive must
					// already exist. Otherwise a message is set on response, but only the boolean
					// is returned. The ABFS branch above ignores method, and method must be
					// non-null here.
					if (method.equals("move")) {
						logger.info("inside the move method");

						Path parent = renameFilePath.getParent();
						logger.info(parent.toString());
						if (fs.exists(sourceFilePath) && fs.exists(parent)) {
							boolean isRenamed = fs.rename(sourceFilePath, renameFilePath);
							response.setRenamed(isRenamed);
						} else {
							response.setMessage("Please Enter Valid Destination file");
						}
					} else {
						if (fs.exists(sourceFilePath)) {
							boolean isRenamed = fs.rename(sourceFilePath, renameFilePath);
							response.setRenamed(isRenamed);
						}
					}
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return response.isRenamed();
	}

	/**
	 * permissions is the nine-character symbolic form such as "rw-r-----".
	 * PosixFilePermissions.fromString rejects anything else with IllegalArgumentException, and
	 * FsPermission.valueOf needs a leading file-type character, hence the "-" prefix: "-rw-r-----"
	 * means mode 640. fs.access throws when the current user lacks write access, so no change is
	 * made. A missing path returns null in the ABFS branch and an unmarked response in the cluster
	 * branch.
	 */
	public static HdfsResponse hdfsChangeFilePermission(String sourceFile, boolean runOnCluster, String userName,
			String hadoopConfDir, String permissions, ConfigurationService configurationService) throws Exception {
		HdfsResponse response = new HdfsResponse();

		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path filePath = new Path(sourceFile);
			if (!fs.exists(filePath)) {
				return null;
			}

			fs.access(filePath, FsAction.WRITE);
			Set<PosixFilePermission> posixFilepermissions = PosixFilePermissions.fromString(permissions);
			fs.setPermission(filePath, FsPermission.valueOf("-" + permissions));
			response.setBooleanResponse(true);
			return response;
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {

					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path filePath = new Path(sourceFile);
					if (!fs.exists(filePath)) {
						return null;
					}

					fs.access(filePath, FsAction.WRITE);

					Set<PosixFilePermission> posixFilepermissions = PosixFilePermissions.fromString(permissions);
					fs.setPermission(filePath, FsPermission.valueOf("-" + permissions));
					response.setBooleanResponse(true);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			// Reached only when handleNestedException returns; the message is taken from the
			// exception's cause rather than the exception itself.
			response.setMessage(ex.getCause().getMessage());
		}
		return response;
	}

	/**
	 * Always uses the cluster Configuration, because createConfiguration is called with true
	 * whatever the deployment. It writes contents to a new file named by a random UUID under
	 * hdfsDir and returns that path, for example "/tmp/jobs/<uuid>". The path is recorded before
	 * the existence check, so if the name already exists the returned path names that file and
	 * nothing is written. null is returned only when handleNestedException returns after an error.
	 */
	public static String writeToNewTempFileInDir(String hdfsDir, String contents, String userName, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {
		logger.info("writeToNewTempFileInDir : " + hdfsDir + " " + hadoopConfDir);
		try {
			// StringBuffer is the holder that carries the chosen path out of run.
			StringBuffer absolutePath = new StringBuffer();
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(true, hadoopConfDir, configurationService);

					FileSystem fs = FileSystem.get(configuration);
					String fileName = UUID.randomUUID().toString();
					String fullPath = hdfsDir + "/" + fileName;
					Path path = new Path(fullPath);
					absolutePath.append(fullPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						return null;
					}

					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
					br.write(contents);
					br.close();
					logger.info("Written to new file : " + path.toString());
					fs.close();
					return null;
				}
			});
			return absolutePath.toString();
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return null;
	}

	/**
	 * Copies the file into a fresh local temporary directory and returns that directory plus
	 * separator plus the file name. ABFS runs outside doAs, the local disk goes through
	 * downloadFileFromLocal, and HDFS runs inside doAs with a map as the result holder. On the
	 * cluster a missing file throws inside run; if handleNestedException then returns, the map is
	 * empty and the result is null.
	 */
	public static String downloadFile(String filePath, boolean runOnCluster, String userName, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {
		logger.info("downloadFile path {}", filePath);

		if (!runOnCluster && configurationService.azure_enabled) {
			Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
			FileSystem fs = FileSystem.get(configuration);
			Path path = new Path(filePath);

			if (!fs.exists(path)) {
				throw new Exception("File does not exist");
			}

			FSDataInputStream in = fs.open(path);
			String destinationFilePath = Files.createTempDirectory("hdfs-download").toString();
			try {
				// copyToLocalFile into an existing directory places the file inside it under its
				// own name, which is why the returned path appends path.getName().
				fs.copyToLocalFile(path, new Path(destinationFilePath));
			} finally {
				in.close();
			}
			fs.close();

			return destinationFilePath + File.separator + path.getName();
		}

		if (!runOnCluster) {
			return downloadFileFromLocal(filePath);
		}

		Map<String, String> downloadFileInfo = new HashMap<>();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);
					FileSystem fs = FileSystem.get(configuration);
					Path path = new Path(filePath);

					if (!fs.exists(path)) {
						throw new Exception("File does not exist");
					}

					FSDataInputStream in = fs.open(path);

					String destinationFilePath = Files.createTempDirectory("hdfs-download").toString();

					try {
						fs.copyToLocalFile(path, new Path(destinationFilePath));
						// The map is the holder that carries the path out of run; it stays empty
						// when the copy throws.
						downloadFileInfo.put("DOWNLOADED_FILE_PATH", destinationFilePath + File.separator + path.getName());
					} finally {
						in.close();
					}

					fs.close();

					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return downloadFileInfo.get("DOWNLOADED_FILE_PATH");
	}

	/**
	 * Returns the symbolic permissions such as "rw-r--r--", or "NA" when reading fails with an
	 * IOException. On a file system without POSIX attributes, readAttributes throws
	 * UnsupportedOperationException, which is not caught here.
	 */
	public String getFilePermissions(File file) {

		String permissions = "NA";
		try {
			Set<PosixFilePermission> posixFilePermissions = Files
					.readAttributes(file.toPath(), PosixFileAttributes.class).permissions();
			permissions = PosixFilePermissions.toString(posixFilePermissions);
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return permissions;
	}

	/**
	 * Lists hdfsPath on the ABFS store through an uncached FileSystem that try-with-resources
	 * closes after the listing. Any failure is logged and rethrown as a plain Exception that
	 * carries only the original message. Its only caller passes runOnCluster as false, so
	 * createConfiguration returns the ABFS settings.
	 */
	private static ArrayList<HdfsItem> listEntriesAbfs(String hdfsPath, boolean runOnCluster, String hadoopConfDir,
			ConfigurationService configurationService) throws Exception {
		ArrayList<HdfsItem> arrayList = new ArrayList<>();
		logger.info("Listing the abfs dir with listEntriesLocal {}", hdfsPath);
		Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir, configurationService);

		try (FileSystem fs = FileSystem.newInstance(configuration)) {
			Path path = new Path(hdfsPath);
			FileStatus[] status = fs.listStatus(path);
			HdfsUtilCommon.fillArrayList(status, arrayList);
		} catch (Exception ex) {
			logger.error("Error listing entries from ADLS file path {}: {}", hdfsPath, ex.getMessage());
			throw new Exception("Error listing entries from ADLS file path : " + ex.getMessage());
		}
		return arrayList;
	}
}
