/*
 * Builds a SparkSession together with an embedded Scala interpreter whose printed output is
 * captured in a byte buffer, and points the Spark configuration at the interpreter's generated
 * classes. create picks local or cluster mode from the first argument and applies local-only
 * settings. It then chooses a Hive or non-Hive session from the sql_context string. The
 * interpreter and its output buffer live in shared mutable fields that each create call replaces,
 * and the listener flag must be set before create to have any effect.
 */
package fire.util

import java.io.{ByteArrayOutputStream, File, PrintWriter}

import fire.httpserver.ConfigurationService
import fire.metrics.CustomWorkflowListener
import org.apache.log4j.Logger
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

import scala.tools.nsc.GenericRunnerSettings
import scala.tools.nsc.interpreter.IMain
import scala.tools.nsc.Settings
import scala.util.{Failure, Success, Try}

object CreateSparkContextAndIMainScala211 {
  val logger: Logger = Logger.getLogger(this.getClass)
  /**
   * Reassigned on every create call, so it always refers to the interpreter whose class location
   * was written into the latest SparkConf.
   */
  var iMain: IMain = _
  /**
   * Receives everything the interpreter prints, because its autoflushing PrintWriter writes here.
   */
  var iMainoutputStream: ByteArrayOutputStream = _
  var forceCreateCustomSparkListener = false

  /**
   * Passes "SQLContext", which contains no "hive", so this overload always builds a session
   * without Hive support.
   */
  def create(args: Array[String],
             appName: String,
             configurationService: ConfigurationService): SparkSession = create(args, appName, "SQLContext", configurationService)

  def create(args: Array[String],
             appName: String,
             sql_context: String,
             configurationService: ConfigurationService): SparkSession = {
    logger.info(s"Inside the create method of CreateSparkContextAndIMainScala211:- appName: $appName args: ${args.mkString(",")} sql_context: $sql_context")

    var cluster = true
    // Only an exact first argument "local" selects local mode; no arguments, or "LOCAL", means
    // cluster.
    if (args.length > 0 && args(0).equals("local")) cluster = false

    println(s"cluster : $cluster")
    logger.info(s"cluster : $cluster")

    logger.info("Creating the IMain")
    val settings = new Settings()
    // Combined with usejavacp, this lets interpreted code compile against the application's
    // classpath.
    settings.embeddedDefaults(Thread.currentThread.getContextClassLoader)
    settings.usejavacp.value = true
    iMainoutputStream = new ByteArrayOutputStream()
    iMain = new IMain(settings, new PrintWriter(iMainoutputStream, true))
    iMain.initializeSynchronous()
    logger.info("Completed the IMain Setup.")

    val conf = new SparkConf().setAppName(appName)

    if (!cluster) setConfSettingsForLocalMode(conf, configurationService)

    // Tell Spark where the REPL-generated classes can be found: via classServerUri if the
    // interpreter has it, otherwise via its class output directory.
    var replClassOutputDirectory: String = null
    // getMethod throws NoSuchMethodException when the interpreter lacks the method, and the Try
    // routes that to the Failure branch.
    val t = Try {
      iMain.getClass.getMethod("classServerUri")
    }
    t match {
      case Success(method) =>
        method.setAccessible(true)

        conf.set("spark.repl.class.uri", method.invoke(iMain).asInstanceOf[String])
        logger.info("Successfully with :  classServerUri method.")
      case Failure(_) =>
        logger.info("Failed at getMethod:  classServerUri")
        try {
          val getClassOutputDirectory = iMain.getClass.getMethod("getClassOutputDirectory")
          val classOutputDirectory = getClassOutputDirectory.invoke(iMain).asInstanceOf[File]
          replClassOutputDirectory = classOutputDirectory.getAbsolutePath()
        } catch {
          case exception: Exception => logger.info(s"Failed to ${exception.getMessage}")
        }
        // Stays null when the lookup or invoke fails, and the config then gets neither REPL class
        // key.
        if (null != replClassOutputDirectory) conf.set("spark.repl.class.outputDir", replClassOutputDirectory)
    }

    // A case-insensitive substring test, so "HiveContext" or "hive" both select Hive support.
    if (!sql_context.toLowerCase.contains("hive")) {
      val spark = SparkSession
        .builder()
        .appName(appName)
        .config(conf)
        .getOrCreate()


      // Local sessions get the listener only when setForceCreateCustomSparkListener(true) ran
      // earlier.
      if (cluster || forceCreateCustomSparkListener) createCustomSparkListener(spark)

      logger.info("Created the SparkSession with-out HiveSupport.")
      // Set on the live session because only local mode puts this key into the SparkConf.
      spark.conf.set("spark.sql.legacy.timeParserPolicy", "LEGACY")

      spark
    } else {
      val spark = SparkSession
        .builder()
        .appName(appName)
        .config(conf)
        .enableHiveSupport()
        .getOrCreate()

      if (cluster || forceCreateCustomSparkListener) createCustomSparkListener(spark)

      logger.info("Created the SparkSession with HiveSupport.")
      spark.conf.set("spark.sql.legacy.timeParserPolicy", "LEGACY")
      spark
    }

  }

