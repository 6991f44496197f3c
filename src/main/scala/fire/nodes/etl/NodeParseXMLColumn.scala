package fire.nodes.etl

import java.io.ByteArrayInputStream
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory

import com.databricks.spark.xml.functions.from_xml
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.SaveMode
import org.apache.hadoop.fs.Path

import scala.beans.BeanProperty

// Parses and normalizes XML data from a String typed column of a df, as described below:

// 1- The tags in the "rowTags" property with their children are inferred as a schema
// 2- XML data within stringXmlCols comlumns are parsed into struct typed columns with structColNames using the schema inferred from rowTags for each column



class NodeParseXMLColumn   extends Node with Serializable {
  @BeanProperty var stringXmlColNames: Array[String] = Array.empty[String]
  @BeanProperty var rowTags: Array[String] =  Array.empty[String]
  @BeanProperty var outputStructColNames: Array[String] =  Array.empty[String]
  @BeanProperty var outputColNames: Array[String] =  Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array.empty[FireSchema.Type]
  @BeanProperty var outputColFormats: Array[String] = Array("")

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlContext = jobContext.session().sqlContext
    // rowTags and outputStructColNames are read at the same index, so each must have at least as
    // many entries as stringXmlColNames.
    for (i <- 0 until stringXmlColNames.length){ // for each xml column
      val stringXmlColName = stringXmlColNames(i)
      val rowTag = rowTags(i)
      val structColName = outputStructColNames(i)

      // infer the schema of xml string within the xml column of df from a one row sample written to a temp file

      val tmpFileName = "/tmp/sample_" +stringXmlColName.replace(" ", "")+"_"+UUID.randomUUID().toString+".xml"
      // Only one row is sampled, so tags that never appear in it are absent from the inferred
      // schema.
      val sampleDF = dataFrame.select(stringXmlColName).limit(1)
      // Overwrite lets a rerun replace a sample left at the same path.
      sampleDF.write.mode(SaveMode.Overwrite).text(tmpFileName)

      // The schema is inferred from the sample's elements named by rowTag, and from_xml then
      // parses every row against it.
      val inferredSchema = jobContext.session().read
        .format("com.databricks.spark.xml")
        .option("rowTag", rowTag)
        .load(tmpFileName)
        .schema

      val tmpPath = new Path(tmpFileName)
      tmpPath.getFileSystem(jobContext.session().sparkContext.hadoopConfiguration).delete(tmpPath, true)

      // true when the string parses as a well-formed XML document
      def isValidXml(xml: String): Boolean = {
        try {
          val factory = DocumentBuilderFactory.newInstance
          // External entities and DTDs are not loaded, so validation parses only the column's own
          // text.
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
          factory.setExpandEntityReferences(false)
          val builder = factory.newDocumentBuilder
          builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))

          true
        } catch {
          // A null value also lands here, because getBytes throws, so null rows are marked false.
          case e: Exception =>
            false
        }
      }

      val isValidXmlUDF = udf[Boolean, String](isValidXml)

      // Add a new column "is_valid_xml" to the DataFrame indicating whether the XML is valid or not

      this.dataFrame = this.dataFrame.withColumn("is_valid_xml", isValidXmlUDF(col(stringXmlColName)))

      this.dataFrame = this.dataFrame.withColumn(structColName, from_xml(col(stringXmlColName), inferredSchema));


    }
    passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) :FireSchema = {
    // The schema is built only from the configured output arrays, and inputSchema is ignored.
    val outputSchema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    outputSchema.setColMLTypes()
    outputSchema
  }
}
