/*
 * Moves a stream's bytes to a destination by first spooling them into a fresh /tmp/<random hex>
 * directory, then handing that local copy to a command-line tool (aws, gsutil, hdfs or hadoop) or
 * to a plain local file copy. The S3, GCS and HDFS variants share one shape: write the stream,
 * build an argument list, run it through runCommand, and on exit code 0 delete the spooled file
 * and return the target path, otherwise throw with the tool's stderr. The input stream is closed
 * once spooling finishes.
 */
package fire.nodes.pgp

import java.io.{ File, FileOutputStream, InputStream }
import java.nio.file.{ Files, Paths, StandardCopyOption }
import java.util.UUID
import scala.sys.process._
import org.slf4j.{ Logger, LoggerFactory }

object Utils {

  val logger: Logger = LoggerFactory.getLogger(Utils.getClass)

  /**
   * Runs one command string, which scala.sys.process splits on whitespace into program and
   * arguments, blocks until it exits, and returns the exit code with stdout and stderr collected
   * line by line, each line followed by a newline.
   */
  def executeCommand(command: String): (Int, String, String) = {
    val stdOut = new StringBuilder
    val stdErr = new StringBuilder
    val processLogger = ProcessLogger(
      output => stdOut.append(output).append("\n"),
      error => stdErr.append(error).append("\n"))

    val exitCode = command.!(processLogger)
    (exitCode, stdOut.toString, stdErr.toString)
  }

  /**
   * Same capture as executeCommand, but the arguments arrive as a sequence, so a path containing
   * spaces stays a single argument.
   */
  private def runCommand(command: Seq[String]): (Int, String, String) = {
    val stdOut = new StringBuilder
    val stdErr = new StringBuilder
    val processLogger = ProcessLogger(
      output => stdOut.append(output).append("\n"),
      error => stdErr.append(error).append("\n"))

    val exitCode = Process(command).!(processLogger)
    (exitCode, stdOut.toString, stdErr.toString)
  }

  def downloadAndUpload(inputStream: InputStream, filename: String, targetBucket: String, targetPrefix: String): String = {
    // Dashes are removed, so the spool directory is named by 32 hex characters, keeping concurrent
    // calls from writing into the same place.
    val uuidString = UUID.randomUUID().toString.replace("-", "")
    val tmpDir = Paths.get("/tmp/" + uuidString)
    if (!Files.exists(tmpDir)) {
      Files.createDirectories(tmpDir)
    }

    // Only the last path segment is kept: "in/data/x.pgp" becomes "x.pgp", which names both the
    // spooled file and the uploaded object.
    val sourceFileName = filename.split("/").last
    val sourceFile = new File(tmpDir.toFile, sourceFileName)

    val outputStream = new FileOutputStream(sourceFile)
    try {
      // Copies in 8 KB chunks until read returns -1 at end of stream; an empty stream yields an
      // empty file that is still uploaded.
      val buffer = new Array[Byte](8192)
      var bytesRead = inputStream.read(buffer)
      while (bytesRead != -1) {
        outputStream.write(buffer, 0, bytesRead)
        bytesRead = inputStream.read(buffer)
      }
    } finally {
      outputStream.close()
      inputStream.close()
    }

    val uploadCommand = Seq("aws", "s3", "cp", sourceFile.toString, s"s3://${targetBucket}/${targetPrefix.stripSuffix("/")}/") ++ AwsEndpoints.s3CliArgs
    logger.info("executing uploadCommand: " + uploadCommand.mkString(" "))
    val (uploadExitCode, uploadStdOut, uploadStdErr) = runCommand(uploadCommand)

    // A non-zero exit leaves the spooled file in place and turns the tool's stderr into the
    // exception message.
    if (uploadExitCode == 0) {
      logger.info("Import successful")
      sourceFile.delete()
      val targetfile = "s3://" + targetBucket + "/" + targetPrefix.stripSuffix("/") + "/" + sourceFileName
      logger.info("TargetFile: " + targetfile)
      targetfile
    } else {
      logger.info(s"Import failed with exit code $uploadExitCode")
      logger.info(s"Error output: $uploadStdErr")
      throw new Exception(uploadStdErr)
    }

  }

