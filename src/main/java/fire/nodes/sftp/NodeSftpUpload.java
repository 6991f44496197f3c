/*
 * Pushes files from a Hadoop filesystem path to an SFTP server, the reverse direction of NodeSftp.
 * execute opens a JSch session and SFTP channel, calls hdfsToSftp with inputDataLocation and
 * sftpTargetLocation, and disconnects in finally. hdfsToSftp uploads either a single file or the
 * direct file children of a directory, streaming each one through channelSftp.put.
 */
package fire.nodes.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSftpUpload extends Node {
    private static final Logger logger = LoggerFactory.getLogger(NodeSftp.class);
    private static final long serialVersionUID = 1L;
    public String sftpHost;
    public int sftPort;
    public String sftpUser;
    public String password;
    public String sftpTargetLocation;
    public String inputDataLocation;

    public NodeSftpUpload() {

    }

    public NodeSftpUpload(int nodeId, String nodeName, String sftpHost, int sftPort, String sftpUser, String password, String sftpTargetLocation, String inputDataLocation) {
        super(nodeId, nodeName);
        this.sftpHost = sftpHost;
        this.sftPort = sftPort;
        this.sftpUser = sftpUser;
        this.password = password;
        this.sftpTargetLocation = sftpTargetLocation;
        this.inputDataLocation = inputDataLocation;
    }

    @Override
    public boolean canRunSynchronous() {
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

        try {
            jsch = new JSch();

            jsch.setKnownHosts("~/.ssh/known_hosts");

            session = jsch.getSession(sftpUser, sftpHost, sftPort);
            session.setPassword(password);

            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            logger.info("Connected.......");

            logger.info("sftp channel opened and connected.");
            jobContext.workflowctx().out("sftp channel opened and connected.");
            // Only the JSchException from connecting is converted; exceptions from hdfsToSftp,
            // including a missing source path, propagate as thrown after finally disconnects.
            hdfsToSftp(channelSftp,inputDataLocation,sftpTargetLocation);
            System.out.println();
        } catch (JSchException e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {


            logger.info("disconnecting...");
            if (channelSftp != null)
                channelSftp.disconnect();
            if (session != null)
                session.disconnect();
        }
    }

    public void hdfsToSftp(ChannelSftp channelSftp,String sourceLocation,String targetLocation) throws Exception {

        // FileSystem.get returns the default filesystem from the Hadoop configuration, so
        // scheme-less source paths resolve against it.
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        Path sourcePath = new Path(sourceLocation);
        if (!fs.exists(sourcePath)) {
            throw new Exception("Source path does not exist: " + sourceLocation);
        }

        FileStatus status = fs.getFileStatus(sourcePath);

        if (status.isFile()) {
            // try-with-resources closes the Hadoop stream after put, even when put throws.
            try (InputStream inputStream = fs.open(sourcePath)) {

                String remoteFile = targetLocation;
                if (targetLocation.endsWith("/")) {
                    remoteFile = targetLocation + sourcePath.getName();
                }
                channelSftp.put(inputStream, remoteFile);
                logger.info("Uploaded file {} -> {}", sourceLocation, remoteFile);
            }


        } else if (status.isDirectory()) {

            FileStatus[] files = fs.listStatus(sourcePath);
            for (FileStatus file : files) {
                // Subdirectories are skipped, so only files directly under the source directory
                // are copied, with no recursion.
                if (!file.isFile()) continue;

                try (InputStream inputStream = fs.open(file.getPath())) {
                    // Here targetLocation is always treated as a directory and "/" plus the file
                    // name is appended; for example target /out with file /in/a.csv gives
                    // /out/a.csv.
                    String remoteFile = targetLocation + "/" + file.getPath().getName();
                    channelSftp.put(inputStream, remoteFile);
                    logger.info("Uploaded file {} -> {}", file.getPath(), remoteFile);
                }
            }
        }

    }


}
