/*
 * Decrypts each PGP-encrypted object under an S3 prefix with gpg and copies the plaintext to a
 * target S3 prefix, as a Spark workflow node. execute lists the source keys on the driver and
 * reads the private key and passphrase from Secrets Manager. It then spreads the keys over
 * partitions, and each row runs decryptAndUpload: download into a /tmp/fire<uuid> directory,
 * import the key into a keyring there, decrypt, upload with the aws CLI, count lines, delete the
 * directory. Each result returns through ListAccumulator as a "path,count" string and becomes the
 * (filename, count) DataFrame passed to the following nodes.
 */
package fire.nodes.pgp

//scala
import scala.beans.BeanProperty
import scala.sys.process._
import collection.JavaConverters._

//java
import java.util.Comparator
import java.io._

//spark
import org.apache.spark.sql.functions.col
import org.apache.spark.util.AccumulatorV2
import org.apache.spark.sql.Row

//aws
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3URI}
import com.amazonaws.services.s3.model.{GetObjectRequest, ListObjectsV2Request}
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest

//fire
import fire.workflowengine.{Node, Workflow, FireSchema}
import fire.context.JobContext

//logging
import org.slf4j.{Logger, LoggerFactory}

//java
import java.util.UUID
import java.nio.file.Paths
import java.nio.file.Files
import java.nio.file.Path

/**
 * Serializable because the foreachPartition closure in execute calls decryptAndUpload on this
 * instance, so the node itself is shipped to the tasks.
 */
class NodePGPDecrypt() extends Node with Serializable {

    val logger: Logger = LoggerFactory.getLogger(classOf[NodePGPDecrypt])

    @BeanProperty var sourceLocation: String = ""
    @BeanProperty var targetLocation: String = ""
    /**
     * Secrets Manager secret ids; getSecret reads their string values, the armored private key and
     * its passphrase.
     */
    @BeanProperty var secretPrivateKeyName: String = ""
    @BeanProperty var secretPassphraseName: String = ""

    /**
     * Sets the inherited id and name after the no-argument constructor has set the default empty
     * locations.
     */
    def this(i: Int, nme: String) {
        this()
        id = i
        name = nme
    }

    override def canRunSynchronous() : Boolean = false
    
    def getBucketAndKey(s3Location: String): (String, String) = {
        val amazonS3URI = new AmazonS3URI(s3Location.replaceFirst("^s3a:", "s3:"))
        val bucketName = amazonS3URI.getBucket
        val key = amazonS3URI.getKey
        return (bucketName, key)
    }

    /**
     * Returns getSecretString, which is null for a secret stored in binary form. execute relies on
     * that null to turn a missing passphrase into None.
     */
    def getSecret(secretName: String) : String = {
        val secretsManager = AwsEndpoints.secretsManager()
        val secretValue = secretsManager
                                .getSecretValue(new GetSecretValueRequest().withSecretId(secretName))
        return secretValue.getSecretString
    }

    /**
     * Makes the directory if needed, then creates prefix+suffix inside it and returns its absolute
     * path. An existing file is reused rather than replaced, and an IOException is printed, not
     * thrown, so the path is returned either way.
     */
    def createTempFile(tempDirPath: String, prefix: String, suffix: String): String = {
        val tempDir = new File(tempDirPath)

        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        val tempFile = new File(tempDir, prefix + suffix)

        try {
            tempFile.deleteOnExit()
            // createNewFile returns false when the name is already taken, which is only logged.
            // Callers then write into or overwrite that file.
            if (tempFile.createNewFile()) {
                logger.info(s"Temp file created: ${tempFile.getAbsolutePath}")
            } else {
                logger.info(s"Temp file already exists: ${tempFile.getAbsolutePath}")
            }
        } catch {
            case e: IOException =>
                e.printStackTrace()
        } finally {
            // Schedule the file to be deleted when the JVM exits
            tempFile.deleteOnExit()
        }

        tempFile.getAbsolutePath
    }

