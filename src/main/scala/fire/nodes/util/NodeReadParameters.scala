package fire.nodes.util

import org.apache.spark.sql.types.{StringType, StructField, StructType}
import fire.context.JobContext
import fire.workflowengine.Node
import scala.beans._

class NodeReadParameters() extends Node with Serializable {
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }
  @BeanProperty var path: String = ""

  override def execute(jobContext: JobContext) : Unit = {
    val sqlContext = jobContext.session.sqlContext;
    import sqlContext.implicits._
    val schema = StructType(Seq(
      StructField("name", StringType),
      StructField("value", StringType)
    ))

    // Each line of the file is read as name=value, split at its first "=" into the two string columns
    // of the schema, so that a value may itself hold "=". Blank lines are skipped.
    val dataset = jobContext.session.read.textFile(path).filter(_.nonEmpty).map(_.split("=", 2))
      .map(kv => (kv(0), if (kv.length > 1) kv(1) else null)).toDF(schema.fieldNames: _*)

    val conf = dataset.as[Config]

    // Rows are collected to the driver. A repeated name keeps its last value, and put then
    // overwrites any existing parameter with that name.
    val configMap = conf.collect.map(x=>(x.name,x.value)).toMap

    // Merging the parameters with allParameter paramMap.
    for (x <- configMap) {
      jobContext.allParameters.put(x._1, x._2)
    }

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
