/*
 * Adds day, hour, minute and second differences between a from-date column and either a to-date
 * column or the current date/time to the incoming DataFrame. execute first runs validate, which
 * checks that the named columns exist and hold date or timestamp data. It then appends one integer
 * column for each enabled unit flag and passes the widened DataFrame to the next nodes.
 * getOutputSchema declares the same columns, in the same order, for the same flags.
 */
package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import java.text.SimpleDateFormat
import java.util.Date
import fire.context.JobContext
import scala.beans.BeanProperty

/**
 * Calculates difference between two dates
 */
class NodeDateDiff() extends Node with Serializable {
  
  /**
   * Column names, compared exactly when checking existence but case-insensitively when checking
   * the column type.
   */
  @BeanProperty var toDate: String = ""
  @BeanProperty var fromDate: String = ""
  /**
   * When true, the current date or timestamp stands in for toDate, and toDate need not name an
   * existing column.
   */
  @BeanProperty var useCurrentDateAsToDateCol = true
  /**
   * Unit flags all default to false, so no column is added unless at least one is set.
   */
  @BeanProperty var days = false
  @BeanProperty var hours = false
  @BeanProperty var minutes = false
  @BeanProperty var seconds = false
  
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }
  
  /**
   * Leaves every unit flag false, so the caller must still enable the units it wants.
   */
  def this(i: Int, nm: String, toDate: String, fromDate: String, useCurrentDateAsToDateCol: Boolean) {
    this(i, nm)
    this.toDate = toDate
    this.fromDate = fromDate
    this.useCurrentDateAsToDateCol = useCurrentDateAsToDateCol
  }
  
  /**
   * Reports the failure to the workflow context before throwing, so execution stops before any
   * column is added.
   */
  def validate(jobContext: JobContext) {
    
    if(!dataFrame.schema.fieldNames.contains(fromDate)) {
      jobContext.workflowctx.outFailure(this, "fromDate column doesn't exist")
      throw new Exception("fromDate doesn't exist")
    }
    
    if(!useCurrentDateAsToDateCol) {
      if(!dataFrame.schema.fieldNames.contains(toDate)) {
        jobContext.workflowctx.outFailure(this, "toDate column doesn't exist")
        throw new Exception("toDate doesn't exist")
      }
    }
    
    // toDate is type-checked whenever a field matches its name, even when the current date is used
    // instead.
    dataFrame.schema.fields.foreach { sf => 
      if(sf.name.equalsIgnoreCase(toDate)) {
        if((sf.dataType.typeName.equalsIgnoreCase("date")) || (sf.dataType.typeName.equalsIgnoreCase("timestamp"))){
        // do nothing
        } else {
          jobContext.workflowctx.outFailure(this, "toDate column format is invalid")
          throw new Exception("toDate column format is invalid")
        }
      }
      
      if(sf.name.equalsIgnoreCase(fromDate)) {
        if((sf.dataType.typeName.equalsIgnoreCase("date")) || (sf.dataType.typeName.equalsIgnoreCase("timestamp"))){
        // do nothing
        } else {
          jobContext.workflowctx.outFailure(this, "fromDate column format is invalid")
          throw new Exception("fromDate column format is invalid")
        }
      }
    }
  }
  
   // Tries the full timestamp pattern first, then the date-only pattern. For example, "2020-01-05"
   // fails the first pattern and parses as midnight. A string matching neither pattern raises an
   // exception that names the value.
   def provideAppropriateDate(inDate: String): Date = {
    var outDate = new Date()
    val sdfTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val sdfDate = new SimpleDateFormat("yyyy-MM-dd")
    try {
    	outDate = (sdfTimeStamp.parse(inDate))
    } catch {
      case ex: Exception => {
        try {
          outDate = (sdfDate.parse(inDate.toString()))
        } catch {
          case ex2: Exception => {
            throw new Exception(inDate + " format is invalid")
          }
        }
      }
    }
    outDate
  }
  
  override def execute(jobContext: JobContext) {
    validate(jobContext)
    
    // Returns to minus from in milliseconds, or None when either side is null, which yields a null
    // result for that row.
    val values = udf((todate: Any, fromdate: Any) => {
      if (todate == null || fromdate == null) None else {
      var from = provideAppropriateDate(fromdate.toString())
      var to = provideAppropriateDate(todate.toString())
      Some(to.getTime() - from.getTime())
      }
    })
    var resultDF = dataFrame
    
    if(useCurrentDateAsToDateCol) {
      if(days) { 
        // Days come from Spark's datediff, which counts calendar days, not from the millisecond
        // UDF.
        resultDF = dataFrame.withColumn("DaysDiff", datediff(current_date(), col(fromDate)))
        // Reassigning dataFrame lets each later unit build on the columns already added.
        dataFrame = resultDF 
      }
      if(hours) {
        // Dividing yields a fraction that the cast truncates; for example, 5,400,000 ms becomes
        // 1.5 and then 1 hour.
        resultDF = dataFrame.withColumn("HoursDiff", (values(current_timestamp(), col(fromDate))/3600000).cast(IntegerType))
        dataFrame = resultDF 
      }
      if(minutes) {
        resultDF = dataFrame.withColumn("MinutesDiff", (values(current_timestamp(), col(fromDate))/60000).cast(IntegerType))
        dataFrame = resultDF 
      }
      
       if(seconds) {
        resultDF = dataFrame.withColumn("SecondsDiff", (values(current_timestamp(), col(fromDate))/1000).cast(IntegerType))
        dataFrame = resultDF 
      }
       
    } else {
      if(days) { 
        resultDF = dataFrame.withColumn("DaysDiff", datediff(col(toDate), col(fromDate)))
        dataFrame = resultDF 
      }
      if(hours) {
        resultDF = dataFrame.withColumn("HoursDiff", (values(col(toDate), col(fromDate))/3600000).cast(IntegerType))
        dataFrame = resultDF 
      }
      if(minutes) {
        resultDF = dataFrame.withColumn("MinutesDiff", (values(col(toDate), col(fromDate))/60000).cast(IntegerType))
        dataFrame = resultDF 
      }
      
       if(seconds) {
        resultDF = dataFrame.withColumn("SecondsDiff", (values(col(toDate), col(fromDate))/1000).cast(IntegerType))
        dataFrame = resultDF 
      }
      
    }
    
  
     
    // pass the dataframe to the next connected nodes
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
  
  /**
   * Columns are added whichever to-date source is chosen, matching the names and flag order used
   * in execute.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // add new column to the schema
    if(days) { inputSchema.addColumn("DaysDiff", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC) }
    if(hours) { inputSchema.addColumn("HoursDiff", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC) }
    if(minutes) { inputSchema.addColumn("MinutesDiff", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC) }
    if(seconds) { inputSchema.addColumn("SecondsDiff", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC) }
    inputSchema
  }
  
}
