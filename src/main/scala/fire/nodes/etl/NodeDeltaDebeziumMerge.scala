package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.Node
import fire.workflowengine.FireSchema
import fire.workflowengine.FireSchema.Type
import io.delta.tables.DeltaTable
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, monotonically_increasing_id, row_number}
import org.apache.spark.sql.streaming.Trigger
import org.apache.spark.sql.{DataFrame, SaveMode}
import scala.beans.BeanProperty

class NodeDeltaDebeziumMerge() extends Node with Serializable {
    // Location of the Debezium change logs
    @BeanProperty var sourceLocation: String = "/cdc/bronze_data"

    // Delta table location to merge the change into
    @BeanProperty var targetLocation: String = "/delta"

    // Comma-separated list of target delta columns to partition on
    @BeanProperty var targetPartitionCols: String = ""

    // Location for writing checkpoints.
    @BeanProperty var checkpointLocation: String =  "/cdc/bronze_data/checkpoint"

    // Condition for the merge operation
    @BeanProperty var mergeCondition: String = "target.id = source.id"

    // once or a time string to represent processing time trigger e.g. 1 second, 1 minute
    @BeanProperty var triggerType: String = "once"

    // if RUNNING_LOCALLY_SYNCHRONOUS, read sourceLocation as normal Dataframe
    // and left the rest unexecuted, just pass the Dataframe to the child node
    // used when you just need data in this Dataframe in the child node

    // Output column names
    @BeanProperty var outputColNames: Array[String] = Array[String]()

    // Output column types
    @BeanProperty var outputColTypes: Array[Type] = Array[Type]()

    // Format for reading column value as date, timestamp
    @BeanProperty var outputColFormats: Array[String] = Array[String]()

    // Name of the batch table
    @BeanProperty var batchTempTable : String = "temp_batch_table"


    def this(i: Int, nm: String) {
        this()
        id = i
        name = nm
    }

    @Override
    override def execute(jobContext: JobContext): Unit = {

        // For local synchronous runs the source is read once as batch JSON with an inferred
        // schema, and no merge is done.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            val stream = jobContext.session.read.format("json").load(sourceLocation)
            passDataFrameToNextNodesAndExecute(jobContext, stream)
        }
        else {
            // Names, types and formats are matched by position; a streaming JSON source needs this
            // explicit schema.
            val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
            val sparkStructType = schema.toSparkSQLStructType()
            var trigger: Trigger = Trigger.Once()
            // Any value other than "once", in any case, must be an interval string such as "1
            // minute".
            if(triggerType.toLowerCase() != "once")
                trigger = Trigger.ProcessingTime(triggerType)
            val stream = jobContext.session.readStream.format("json").schema(sparkStructType).load(sourceLocation)

            // awaitTermination blocks, and with the once trigger it returns after one batch.
            stream.writeStream.format("delta").trigger(trigger)
              .foreachBatch { (batch: DataFrame, batchId: Long) =>
                  integrateBatch(batch, batchId, jobContext)
              }.option("checkpointLocation", checkpointLocation).start().awaitTermination()
        }
    }

    def integrateBatch(batch: DataFrame, batchId: Long, jobContext: JobContext) {
        jobContext.workflowctx.out(s"Started the processing of batch: $batchId.")
        // Snapshot rows ("r") are appended without matching, minus the Debezium metadata columns.
        val insert: DataFrame = batch.where(col("__op") === "r")
        if(!insert.isEmpty) {
            // Partition names are split on commas without trimming, so spaces become part of the
            // names.
            if(targetPartitionCols.length >= 1) {
                insert.drop("__db", "__op", "__name", "__table", "__source_ts_ms", "__deleted")
                  .write.format("delta").partitionBy(targetPartitionCols.split(","): _*)
                  .mode(SaveMode.Append).save(targetLocation)
            }
            else {
                insert.drop("__db", "__op", "__name", "__table", "__source_ts_ms", "__deleted")
                  .write.format("delta").mode(SaveMode.Append).save(targetLocation)
            }
        }
        // A Delta table must already exist at targetLocation, either from earlier runs or from the
        // append above.
        val deltaTable = DeltaTable.forPath(jobContext.session, targetLocation )
        // Only the latest change of each key (the source columns that mergeCondition names) is merged:
        // by __source_ts_ms where the batch has it, then by position in the batch.
        val keys = "\\bsource\\.(\\w+)".r.findAllMatchIn(mergeCondition).map(m => col(m.group(1))).toSeq
        val latest = Window.partitionBy(keys: _*).orderBy(batch.columns.filter(_ == "__source_ts_ms").map(col(_).desc) :+ col("__pos").desc: _*)
        val updatesAndInsert : DataFrame = batch.where(col("__op") === "u" || col("__op") === "c" || col("__op") === "d")
          .withColumn("__pos", monotonically_increasing_id()).withColumn("__rn", row_number().over(latest))
          .where(col("__rn") === 1).drop("__pos", "__rn")
        updatesAndInsert.createOrReplaceGlobalTempView(batchTempTable)
        if(!updatesAndInsert.isEmpty) {
            // Matched "d" rows delete, matched "u" and "c" rows update, and every unmatched source row
            // other than "d" is inserted.
            deltaTable.as("target")
              .merge(updatesAndInsert.as("source"), mergeCondition)
              .whenMatched("source.__op == \"d\"").delete()
              .whenMatched("source.__op != \"d\"").updateAll()
              .whenNotMatched("source.__op != \"d\"").insertAll()
              .execute()
        }

        // count() runs a further pass over the batch.
        jobContext.workflowctx.out(s"Finished the processing of batch: $batchId and number of rows: ${batch.count()}.")
    }
}
