/*
 * Merges the node's DataFrame into an Iceberg table through Spark SQL, or creates and fills the
 * table when it cannot be found. execute first registers the catalog in the session config, then
 * probes for the table. If the table is found, it builds a MERGE INTO statement from the
 * configured WHEN clauses, with the DataFrame exposed as a temp view named by sourceAlias.
 * Otherwise writeNewTable builds CREATE TABLE DDL through generateCreateTableSQL and
 * sparkTypeToSql, then appends. The catalog fields must be set before execute, because every step
 * builds names and paths from them.
 */
package fire.nodes.iceberg

import fire.workflowengine.Node
import fire.context.JobContext
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types._

import java.net.URI
import scala.beans.BeanProperty
import scala.collection.mutable

/**
 * NodeIcebergMerge 用于执行 Iceberg 表的 MERGE 操作（基于 DataFrame）。
 * 支持 catalogType 为 hive 和 hadoop 两种方式。
 */
class IcebergMerge extends Node with Serializable {
  val logger:Logger = Logger.getLogger(this.getClass)
  @BeanProperty var catalogType: String = "hadoop"  // 可选 "hive" 或 "hadoop"
  @BeanProperty var catalogName: String = ""         // 存储 Iceberg 的 catalog 名称
  @BeanProperty var warehousePath: String = "/tmp/iceberg/warehouse"
  @BeanProperty var metastoreUri:String =""
  @BeanProperty var icebergDatabase: String = ""     // Iceberg 数据库名
  @BeanProperty var icebergTable: String = ""        // Iceberg 表名
  @BeanProperty var sourceAlias: String = "source"   // MERGE 语句中源数据的别名
  @BeanProperty var targetAlias: String = "target"   // MERGE 语句中目标表的别名
  @BeanProperty var mergeCondition: String = ""      // MERGE 语句中的连接条件，例如 "target.id = source.id"

  // when matched 相关配置
  @BeanProperty var whenMatchedUpdateAction: String = ""
  @BeanProperty var whenMatchedUpdateCondition: String = ""
  /**
   * Target columns pair with the expressions array by index, so the expressions array needs at
   * least as many entries. The default blank entry is skipped by the trim.nonEmpty guard in
   * execute, so it overrides nothing.
   */
  @BeanProperty var whenMatchedUpdateTargetColumns: Array[String] = Array("")
  @BeanProperty var whenMatchedUpdateExpressions: Array[String] = Array("")
  @BeanProperty var whenMatchedDeleteAction: String = ""
  @BeanProperty var whenMatchedDeleteCondition: String = ""

  // when not matched 相关配置
  @BeanProperty var whenNotMatchedAction: String = ""  // "insert" 或 "" 表示不执行该子句
  @BeanProperty var whenNotMatchedCondition: String = ""
  @BeanProperty var whenNotMatchedTargetColumns: Array[String] = Array("")
  @BeanProperty var whenNotMatchedExpressions: Array[String] = Array("")
  @BeanProperty var jobGroup: String = "iceberg.merge"
  @BeanProperty var jobDescription: String = "merge operation"

  /**
   * Sets id and name on the Node base after the no-argument constructor has built the defaults.
   */
  def this(i:Int,nm:String){
    this()
    this.id = i
    this.name = nm
  }

  override def canRunSynchronous(): Boolean = false

  /**
   * The catalog type is written as given, while the checks lower-case it. The warehouse is set
   * whenever it is non-empty, whatever the type. Other types pass here unchecked and are rejected
   * later by isIcebergTable. The hive branch also sets the metastore URI globally on the session,
   * not only for this catalog.
   */
  private def configureCatalog(session: SparkSession): Unit = {
    session.conf.set(s"spark.sql.catalog.${catalogName}", "org.apache.iceberg.spark.SparkCatalog")
    session.conf.set(s"spark.sql.catalog.${catalogName}.type", catalogType)
    if (warehousePath.nonEmpty) {
      session.conf.set(s"spark.sql.catalog.${catalogName}.warehouse", warehousePath)
    }
    catalogType.toLowerCase match {
      case "hive" =>
        if (metastoreUri.isEmpty) {
          throw new IllegalArgumentException("NodeIcebergMerge: metastoreUri must be set when catalogType is 'hive'")
        }
        session.conf.set("spark.hadoop.hive.metastore.uris", metastoreUri)
        session.conf.set(s"spark.sql.catalog.${catalogName}.uri", metastoreUri)
      case "hadoop" =>
        if (warehousePath.isEmpty) {
          throw new IllegalArgumentException("NodeIcebergMerge: warehousePath must be set when catalogType is 'hadoop'")
        }
      case _ =>
    }
  }