    /**
     * The key file is named after the source file plus ".asc", so concurrent files in different
     * uuid directories never share a key file.
     */
    def writePrivateKeyToFile(tmpDir: String ,privateKey: String, name: String): File = {
        val privateKeyFile = new File(createTempFile(tmpDir, name, ".asc"))
        // Permissions are narrowed while the file is still empty, before the key bytes are
        // written.
        restrictToOwner(privateKeyFile)
        val writer = new FileOutputStream(privateKeyFile)
        writer.write(privateKey.getBytes())
        writer.close()
        privateKeyFile
    }

    /**
     * The single string is split on whitespace into arguments by scala.sys.process, so a path
     * containing spaces becomes several arguments.
     */
    def executeCommand(command: String): (Int, String, String) = {
        val stdOut = new StringBuilder
        val stdErr = new StringBuilder

        val processLogger = ProcessLogger(
            output => stdOut.append(output).append("\n"),
            error => stdErr.append(error).append("\n")
        )

        val exitCode = command ! processLogger

        (exitCode, stdOut.toString(), stdErr.toString())
    }

    /**
     * Runs the process with each Seq element as one argument and blocks until it exits. Stdout and
     * stderr are collected line by line, each line ending in "\n".
     */
    private def executeCommandArgs(command: Seq[String], input: Option[String] = None): (Int, String, String) = {
        val stdOut = new StringBuilder
        val stdErr = new StringBuilder

        val processLogger = ProcessLogger(
            output => stdOut.append(output).append("\n"),
            error => stdErr.append(error).append("\n")
        )

        // When input is given, its UTF-8 bytes become the process's standard input. gpg reads the
        // passphrase from there through --passphrase-fd 0.
        val builder = input.fold(Process(command))(i => Process(command) #< new ByteArrayInputStream(i.getBytes("UTF-8")))
        val exitCode = builder ! processLogger

        (exitCode, stdOut.toString(), stdErr.toString())
    }

    /**
     * The order matters: the first two calls clear read and write for everyone, including the
     * owner, and the last two give them back to the owner only. Reversing them would leave the
     * file unreadable.
     */
    private def restrictToOwner(file: File): Unit = {
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
    }

    /**
     * Throws an Exception carrying gpg's stderr when either the import or the decryption exits
     * non-zero, so a failed file aborts its Spark task.
     */
    def decryptFile(encryptedFile: File, privateKeyFile: File, passphrase: Option[String], outputFile: File, tempDir: String): Unit = {
        logger.info(s"SET GNUPGHOME")
        // The keyring lives under the per-file temp directory. Each call therefore starts with an
        // empty keyring holding only the key just imported, and it is removed with that directory.
        val gnupgHome = s"${tempDir}/.gnupg"
        val gnupgDir = new File(gnupgHome)
        if (!gnupgDir.exists()) {
            // Create the directory
            gnupgDir.mkdirs()
            logger.info(s"Created the directory: ${gnupgHome}")
        }

        // Make the directory readable, writable, and executable by the owner
        gnupgDir.setReadable(true, true)
        gnupgDir.setWritable(true, true)
        gnupgDir.setExecutable(true, true)

        logger.info(s"Decrypt: ${encryptedFile.getAbsolutePath}")
        val importCommand = s"gpg --homedir ${gnupgHome} --batch --import ${privateKeyFile.getAbsolutePath}"
        logger.info(s"executing: ${importCommand}")
        // Passing separate arguments keeps paths as single arguments. The importCommand string
        // above is only logged. --batch imports a passphrase-protected key without asking for it.
        val importArgs = Seq("gpg", "--homedir", gnupgHome, "--batch", "--import", privateKeyFile.getAbsolutePath)
        val (importExitCode, importStdOut, importStdErr) = executeCommandArgs(importArgs)

        // Decryption is attempted only after a successful import, since gpg -d needs the secret
        // key in this homedir.
        if (importExitCode == 0) {
            logger.info("Import successful")
            // --batch stops gpg from prompting, and --pinentry-mode loopback lets gpg 2.1+ take the
            // passphrase from standard input via --passphrase-fd 0. --yes lets it overwrite the
            // output file, which createTempFile has already created empty.
            val passphraseArgs = passphrase.map(_ => Seq("--passphrase-fd", "0", "--batch", "--yes", "--pinentry-mode", "loopback")).getOrElse(Seq.empty[String])
            // Without a passphrase none of the batch or loopback flags are added, and gpg is run
            // with only the homedir, -o and -d.
            val decryptArgs = Seq("gpg", "--homedir", gnupgHome) ++ passphraseArgs ++
                Seq("-o", outputFile.getAbsolutePath, "-d", encryptedFile.getAbsolutePath)
            // The passphrase is masked in the logged command
            val maskedPassphraseCommand = passphrase.map(_ => "--passphrase-fd 0 --batch --yes --pinentry-mode loopback").getOrElse("")
            logger.info(s"executing: gpg --homedir ${gnupgHome} ${maskedPassphraseCommand} -o ${outputFile.getAbsolutePath} -d ${encryptedFile.getAbsolutePath}")
            // The passphrase Option is passed as stdin, so it never appears in the argument list
            // or the log line above.
            val (decryptExitCode, decryptStdOut, decryptStdErr) = executeCommandArgs(decryptArgs, passphrase)
            if (decryptExitCode == 0) {
                logger.info("Decryption successful")
                logger.info(s"Decrypt Completed Successfully: ${outputFile.getAbsolutePath}")
            } else {
                logger.info(s"Decryption failed with exit code $decryptExitCode")
                logger.info(s"Error output: $decryptStdErr")
                throw new Exception(decryptStdErr)
            }

        } else {
            logger.info(s"Import failed with exit code $importExitCode")
            logger.info(s"Error output: $importStdErr")
            throw new Exception(importStdErr)
        }
    }

    /**
     * Follows continuation tokens until the listing is no longer truncated, because each
     * ListObjectsV2 page holds at most 1000 keys.
     */
    def listFilesInBucket(bucketName: String, prefix: String): List[String] = {
        val s3Client: AmazonS3 = AwsEndpoints.s3()
        val req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix)
        var result = s3Client.listObjectsV2(req)
        var keys = result.getObjectSummaries.asScala.map(_.getKey).toList
        // The same request object is reused, with only its continuation token advanced, so bucket
        // and prefix stay fixed across pages.
        while (result.isTruncated) {
            req.setContinuationToken(result.getNextContinuationToken)
            result = s3Client.listObjectsV2(req)
            keys = keys ++ result.getObjectSummaries.asScala.map(_.getKey)
        }

        keys
    }

