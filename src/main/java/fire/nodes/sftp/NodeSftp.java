/*
 * Copies files from an SFTP server into a target store chosen by the target location's prefix: S3,
 * GCS, Azure ABFS, or otherwise HDFS/MapR-FS or the local filesystem. execute opens a JSch session
 * and SFTP channel, hands the channel to sftpCopyAndUpload, and disconnects both in finally.
 * sftpCopyAndUpload lists the remote location and works out which remote directory to prefix file
 * names with. It then streams each non-directory entry through one of the upload helpers, and each
 * branch throws if no file was uploaded.
 */
package fire.nodes.sftp;

import com.amazonaws.services.s3.AmazonS3URI;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import fire.context.JobContext;
import fire.nodes.pgp.MultiCloudUploader;
import fire.nodes.pgp.Utils;
import fire.workflowengine.Node;

import java.io.InputStream;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSftp extends Node 
{
	private static final Logger logger = LoggerFactory.getLogger(NodeSftp.class);
	private static final long serialVersionUID = 1L;
	public String sftpHost;
	public int sftPort;
	public String sftpUser;
	public String password;
	/**
	 * May name a single file or a directory; sftpCopyAndUpload distinguishes the two through the
	 * ls listing and isRemoteDir.
	 */
	public String sftpRemoteLocation;
	public String targetLocation;
	public NodeSftp()
	{
		
	}

	public NodeSftp(int nodeId, String nodeName, String sftpHost, int sftPort, String sftpUser, String password, String sftpRemoteLocation, String targetLocation)
	{
		super(nodeId,nodeName);
		this.sftpHost = sftpHost;
		this.sftPort = sftPort;
		this.sftpUser = sftpUser;
		this.password = password;
		this.sftpRemoteLocation = sftpRemoteLocation;
		this.targetLocation = targetLocation;
	}
	
	@Override
	public boolean canRunSynchronous()
	{
		return false;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception 
	{
		JSch jsch = null;
        Session session = null;
        Channel channel = null;
        ChannelSftp channelSftp = null;
        
        logger.info("connecting..." + sftpHost);
        
        
        try
        {
        	jsch = new JSch();  
            
            jsch.setKnownHosts("~/.ssh/known_hosts"); // connect only to a known host
            
            session = jsch.getSession(sftpUser,sftpHost,sftPort);
            session.setPassword(password);

            // Connection and channel failures surface as JSchException and are rethrown as a plain
            // Exception with the same message; SftpException and upload errors pass through
            // unchanged.
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            logger.info("Connected.......");

            logger.info("sftp channel opened and connected.");
            jobContext.workflowctx().out("sftp channel opened and connected.");
            sftpCopyAndUpload(channelSftp, jobContext);
            System.out.println();
        }
        catch(JSchException e)
        {
        	logger.error(e.getMessage());
			throw new Exception(e.getMessage());
        }
        finally
        {
        	
        	
        	// Runs on success and failure alike, so the channel and session are closed even when
        	// an upload throws; each is null-checked because the failure may come before it was
        	// created.
        	logger.info("disconnecting...");
    		if (channelSftp!=null)
    			channelSftp.disconnect();
    		if (session!=null)	
    			session.disconnect();
        }
	}
	
	/**
	 * The method will get all the files in the sftpRemoteLocation and copy the files to
	 * the destination targetLocation (supported local,S3,GCS,HDFS,Azure)
	 *
	 * @param channelSftp channel to sftp server
	 * @throws Exception 
	 */
	public void sftpCopyAndUpload(ChannelSftp channelSftp, JobContext jobContext) throws Exception {
        // Directory entries in this listing are skipped by the isDir checks below, and the listing
        // size decides whether files are fetched as directory plus listed name or through
        // sftpRemoteLocation itself.
        @SuppressWarnings("unchecked")
		Vector<ChannelSftp.LsEntry> fileList = channelSftp.ls(sftpRemoteLocation);
        jobContext.workflowctx().out("fileList Size:" + fileList.size());
        
        if (targetLocation.startsWith("s3"))	 {
        	AmazonS3URI amazonS3URI = new AmazonS3URI(targetLocation.replaceFirst("^s3a:", "s3:"));
			String targetBucketName = amazonS3URI.getBucket();
			String targetS3Key = amazonS3URI.getKey();
			String path = sftpRemoteLocation;
			int lastSlashIndex = path.lastIndexOf("/");
			// For example "/data/in/a.csv" gives "/data/in"; a path with no slash, or whose only
			// slash is at index 0 such as "/a.csv", is kept whole.
			String directory = (lastSlashIndex != -1 && lastSlashIndex != 0) ? path.substring(0, lastSlashIndex) : path;
			// A directory path without a trailing slash, such as "/data/in", would otherwise be
			// cut to "/data", so stat decides; "/data/in/" already yields "/data/in" from the cut
			// above.
			if (!path.endsWith("/") && isRemoteDir(channelSftp, path)) directory = path;
			int numfiles = 0;
			for (ChannelSftp.LsEntry file : fileList) {
				if (!file.getAttrs().isDir()) {
					String fileName = file.getFilename();
					if (targetLocation.startsWith("s3")) {
						// With more than one entry, each file is fetched as directory plus its
						// listed name; with a single entry, sftpRemoteLocation itself is fetched
						// as the file path.
						if (fileList.size()>1) {
							s3Upload(channelSftp, directory + "/" + fileName, targetBucketName, targetS3Key);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + directory + "/" + fileName);
						}
						else {
							s3Upload(channelSftp, sftpRemoteLocation, targetBucketName, targetS3Key);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + sftpRemoteLocation);
						}
					}
				}
			}
			 // Still zero when the listing held only directories, so an empty remote directory
			 // fails the node instead of passing silently.
			 if (numfiles == 0) {
			  logger.info("No files in the " + sftpRemoteLocation);
			  throw new Exception("No files in the location " +sftpRemoteLocation);
			 }
	    }
	    else if (targetLocation.startsWith("gs"))	 {
	    	String path = sftpRemoteLocation;
			int lastSlashIndex = path.lastIndexOf("/");
			String directory = (lastSlashIndex != -1 && lastSlashIndex != 0) ? path.substring(0, lastSlashIndex) : path;
			if (!path.endsWith("/") && isRemoteDir(channelSftp, path)) directory = path;
			int numfiles = 0;
			for (ChannelSftp.LsEntry file : fileList) {
				if (!file.getAttrs().isDir()) {
					String fileName = file.getFilename();
					if (targetLocation.startsWith("gs")) {
						 if (fileList.size()>1) {
							gcsUpload(channelSftp, directory + "/" + fileName, targetLocation);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + directory + "/" + fileName);
						 }
						 else {
							gcsUpload(channelSftp, sftpRemoteLocation, targetLocation);
							numfiles++;
						 }
					}
				}
			}
			if (numfiles == 0) {
			  logger.info("No files in the " + sftpRemoteLocation);
			  throw new Exception("No files in the location " +sftpRemoteLocation);
			 }
	    }
	    else if (targetLocation.startsWith("abfss://") || targetLocation.startsWith("abfs://"))	 {
	    	String path = sftpRemoteLocation;
			int lastSlashIndex = path.lastIndexOf("/");
			String directory = (lastSlashIndex != -1 && lastSlashIndex != 0) ? path.substring(0, lastSlashIndex) : path;
			if (!path.endsWith("/") && isRemoteDir(channelSftp, path)) directory = path;
			int numfiles = 0;
			for (ChannelSftp.LsEntry file : fileList) {
				if (!file.getAttrs().isDir()) {
					String fileName = file.getFilename();
					if (targetLocation.startsWith("abfss://") || targetLocation.startsWith("abfs://")) {
						 if (fileList.size()>1) {
							InputStream inputStream = channelSftp.get(directory + "/" + fileName);
							// For ABFS the stream goes to MultiCloudUploader rather than a Utils
							// helper, together with the remote path, the target location and the
							// Spark session.
							MultiCloudUploader.upload(inputStream, directory + "/" + fileName, targetLocation, jobContext.session());
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + directory + "/" + fileName);
						 }
						 else {
							InputStream inputStream = channelSftp.get(sftpRemoteLocation);
							MultiCloudUploader.upload(inputStream, sftpRemoteLocation, targetLocation, jobContext.session());
							numfiles++;
						 }
					}
				}
			}
			if (numfiles == 0) {
			  logger.info("No files in the " + sftpRemoteLocation);
			  throw new Exception("No files in the location " +sftpRemoteLocation);
			}
	    }
	    else {
	    	// Detects the target store. HDFS applies when either the default filesystem or
	    	// targetLocation has the scheme hdfs. MapR-FS applies when the filesystem class name
	    	// contains "mapr" or the path scheme contains "maprfs". If neither applies, files are
	    	// written locally.
	    	boolean isHDFS = false;
        	boolean isMaprFs = false;
        	
        	try {
        		Configuration conf = new Configuration();
                FileSystem fs = FileSystem.get(conf);
                Path path = new Path(targetLocation);
                
            	if ("hdfs".equals(fs.getUri().getScheme()) || "hdfs".equals(path.toUri().getScheme()))
            	    isHDFS = true;
            	
            	if ((fs.getClass().getName().toLowerCase().contains("mapr")) || 
            		 (path.toUri().getScheme() != null && path.toUri().getScheme().toLowerCase().contains("maprfs")))
            		isMaprFs = true;
        	}
        	catch(Exception ex)
        	{
        		// Any failure while building the Hadoop configuration or filesystem leaves isHDFS
        		// false, and isMaprFs keeps whatever was set before the failure.
        		isHDFS = false;
        	}
        	
			if (isHDFS) jobContext.workflowctx().out("Is HDFS: " + isHDFS);
        	if (isMaprFs) jobContext.workflowctx().out("Is MAPRS: " + isMaprFs);
        	    	        
        	String path = sftpRemoteLocation;
			int lastSlashIndex = path.lastIndexOf("/");
			String directory = (lastSlashIndex != -1 && lastSlashIndex != 0) ? path.substring(0, lastSlashIndex) : path;
			if (!path.endsWith("/") && isRemoteDir(channelSftp, path)) directory = path;
			
			int numfiles = 0;
			for (ChannelSftp.LsEntry file : fileList) {
				if (!file.getAttrs().isDir()) {
					String fileName = file.getFilename();
					if (!(isHDFS || isMaprFs))
					{
						if (fileList.size()>1) 
						{
							localUpload(channelSftp, directory + "/" + fileName, targetLocation);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + directory + "/" + fileName);
						}
						else
						{
							localUpload(channelSftp, sftpRemoteLocation, targetLocation);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + sftpRemoteLocation);
						}
					}
					else
					{
						if (fileList.size()>1) 
						{
							hdfsUpload(channelSftp, directory + "/" + fileName, targetLocation, isHDFS, isMaprFs);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + directory + "/" + fileName);
						}
						else
						{
							hdfsUpload(channelSftp, sftpRemoteLocation, targetLocation, isHDFS, isMaprFs);
							numfiles++;
							jobContext.workflowctx().out("Uploaded the " + sftpRemoteLocation);
						}
					}
				}
			}
			
			 if (numfiles == 0) {
				  logger.info("No files in the " + sftpRemoteLocation);
				  throw new Exception("No files in the location " +sftpRemoteLocation);
			 }
	    }
	}
	
	/**
	 * Each upload helper opens a remote stream with channelSftp.get and passes it, with the remote
	 * path, to the matching Utils method, then logs the target path that method returns; the
	 * parameter sftpRemoteLocation shadows the field of the same name.
	 */
	public void s3Upload(ChannelSftp channelSftp, String sftpRemoteLocation, String targetBucket, String targetKey)
			throws Exception {
		InputStream inputStream = channelSftp.get(sftpRemoteLocation);
		String targetPath = Utils.downloadAndUpload(inputStream, sftpRemoteLocation, targetBucket, targetKey);
		logger.info("File " + sftpRemoteLocation + " uploaded to S3 location " + targetPath);
	}

	public void gcsUpload(ChannelSftp channelSftp, String sftpRemoteLocation, String targetLocation) throws Exception {
		InputStream inputStream = channelSftp.get(sftpRemoteLocation);
		String targetPath = Utils.downloadAndUploadToGCS(inputStream, sftpRemoteLocation, targetLocation);
		logger.info("File " + sftpRemoteLocation + " uploaded to GCS location " + targetPath);
	}
	
	public void hdfsUpload(ChannelSftp channelSftp, String sftpRemoteLocation, String targetLocation,  boolean isHDFS, boolean isMaprFs) throws Exception {
		InputStream inputStream = channelSftp.get(sftpRemoteLocation);
		String targetPath = Utils.downloadAndUploadToHDFS(inputStream, sftpRemoteLocation, targetLocation, isHDFS, isMaprFs);
		logger.info("File " + sftpRemoteLocation + " uploaded to hdfs location " + targetPath);
	}

	public void localUpload(ChannelSftp channelSftp, String sftpRemoteLocation, String targetLocation) throws Exception {
		InputStream inputStream = channelSftp.get(sftpRemoteLocation);
		String targetPath = Utils.downloadAndUploadToLocal(inputStream, sftpRemoteLocation, targetLocation);
		logger.info("File " + sftpRemoteLocation + " uploaded to local location " + targetPath);
	}

	/**
	 * Any stat failure, such as a missing path, counts as not a directory, so the caller keeps the
	 * trimmed directory.
	 */
	private static boolean isRemoteDir(ChannelSftp channelSftp, String path) {
		try {
			return channelSftp.stat(path).isDir();
		} catch (SftpException e) {
			return false;
		}
	}
}
