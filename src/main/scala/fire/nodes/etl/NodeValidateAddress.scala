package fire.nodes.etl
import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.functions.col
import scala.beans.BeanProperty

/**
 * Validates the input address with a regular expression on spark.
 * A value is "valid" when it contains a street address matching the street pattern,
 * otherwise "inValid". The zip, city and state patterns are declared but not applied.
 */
class NodeValidateAddress() extends Node with Serializable {

  @BeanProperty var inputColName: String = ""

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("isValidAddress", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val isValid = udf((x: String) => {
      val zipPattern = """\b\d{5}(?:-\d{4})?\b"""
      val cityPattern = """(?:[A-Z][a-z.-]+[ ]?)+"""
      val statePattern = """alabama|alaska|arizona|arkansas|california|colorado|connecticut|delaware|florida|georgia|hawaii|idaho|illinois|indiana|iowa|kansas|kentucky|louisiana|maine|maryland|massachusetts|michigan|minnesota|mississippi|missouri|montana|nebraska|nevada|new[ ]hampshire|new[ ]jersey|new[ ]mexico|new[ ]york|north[ ]carolina|north[ ]dakota|ohio|oklahoma|oregon|pennsylvania|rhode[ ]island|south[ ]carolina|south[ ]dakota|tennessee|texas|utah|vermont|virginia|washington|west[ ]virginia|wisconsin|wyoming"""
      val stateAbbrevPattern = """al|ak|as|az|ar|ca|co|ct|de|dc|fm|fl|ga|gu|hi|id|il|in|ia|ks|ky|la|me|mh|md|ma|mi|mn|ms|mo|mt|ne|nv|nh|nj|nm|ny|nc|nd|mp|oh|ok|or|pw|pa|pr|ri|sc|sd|tn|tx|ut|vt|vi|va|wa|wv|wi|wy"""
      val streetPattern = """\d+[ ](?:[A-Za-z0-9.-]+[ ]?)+(?:avenue|lane|road|boulevard|drive|street|ave|dr|rd|blvd|ln|st)\.?"""
      val fullPattern  = streetPattern.r
      // Input is lowercased before matching, so street suffixes match in any case. A miss or a null
      // value yields the "inValid" sentinel, which lowercased text can never equal. Example:
      // "12 Main Street" matches as "12 main street".
      val result = Option(x).flatMap(s => fullPattern.findFirstIn(s.toLowerCase())).getOrElse("inValid")
      // Any match, wherever it sits in the string, maps to "valid". Only the sentinel passes
      // through unchanged.
      if(result != "inValid"){
        "valid"
      }
      else {
        result
      }
    })

    // One string column is appended. Existing columns are kept as they are.
    val resultDataframe = dataFrame.withColumn("isValidAddress", isValid(col(inputColName)))
    passDataFrameToNextNodesAndExecute(jobContext,resultDataframe)
  }
}
