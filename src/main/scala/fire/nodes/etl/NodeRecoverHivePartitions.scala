/*
 * Runs MSCK REPAIR TABLE on the configured database and table, so partitions that exist in storage
 * are registered with Hive. The node reports that it cannot run synchronously.
 */
package fire.nodes.etl

import scala.beans.BeanProperty
import fire.context.JobContext
import fire.workflowengine.Node

/**
 * Recover Hive Partitions.
 */
class NodeRecoverHivePartitions extends Node with Serializable {

  @BeanProperty var databaseName: String = ""
  @BeanProperty var tableName: String = ""

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  override def canRunSynchronous(): Boolean = false

  // wraps a name in backticks so it cannot change the statement
  private def quoteIdentifier(identifier: String): String =
    "`" + String.valueOf(identifier).replace("`", "``") + "`"

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // For example, database sales and table ord`ers give MSCK REPAIR TABLE `sales`.`ord``ers`.
    val sql = "MSCK REPAIR TABLE " + quoteIdentifier(databaseName) + "." + quoteIdentifier(tableName)
    jobContext.session.sql(sql)

  }
}