    /**
     * Returns the S3 path of the uploaded plaintext and its line count. Temp files are removed
     * only on the success path; after a thrown exception, cleanup in the shutdown hook registered
     * by execute is what removes the /tmp/fire directories in that JVM.
     */
    def decryptAndUpload(sourceKey: String, privateKeyStr: String, passphrase: Option[String], sourceBucket: String, targetBucket: String, targetPrefix: String, uuidString: String): (String, Long) = {
        val sourceFileName = sourceKey.split("/").last
        val s3 = AwsEndpoints.s3()
        // The uuid makes the working directory unique per file, so files decrypted at the same
        // time on one machine never collide.
        val tempDir = s"/tmp/fire${uuidString}"
        val encryptedFile = new File(createTempFile(tempDir, sourceFileName, ""))
        s3.getObject(new GetObjectRequest(sourceBucket, sourceKey), encryptedFile)
        logger.info(s"EncryptedFile length: ${encryptedFile.length()}")

        val privateKeyFile = writePrivateKeyToFile(tempDir, privateKeyStr, sourceFileName)

        // For key "in/a.csv.gpg", sourceFileName is "a.csv.gpg" and the plaintext name is "a.csv".
        // A name without ".gpg" is kept unchanged.
        val decryptFileName = sourceFileName.stripSuffix(".gpg")
        val decryptedFile = new File(createTempFile(tempDir, decryptFileName, ""))

        decryptFile(encryptedFile, privateKeyFile, passphrase, decryptedFile, tempDir)

        logger.info(s"DecryptedFile: ${decryptedFile}")

        val targetDir = Option(targetPrefix).getOrElse("").stripSuffix("/")
        val targetDirPath = if (targetDir.isEmpty) "" else s"${targetDir}/"
        val uploadDestination = s"s3://${targetBucket}/${targetDirPath}"
        // The upload goes through the aws CLI, with any extra arguments from
        // AwsEndpoints.s3CliArgs appended after the destination.
        val uploadArgs = Seq("aws", "s3", "cp", decryptedFile.toString, uploadDestination) ++ AwsEndpoints.s3CliArgs
        val uploadCommand = uploadArgs.mkString(" ")
        logger.info(s"executing uploadCommand: ${uploadCommand}")
        val (uploadExitCode, uploadStdOut, uploadStdErr) = executeCommandArgs(uploadArgs)

        if (uploadExitCode == 0) {
            logger.info("Import successful")

            // Counts lines of the local plaintext after the upload. If reading fails, the message
            // is printed and the count so far, 0 or partial, is still returned.
            var lineCount: Long = 0
            try {
                val reader = new BufferedReader(new FileReader(decryptedFile))
                try {
                while (reader.readLine() != null) {
                lineCount += 1
                }
                } finally {
                reader.close()
                }

                println(s"Number of lines: $lineCount")
            } catch {
                case e: FileNotFoundException => println(s"File not found: $decryptFileName")
                case e: IOException => println(s"An I/O error occurred: ${e.getMessage}")
            }

            encryptedFile.delete()
            decryptedFile.delete()
            privateKeyFile.delete()
            val workingDir = new File(tempDir)
            try {
                deleteDirectoryRecursively(workingDir.toPath)
            } catch {
                case e: IOException => logger.info(s"Could not remove ${tempDir}: ${e.getMessage}")
            }
            // If the recursive delete threw, the JVM is asked to remove the directory at exit.
            // That succeeds only if it is empty by then.
            workingDir.deleteOnExit()

            // Built to match where "aws s3 cp" puts a file when the destination ends in "/": the
            // destination prefix plus the local file name.
            val targetfile = s"s3://${targetBucket}/${targetDirPath}${decryptFileName}"
            logger.info(s"TargetFile: ${targetfile}")

            (targetfile, lineCount)
        } else {
            logger.info(s"Import failed with exit code ${uploadExitCode}")
            logger.info(s"Error output: ${uploadStdErr}")
            throw new Exception(uploadStdErr)
        }
        
    }