  /**
   * For hadoop, the table counts as present when its metadata directory exists. For example,
   * warehouse "/tmp/iceberg/warehouse", database "sales" and table "orders" give
   * "/tmp/iceberg/warehouse/sales/orders/metadata".
   */
  private def isIcebergTable(session: SparkSession): Boolean = {
    try {
      catalogType.toLowerCase match {
        case "hive" =>
          session.catalog.tableExists(s"${catalogName}.${icebergDatabase}.${icebergTable}")
        case "hadoop" =>
          val hadoopConf = session.sparkContext.hadoopConfiguration
          val fs = org.apache.hadoop.fs.FileSystem.get(new URI(warehousePath), hadoopConf)
          val tablePath = new org.apache.hadoop.fs.Path(s"${warehousePath}/${icebergDatabase}/${icebergTable}/metadata")
          fs.exists(tablePath)
        case other =>
          throw new IllegalArgumentException(s"Unsupported catalogType: ${other}. Use 'hive' or 'hadoop'.")
      }
    } catch {
      // IllegalArgumentException is rethrown so an unsupported catalogType fails the job. Any
      // other failure, such as a malformed URI or a file-system error, reads as "not found" and
      // sends execute down the create path.
      case e: IllegalArgumentException => throw e
      case _: Exception => false
    }
  }

  /**
   * For hadoop, this also registers the table, loaded by path, as the temp view
   * iceberg_target_view. A type other than hive or hadoop raises a MatchError.
   */
  private def resolveTargetForSQL(session: SparkSession): String = {
    catalogType.toLowerCase match {
      case "hive" =>
        s"`${catalogName}.${icebergDatabase}.${icebergTable}`"
      case "hadoop" =>
        session.read.format("iceberg").load(s"${warehousePath}/${icebergDatabase}/${icebergTable}").createOrReplaceTempView("iceberg_target_view")
        s"`${warehousePath}/${icebergDatabase}/${icebergTable}`"
    }
  }