  def createCustomSparkListener(spark: SparkSession): Unit = {
    val customWorkflowListener = new CustomWorkflowListener()
    // Publishing through the companion field lets other code reach the listener; each call
    // overwrites the previous one.
    CustomWorkflowListener.customWorkflowListener = customWorkflowListener
    spark.sparkContext.addSparkListener(customWorkflowListener)
    logger.info("Added CustomWorkflowListener..")
  }

  def setConfSettingsForLocalMode(conf: SparkConf, configurationService: ConfigurationService): Unit = {
    logger.info("Setting conf for local mode.")
    // A plain "local" master runs Spark with a single worker thread.
    conf.setMaster("local")
    conf.set("spark.broadcast.compress","false")
    conf.set("spark.shuffle.compress", "false")
    conf.set("spark.sql.legacy.timeParserPolicy", "LEGACY")
    conf.set("spark.sql.extensions","io.delta.sql.DeltaSparkSessionExtension,org.apache.iceberg.spark.extensions.IcebergSparkSessionExtensions")
    conf.set("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")

    // A null service or a disabled flag ends here, keeping only the base local settings above.
    if (null == configurationService || !configurationService.openLineage_enabled) return

    logger.info(s"Open lineage is enabled : ${configurationService.openLineage_enabled}")

    // A null or empty namespace leaves the key unset instead of writing an empty value.
    if (null != configurationService.openlineage_nameSpace_name && configurationService.openlineage_nameSpace_name.nonEmpty)
      conf.set("spark.openlineage.namespace", configurationService.openlineage_nameSpace_name)

    conf.set("spark.extraListeners", configurationService.openLineage_spark_extraListeners)
    conf.set("spark.openlineage.transport.type", configurationService.openLineage_transport_type)
    conf.set("spark.openlineage.transport.url", configurationService.openLineage_end_point)
    conf.set("spark.openlineage.facets.disabled", configurationService.openlineage_facets_disabled)
    conf.set("spark.openlineage.debugFacet", configurationService.openlineage_debug_facet)
  }

  def setForceCreateCustomSparkListener(f: Boolean) = {
    logger.info(s"forceCreateCustomSparkListener: $f")
    forceCreateCustomSparkListener = f
  }

  def getInterpreter: IMain = {
    ClassLoader.getSystemClassLoader

    val settings = new GenericRunnerSettings( println _ )
    settings.usejavacp.value = true

    // Unlike create, this interpreter prints straight to standard output and is not stored in
    // iMain.
    val intp = new IMain(settings, new PrintWriter(System.out))
    // Makes the interpreter's class loader the current thread's context loader, so classes it
    // defines can be found from this thread.
    intp.setContextClassLoader()
    intp.initializeSynchronous()
    intp
  }

}