    /**
     * Runs on the driver. The closure handed to foreachPartition runs in the tasks, and only the
     * accumulator carries results back.
     */
    @throws[Exception]
    override def execute(jobContext: JobContext) : Unit ={

        logger.info("Executing the NodePGPDecrypt.")

        val spark = jobContext.session()

        val tempRootDirPath = "/tmp"

        // Removes every /tmp/fire* directory when this JVM shuts down, covering working
        // directories left by failed files.
        sys.addShutdownHook(cleanup(tempRootDirPath))

        import spark.implicits._

        // The accumulator must be registered with the SparkContext before the action so that task
        // updates are merged into its driver-side value.
        val listAcc: ListAccumulator = new ListAccumulator()

        spark.sparkContext.register(listAcc, "StringListAccumulator")

        val (sourceBucket, sourcePrefix) = getBucketAndKey(sourceLocation)
        val (targetBucket, targetPrefix) = getBucketAndKey(targetLocation)

        // Keys ending in "/" are folder placeholders and are dropped. The rest are numbered from 0
        // so each row has a distinct index to partition on.
        val fileNames = listFilesInBucket(sourceBucket, sourcePrefix).filter(x => !x.endsWith("/")).zipWithIndex.map { case (name, index) => (index, name) }

        val data = fileNames.toDF("index", "s3_key")

        val privateKeyStr = getSecret(secretPrivateKeyName)
        // None only when getSecretString returned null. Any string, even an empty one, turns on
        // the passphrase flags in decryptFile.
        val passphrase: Option[String] = Option(getSecret(secretPassphraseName))

        val numFiles = fileNames.size
        logger.info(s"NumberOfEncryptedFiles: ${numFiles}")
        // The index is always below numFiles, so the modulo leaves it unchanged. Range
        // partitioning over numFiles partitions aims at one file per task. max(…, 1) keeps an
        // empty listing at one partition.
        val partitionedDF = data.repartitionByRange(math.max(numFiles, 1), col("index") % math.max(numFiles, 1))
        logger.info(s"Number pf partitions: ${partitionedDF.rdd.getNumPartitions}")

        partitionedDF.foreachPartition { (partition: Iterator[Row]) =>
            partition.foreach { row =>

                val sourceKey = row.getAs[String]("s3_key")
                logger.info(s"Processing file: ${sourceKey}")

                // A fresh uuid per row gives each file its own temp directory and keyring.
                val uuidString = UUID.randomUUID().toString.replace("-", "")
                val targetFileNameMetadata = decryptAndUpload(sourceKey, privateKeyStr, passphrase, sourceBucket, targetBucket, targetPrefix, uuidString)

                // Encoded as "path,count". The parsing in execute splits on the last comma so
                // commas inside the path survive.
                val result = s"${targetFileNameMetadata._1},${targetFileNameMetadata._2}"
                listAcc.add(result)
            }
        }

        logger.info("Accumulated strings dataframe")
        val accumulatedList = listAcc.value
        // Each entry becomes one row of (filename, count), split on the last comma.
        val result = accumulatedList.map(_.split(",")).map(arr => (arr.init.mkString(","), arr.last.toLong)).toDF("filename", "count")

        logger.info(s"Accumulated strings: ${accumulatedList.mkString("\n ")}")

        // Hands the (filename, count) DataFrame to the downstream nodes, whose columns
        // getOutputSchema declares.
        passDataFrameToNextNodesAndExecute(jobContext, result)

        logger.info("Complete the NodePGPDecrypt Execution.")
    }

