package fire.nodes.pgp

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.amazonaws.services.secretsmanager.{AWSSecretsManager, AWSSecretsManagerClientBuilder}

/**
 * The AWS endpoints of the PGP and SFTP jobs are settings: fire.s3.endpoint (system property) or FIRE_S3_ENDPOINT
 * (environment) for S3, used by the SDK clients and the aws CLI; fire.secretsmanager.endpoint or
 * FIRE_SECRETSMANAGER_ENDPOINT for Secrets Manager. When one is not set, AWS's own endpoint is used (the default
 * client). Credentials and region come from the default AWS chain.
 */
object AwsEndpoints {

  private def setting(property: String, variable: String): Option[String] =
    sys.props.get(property).orElse(sys.env.get(variable)).map(_.trim).filter(_.nonEmpty)

  private def region: String = sys.props.get("aws.region").orElse(sys.env.get("AWS_REGION")).getOrElse("us-east-1")

  def s3Endpoint: Option[String] = setting("fire.s3.endpoint", "FIRE_S3_ENDPOINT")

  def s3(): AmazonS3 = s3Endpoint match {
    case Some(url) =>
      AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new EndpointConfiguration(url, region))
        .withPathStyleAccessEnabled(true)
        .build()
    case None => AmazonS3ClientBuilder.defaultClient()
  }

  def secretsManager(): AWSSecretsManager = setting("fire.secretsmanager.endpoint", "FIRE_SECRETSMANAGER_ENDPOINT") match {
    case Some(url) => AWSSecretsManagerClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(url, region)).build()
    case None => AWSSecretsManagerClientBuilder.defaultClient()
  }

  /** Arguments that send an aws CLI command to the S3 endpoint setting (none when it is not set). */
  def s3CliArgs: Seq[String] = s3Endpoint.toSeq.flatMap(url => Seq("--endpoint-url", url))
}
