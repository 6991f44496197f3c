/*
 * Decrypts every object under an S3 prefix with gpg and uploads the plaintext to another bucket,
 * with one Spark task per object. main parses both S3 locations, lists the source keys page by
 * page, and reads the private key and passphrase from Secrets Manager once on the driver. It then
 * maps each key through decryptAndUpload on the executors. decryptAndUpload downloads the object
 * to a temp file, writes the key to another temp file, has decryptFile run gpg to import the key
 * and decrypt, then uploads the result and deletes the temp files. The map is lazy and runs only
 * when show evaluates rows.
 */
package fire.samplecode.pgp

import com.amazonaws.services.s3.model.{GetObjectRequest, ObjectMetadata, PutObjectRequest}
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3URI}
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest
import fire.nodes.pgp.AwsEndpoints
import org.apache.spark.sql.SparkSession
import java.io._
import scala.sys.process._

object PGPDecryption {

  def main(args: Array[String]): Unit = {

    val sourceLocation = args(0)
    val targetLocation = args(1)
    val fileType = "infobase"

    // Initialize Spark Session
    val spark = SparkSession.builder
      .appName("PGP Decryption")
      .getOrCreate()
    import spark.implicits._
    //Parse file locations
    val (sourceBucket, sourcePrefix) = getBucketAndKey(sourceLocation)
    val (targetBucket, targetPrefix) = getBucketAndKey(targetLocation)
    val fileNames: List[String] = listFilesInBucket(sourceBucket, sourcePrefix)
    fileNames.foreach(println)

    val data = fileNames.toSeq.toDF("s3_key")

    // Fetch the private key and passphrase from Secrets Manager
    val privateKeyStr = getSecret("pgp-private-key-latest")
    // Option turns a null secret string into None, which makes decryptFile run gpg without any
    // passphrase arguments.
    val passphrase = Option(getSecret("pgp-passphrase-latest"))

    val numFiles = data.count().toInt
    // One partition per key, so each file is decrypted in its own task.
    val repartitionedData = data.repartition(numFiles)

    // The key and passphrase strings are captured in this closure and shipped to the executors
    // with it.
    val decryptedFilesDF = repartitionedData.map {
      row => decryptAndUpload(row.getString(0), privateKeyStr, passphrase, sourceBucket, targetBucket, targetPrefix, fileType)}.toDF("decrypted_s3_path")

    decryptedFilesDF.show()
  }

  def getBucketAndKey(s3Location: String): (String, String) = {
    val amazonS3URI = new AmazonS3URI(s3Location)
    val bucketName = amazonS3URI.getBucket
    val key = amazonS3URI.getKey
    (bucketName, key)
  }

  def getSecret(secretName: String): String = {
    val secretsManager = AwsEndpoints.secretsManager()
    val secretValue = secretsManager.getSecretValue(new GetSecretValueRequest().withSecretId(secretName))
    secretValue.getSecretString
  }

  def writePrivateKeyToFile(privateKey: String): File = {
    val privateKeyFile = File.createTempFile("privateKey", ".asc")
    // The first call clears read permission for everyone and the second grants it back to the
    // owner only; the second call alone would leave others' read bit as it was.
    privateKeyFile.setReadable(false, false)
    privateKeyFile.setReadable(true, true)
    val writer = new FileOutputStream(privateKeyFile)
    // getBytes uses the platform default charset.
    writer.write(privateKey.getBytes)
    writer.close()
    privateKeyFile
  }