    /**
     * Fixed two-column schema matching the DataFrame built in execute; the input schema is ignored
     * because this node reads from S3.
     */
    @Override
    override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

        val schema = new FireSchema

        schema.addColumn(name = "filename", fireType = FireSchema.Type.STRING, mlType = FireSchema.MLType.TEXT)
        schema.addColumn(name = "count",    fireType = FireSchema.Type.LONG, mlType = FireSchema.MLType.NUMERIC)
        schema
    }

    /**
     * Deletes only direct subdirectories of rootDirPath whose names start with "fire", which is
     * the prefix decryptAndUpload uses for its working directories.
     */
    def cleanup(rootDirPath: String): Unit = {
        val rootDir = Paths.get(rootDirPath)

        if (Files.exists(rootDir) && Files.isDirectory(rootDir)) {
            val stream = Files.newDirectoryStream(rootDir)
            // Remove the per-file working directories (/tmp/fire...)
            for (path <- stream.asScala) {
                if (Files.isDirectory(path) && path.getFileName.toString.startsWith("fire")) {
                    deleteDirectoryRecursively(path)
                }
            }
        }
    }

    /**
     * Does nothing when the path is missing. Any failed delete throws an IOException out of the
     * loop.
     */
    def deleteDirectoryRecursively(dir: Path): Unit = {
        if (Files.exists(dir)) {
            // Reverse order so that contents are deleted before their directory
            val stream = Files.walk(dir).sorted(Comparator.reverseOrder())
            val scalaIterator = stream.iterator().asScala
            for (path <- scalaIterator) {
                // Entries that are neither regular files nor directories are skipped.
                if (Files.isRegularFile(path)) {
                    Files.delete(path)
                } else if (Files.isDirectory(path)) {
                    Files.delete(path)
                }
            }
            stream.close()
        }
    }
}

/**
 * Collects strings from all tasks into one list on the driver. Task copies start empty and are
 * merged back through merge.
 */
class ListAccumulator extends AccumulatorV2[String, List[String]] {
  /**
   * An immutable List held in a var, so copy can share it and later adds replace the reference
   * instead of changing shared state.
   */
  private var _list: List[String] = List()

  override def isZero: Boolean = _list.isEmpty

  /**
   * The copy shares the current immutable list. An add on either accumulator then rebinds only its
   * own _list.
   */
  override def copy(): ListAccumulator = {
    val newAcc = new ListAccumulator
    newAcc._list = _list
    newAcc
  }

  override def reset(): Unit = {
    _list = List()
  }

  /**
   * Appends at the end, which walks the whole list, so each add costs time proportional to the
   * list's length.
   */
  override def add(v: String): Unit = {
    _list :+= v
  }

  /**
   * Appends the other accumulator's entries after this one's. Merging with any other AccumulatorV2
   * type fails with a MatchError.
   */
  override def merge(other: AccumulatorV2[String, List[String]]): Unit = other match {
    case o: ListAccumulator => _list ++= o._list
  }

  override def value: List[String] = _list
}
