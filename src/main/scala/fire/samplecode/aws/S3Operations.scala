package fire.samplecode.aws

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3URI}

/**
 * Small S3 helpers on the AWS SDK v1 client. Credentials and region come from the default AWS chain.
 * The endpoint is a setting: the system property fire.s3.endpoint or the environment variable FIRE_S3_ENDPOINT
 * (for example http://127.0.0.1:8081 for a local S3 server); when neither is set, AWS's own endpoint is used.
 */
object S3Operations {

  def endpoint: Option[String] =
    sys.props.get("fire.s3.endpoint").orElse(sys.env.get("FIRE_S3_ENDPOINT")).filter(_.trim.nonEmpty)

  def client: AmazonS3 = endpoint match {
    case Some(url) =>
      val region = sys.props.get("aws.region").orElse(sys.env.get("AWS_REGION")).getOrElse("us-east-1")
      AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new EndpointConfiguration(url, region))
        .withPathStyleAccessEnabled(true)
        .build()
    case None => AmazonS3ClientBuilder.defaultClient()
  }

  /** s3://bucket/dir/file (also s3a:// and s3n://) → (bucket, dir/file) */
  def getBucketAndKey(path: String): (String, String) = {
    val uri = new AmazonS3URI(path.replaceFirst("^s3[an]://", "s3://"))
    (uri.getBucket, uri.getKey)
  }

  def exists(bucket: String, key: String): Boolean = client.doesObjectExist(bucket, key)

  def putContent(bucket: String, key: String, content: String): Unit = client.putObject(bucket, key, content)

  def readContent(bucket: String, key: String): String = client.getObjectAsString(bucket, key)
}