  /**
   * The table is created only if the catalog reports it missing. For hadoop, the
   * create-with-properties branch runs only when tableExists is still false after that DDL step;
   * otherwise the rows are appended.
   */
  private def writeNewTable(session: SparkSession): Unit = {
    if(session.catalog.tableExists(s"${catalogName}.${icebergDatabase}.${icebergTable}")==false) {
      val stmt = generateCreateTableSQL(dataFrame, s"${catalogName}.${icebergDatabase}.${icebergTable}")
      logger.info(s"Create Stmt:${stmt}")
      session.sql(stmt)
    }
    if(catalogType.toLowerCase == "hive") {
      // These session settings make the hive append case-insensitive and allow partition values
      // taken from the data without a static partition.
      session.sqlContext.setConf("spark.sql.caseSensitive", "false")
      session.sqlContext.setConf("hive.exec.dynamic.partition", "true")
      session.sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
      dataFrame.writeTo(s"${catalogName}.${icebergDatabase}.${icebergTable}").append()
      logger.info("Finished Executing WriteIcebergTable.")
    }
    if(catalogType.toLowerCase == "hadoop") {
      val table = s"${catalogName}.${icebergDatabase}.${icebergTable}"
      if (session.catalog.tableExists(table)) dataFrame.writeTo(table).append()
      else dataFrame.writeTo(table)
        .tableProperty("format-version","2")
        .tableProperty("write.format.default", "parquet")
        .create()
    }
    logger.info("Finished Executing WriteIcebergTable.")
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // This is set before any Spark action, so every job this merge triggers is grouped under
    // jobGroup and jobDescription.
    jobContext.session.sparkContext.setJobGroup(jobGroup, jobDescription)
    val session = jobContext.session
    val newColumns = dataFrame.columns
    configureCatalog(session)
    if (isIcebergTable(session)) {
      // The USING clause refers to this view by name. Replacing it lets repeated runs reuse the
      // same alias.
      dataFrame.createOrReplaceTempView(sourceAlias)
      // Every source column defaults to source.col, and configured overrides then replace or add
      // entries. For example, columns id, name, amt with override amt = "target.amt + source.amt"
      // give "target.id = source.id, target.name = source.name, target.amt = target.amt +
      // source.amt". Override keys are not trimmed, so one replaces a default only when it exactly
      // matches a trimmed column name.
      val whenMatchedUpdateClause = if (whenMatchedUpdateAction.equals("update")) {
        val updateExprMap = mutable.LinkedHashMap[String, String]()
        for (column <- newColumns)
          updateExprMap(column.trim) = s"${sourceAlias}.${column.trim}"
        for (i <- whenMatchedUpdateTargetColumns.indices if whenMatchedUpdateTargetColumns(i).trim.nonEmpty)
          updateExprMap(whenMatchedUpdateTargetColumns(i)) = whenMatchedUpdateExpressions(i)
        val setClause = updateExprMap.map { case (col, expr) => s"${targetAlias}.${col} = ${expr}" }.mkString(", ")
        // With no condition, the clause keeps an extra space, "WHEN MATCHED  THEN", which SQL
        // ignores.
        val condition = if (whenMatchedUpdateCondition.trim.nonEmpty) s"AND ${whenMatchedUpdateCondition}" else ""
        s"WHEN MATCHED ${condition} THEN UPDATE SET ${setClause}"
      } else ""
      val whenMatchedDeleteClause = if (whenMatchedDeleteAction.equals("delete")) {
        val condition = if (whenMatchedDeleteCondition.trim.nonEmpty) s"AND ${whenMatchedDeleteCondition}" else ""
        s"WHEN MATCHED ${condition} THEN DELETE"
      } else ""
      // The column list and the value list come from one LinkedHashMap, so they stay aligned and
      // in source-column order, with any added override columns last.
      val whenNotMatchedClause = if (whenNotMatchedAction.equals("insert")) {
        val insertExprMap = mutable.LinkedHashMap[String, String]()
        for (column <- newColumns)
          insertExprMap(column.trim) = s"${sourceAlias}.${column.trim}"
        for (i <- whenNotMatchedTargetColumns.indices if whenNotMatchedTargetColumns(i).trim.nonEmpty)
          insertExprMap(whenNotMatchedTargetColumns(i)) = whenNotMatchedExpressions(i)
        val colList = insertExprMap.keys.mkString(", ")
        val valList = insertExprMap.values.mkString(", ")
        val condition = if (whenNotMatchedCondition.trim.nonEmpty) s"AND ${whenNotMatchedCondition}" else ""
        s"WHEN NOT MATCHED ${condition} THEN INSERT (${colList}) VALUES (${valList})"
      } else ""
      // Clauses keep the order update, delete, insert. Under MERGE rules the first WHEN MATCHED
      // clause whose condition holds wins, so a row meeting the update condition is updated, not
      // deleted.
      val mergeClauses = Seq(whenMatchedUpdateClause, whenMatchedDeleteClause, whenNotMatchedClause)
        .filter(_.nonEmpty)
        .mkString("\n")
      if (mergeClauses.isEmpty)
        throw new IllegalArgumentException("NodeIcebergMerge: At least one WHEN clause (update/delete/insert) must be configured.")
      // Both types use the three-part catalog name. Other types never get here, because
      // isIcebergTable has already thrown for them.
      val targetRef = catalogType.toLowerCase match {
        case "hive" => s"${catalogName}.${icebergDatabase}.${icebergTable}"
        case "hadoop" => s"${catalogName}.${icebergDatabase}.${icebergTable}"
      }
      // The source view is aliased to its own name. mergeCondition is inserted verbatim, so it
      // must use targetAlias and sourceAlias.
      val mergeSQL =
        s"""
           |MERGE INTO ${targetRef} AS ${targetAlias}
           |USING ${sourceAlias} AS ${sourceAlias}
           |ON ${mergeCondition}
           |${mergeClauses}
           |""".stripMargin
      logger.info(s"Executing Iceberg MERGE SQL [${catalogType}]:\n${mergeSQL}")
      session.sql(mergeSQL)
    } else {
      logger.info(s"Iceberg table not found [${catalogType}]. Writing as new table.")
      writeNewTable(session)
    }
  }

  /**
   * A schema of id:Int and amt:Decimal(10,2) yields "id INT, amt DECIMAL(10,2)". Column names are
   * not quoted. writeNewTable passes no partition columns, so tables it creates are unpartitioned.
   */
  def generateCreateTableSQL(df: DataFrame, fullTableName: String, partitionColumns: Seq[String] = Nil): String = {
    val columns = df.schema.fields.map(field => s"${field.name} ${sparkTypeToSql(field.dataType)}").mkString(", ")
    val partitionClause = if (partitionColumns.nonEmpty)
      s" PARTITIONED BY (${partitionColumns.mkString(", ")})" else ""
    s"""
      CREATE TABLE ${fullTableName} (
        ${columns}
        )
      USING iceberg
      ${partitionClause}
      """
  }

  /**
   * Only these flat types are mapped. Nested types such as arrays, maps or structs throw, which
   * aborts table creation.
   */
  def sparkTypeToSql(dataType: DataType): String = dataType match {
    case IntegerType => "INT"
    case LongType => "BIGINT"
    case StringType => "STRING"
    case DoubleType => "DOUBLE"
    case FloatType => "FLOAT"
    case BooleanType => "BOOLEAN"
    case DateType => "DATE"
    case TimestampType => "TIMESTAMP"
    case ShortType => "SMALLINT"
    case ByteType => "TINYINT"
    case BinaryType => "BINARY"
    case decimalType: DecimalType => s"DECIMAL(${decimalType.precision},${decimalType.scale})"
    case _ => throw new Exception(s"Unsupported type: $dataType")
  }
}
