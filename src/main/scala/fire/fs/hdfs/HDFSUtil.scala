package fire.fs.hdfs

import java.io.File

/**
 * Resolves the paths that nodes write models to.
 */
object HDFSUtil {

  /**
   * A path with a scheme (hdfs:, s3a:, file:, dbfs:) or starting with "/" is kept as given. A relative path goes under
   * the user's home dir on a cluster (homeDir, or /user/<userName> when it is empty), and under the working directory
   * otherwise.
   */
  def getHDFSPath(runningOnCluster: Boolean, homeDir: String, path: String, userName: String): String = {
    if (path.startsWith("/") || path.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return path
    if (runningOnCluster) {
      val home = if (homeDir != null && homeDir.trim.nonEmpty) homeDir.trim else "/user/" + userName
      home.stripSuffix("/") + "/" + path
    } else {
      new File(path).getAbsolutePath
    }
  }
}