  def decryptFile(encryptedFile: File, privateKeyFile: File, passphrase: Option[String], outputFile: File): Unit = {
    // Import the private key into the GPG keyring
    val importCommand = s"gpg --batch --import ${privateKeyFile.getAbsolutePath}"
    // The key goes into the keyring of the user running this process, so later gpg calls on the
    // same machine can use it.
    importCommand.!

    // Decrypt the file using the passphrase (if provided), given to gpg on standard input
    val passphraseArgs = passphrase.map(_ => Seq("--passphrase-fd", "0", "--batch", "--yes", "--pinentry-mode", "loopback")).getOrElse(Seq.empty[String])
    val decryptCommand = Process(Seq("gpg") ++ passphraseArgs ++ Seq("-o", outputFile.getAbsolutePath, "-d", encryptedFile.getAbsolutePath))
    // With None the command runs as built; with Some, the UTF-8 bytes of the passphrase are piped
    // to gpg's standard input.
    passphrase.fold(decryptCommand)(p => decryptCommand #< new ByteArrayInputStream(p.getBytes("UTF-8"))).!
  }

  def listFilesInBucket(bucketName: String, prefix: String): List[String] = {
    val s3Client = AwsEndpoints.s3()
    import com.amazonaws.services.s3.model.ListObjectsV2Request
    val req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix)
    var result = s3Client.listObjectsV2(req)
    import scala.collection.JavaConversions._
    var fileNames = result.getObjectSummaries.map(_.getKey).toList
    // Each response holds one page of keys; the continuation token fetches the next page until the
    // listing is no longer truncated.
    while (result.isTruncated) {
      req.setContinuationToken(result.getNextContinuationToken)
      result = s3Client.listObjectsV2(req)
      fileNames = fileNames ++ result.getObjectSummaries.map(_.getKey)
    }

    fileNames
  }

  def decryptAndUpload(sourceKey: String, privateKeyStr: String, passphrase: Option[String], sourceBucket: String, targetBucket: String, targetPrefix: String, fileType: String): String = {
    // Runs on an executor, so it builds its own S3 client rather than reusing one from the driver.
    val s3: AmazonS3 = AwsEndpoints.s3()

    // Download encrypted file from S3
    val encryptedFile = File.createTempFile("encryptedFile", ".gpg")
    s3.getObject(new GetObjectRequest(sourceBucket, sourceKey), encryptedFile)

    val privateKeyFile = writePrivateKeyToFile(privateKeyStr)
    val decryptedFile = File.createTempFile("decryptedFile", ".txt")
    decryptFile(encryptedFile, privateKeyFile, passphrase, decryptedFile)

    // Prepare the target S3 key for the decrypted file
    val sourceFileName = sourceKey.split("/").last
    val targetDir = Option(targetPrefix).getOrElse("").stripSuffix("/")
    // For example, source key "in/batch/a.csv.gpg" with prefix "out/" gives "out/a.csv"; a null or
    // empty prefix gives "a.csv".
    val targetKey = (if (targetDir.isEmpty) "" else targetDir + "/") + sourceFileName.stripSuffix(".gpg")

    import java.io.{BufferedInputStream, ByteArrayInputStream, ByteArrayOutputStream, FileInputStream, InputStream}

    val inputStream: InputStream = new FileInputStream(decryptedFile)
    val bufferedInputStream: BufferedInputStream = new BufferedInputStream(inputStream)

    val byteArrayOutputStream: ByteArrayOutputStream = new ByteArrayOutputStream()
    val buffer: Array[Byte] = new Array[Byte](1024)
    var len: Int = 0

    // Reads the whole decrypted file into memory in 1024-byte chunks so its exact length is known
    // before the upload.
    len = bufferedInputStream.read(buffer)
    while (len != -1) {
      byteArrayOutputStream.write(buffer, 0, len)
      len = bufferedInputStream.read(buffer)
    }

    val byteArray: Array[Byte] = byteArrayOutputStream.toByteArray
    val finalInputStream: InputStream = new ByteArrayInputStream(byteArray)

    // Configure metadata for the PutObjectRequest
    val metadata = new ObjectMetadata()
    // The content length comes from the buffered bytes, so the upload request states its exact
    // size.
    metadata.setContentLength(byteArray.length)

    val putObjectRequest = new PutObjectRequest(targetBucket, targetKey, finalInputStream, metadata)
    s3.putObject(putObjectRequest)

    // Clean up temporary files
    encryptedFile.delete()
    decryptedFile.delete()
    privateKeyFile.delete()
    val targetfile = s"s3://$targetBucket/$targetKey"
    // Return the target S3 path of the decrypted file
    targetfile
  }
}