  def downloadAndUploadToGCS(inputStream: InputStream, filename: String, targetLocation: String): String = {

    val uuidString = UUID.randomUUID().toString.replace("-", "")
    val tmpDir = Paths.get("/tmp/" + uuidString)
    if (!Files.exists(tmpDir)) {
      Files.createDirectories(tmpDir)
    }

    val sourceFileName = filename.split("/").last
    val sourceFile = new File(tmpDir.toFile, sourceFileName)

    val outputStream = new FileOutputStream(sourceFile)
    try {
      val buffer = new Array[Byte](8192)
      var bytesRead = inputStream.read(buffer)
      while (bytesRead != -1) {
        outputStream.write(buffer, 0, bytesRead)
        bytesRead = inputStream.read(buffer)
      }
    } finally {
      outputStream.close()
      inputStream.close()
    }
    // gsutil gets the target as a directory ending in "/", so the object keeps the spooled file
    // name.
    val uploadCommand = Seq("gsutil", "cp", sourceFile.toString, targetLocation.stripSuffix("/") + "/")
    logger.info("executing uploadCommand: " + uploadCommand.mkString(" "))

    val (uploadExitCode, uploadStdOut, uploadStdErr) = runCommand(uploadCommand)

    if (uploadExitCode == 0) {
      logger.info("Import successful")
      sourceFile.delete()
      val targetfile = targetLocation.stripSuffix("/") + "/" + sourceFileName

      logger.info("TargetFile: " + targetfile)
      targetfile
    } else {
      logger.info(s"Import failed with exit code $uploadExitCode")
      logger.info(s"Error output: $uploadStdErr")
      throw new Exception(uploadStdErr)
    }

  }

  def downloadAndUploadToHDFS(inputStream: InputStream, filename: String, targetLocation: String, isHDFS: Boolean, isMaprFs: Boolean): String = {
    val uuidString = UUID.randomUUID().toString.replace("-", "")
    val tmpDir = Paths.get("/tmp/" + uuidString)
    if (!Files.exists(tmpDir)) {
      Files.createDirectories(tmpDir)
    }

    val sourceFileName = filename.split("/").last
    val sourceFile = new File(tmpDir.toFile, sourceFileName)

    val outputStream = new FileOutputStream(sourceFile)
    try {
      val buffer = new Array[Byte](8192)
      var bytesRead = inputStream.read(buffer)
      while (bytesRead != -1) {
        outputStream.write(buffer, 0, bytesRead)
        bytesRead = inputStream.read(buffer)
      }
    } finally {
      outputStream.close()
      inputStream.close()
    }

    // hdfs dfs is the default; when isMaprFs is true the hadoop fs form replaces it with the same
    // source and target arguments.
    var uploadCommand = Seq("hdfs", "dfs", "-copyFromLocal", sourceFile.toString, targetLocation.stripSuffix("/") + "/")
    if (isMaprFs) {
      uploadCommand = Seq("hadoop", "fs", "-copyFromLocal", sourceFile.toString, targetLocation.stripSuffix("/") + "/")
    }
    logger.info("executing uploadCommand: " + uploadCommand.mkString(" "))

    val (uploadExitCode, uploadStdOut, uploadStdErr) = runCommand(uploadCommand)

    if (uploadExitCode == 0) {
      logger.info("Import successful")
      sourceFile.delete()
      val targetfile = targetLocation.stripSuffix("/") + "/" + sourceFileName

      logger.info("TargetFile: " + targetfile)
      targetfile
    } else {
      logger.info(s"Import failed with exit code $uploadExitCode")
      logger.info(s"Error output: $uploadStdErr")
      throw new Exception(uploadStdErr)
    }
  }

  def downloadAndUploadToLocal(inputStream: InputStream, filename: String, targetLocation: String): String = {
    val uuidString = UUID.randomUUID().toString.replace("-", "")
    val tmpDir = Paths.get("/tmp/" + uuidString)
    if (!Files.exists(tmpDir)) {
      Files.createDirectories(tmpDir)
    }
    // Download the file to the temporary directory
    val sourceFileName = filename.split("/").last
    val sourceFile = new File(tmpDir.toFile, sourceFileName)

    val outputStream = new FileOutputStream(sourceFile)
    try {
      val buffer = new Array[Byte](8192)
      var bytesRead = inputStream.read(buffer)
      while (bytesRead != -1) {
        outputStream.write(buffer, 0, bytesRead)
        bytesRead = inputStream.read(buffer)
      }
    } finally {
      outputStream.close()
      inputStream.close()
    }

    // Create the target directory if it doesn't exist
    val targetDir = new File(targetLocation.stripSuffix("/"))
    // mkdirs also creates any missing parent directories of the target.
    if (!targetDir.exists()) {
      targetDir.mkdirs()
    }

    // Copy the downloaded file to the target local directory
    val targetFile = new File(targetDir, sourceFile.getName)

    // REPLACE_EXISTING overwrites a same-named file in the target directory; without it Files.copy
    // would throw FileAlreadyExistsException.
    Files.copy(sourceFile.toPath, targetFile.toPath, StandardCopyOption.REPLACE_EXISTING)
    logger.info("executing local upload: ")
    sourceFile.delete()
    // Unlike the other variants, this returns the bare file name ("x.pgp"), not the full target
    // path.
    val targetfile = targetFile.getName
    logger.info("TargetFile: " + targetfile)
    targetfile
  }

}
