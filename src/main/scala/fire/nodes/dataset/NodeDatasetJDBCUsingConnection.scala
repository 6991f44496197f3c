/*
 * Reads a database table or query over JDBC with Spark and passes the DataFrame to the downstream
 * nodes. execute builds an options map from the connection fields and the extra key/value pairs,
 * then takes one of two paths. A local synchronous run reads a row-capped query from getTopQuery
 * and returns early. Any other run adds the partitioning, fetch and timeout settings and reads the
 * full table or query. The output schema comes only from the configured column arrays.
 */
package fire.nodes.dataset

import fire.context.JobContext
import fire.util.parse.CleanField
import org.apache.log4j.Logger
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.sql.jdbc.JdbcDialects

import java.util.HashMap
import scala.beans.BeanProperty

class NodeDatasetJDBCUsingConnection () extends NodeDataset with Serializable {

    @BeanProperty var url:String =""
    @BeanProperty var user:String =""
    @BeanProperty var password:String =""
    @BeanProperty var dbtable:String =""
    @BeanProperty var driver:String = ""
    @BeanProperty var partitionColumn =""
    @BeanProperty var lowerBound =""
    @BeanProperty var upperBound =""
    @BeanProperty var numPartitions=""
    @BeanProperty var sessionInitStatement=""
    @BeanProperty var fetchsize=""
    @BeanProperty var queryTimeout=""
    @BeanProperty var extraOptionsKeys = Array("")
    @BeanProperty var extraOptionsValues = Array("")
    @BeanProperty var outputColNames:Array[String] = Array("")
    @BeanProperty var outputColTypes:Array[FireSchema.Type] = Array()
    @BeanProperty var outputColFormats:Array[String] = Array("")

    val log: Logger = Logger.getLogger(getClass)
  
    def this(i: Int, nme: String) { 
      this()
      this.id = i  
      this.name = nme
    }

    /**
     * Turns null into an empty string and trims. execute calls this before it reads user, password
     * and driver, so the later driver.toLowerCase calls here and in getTopQuery never see null.
     */
    private def cleanFields() : Unit = {
      url = CleanField.setEmptyStringIfNullAndTrim(url)
      user = CleanField.setEmptyStringIfNullAndTrim(user)
      password = CleanField.setEmptyStringIfNullAndTrim(password)
      driver = CleanField.setEmptyStringIfNullAndTrim(driver)
    }
     // Builds the row-capped query used only for local sampling. A dbtable starting with the word
     // "select" (any case) is used as a query as it stands; otherwise it is wrapped in "select *
     // from". Example: dbtable "orders", Selective with "amt > 5", limit 100 and a mysql driver
     // give "(select * from orders WHERE amt > 5 LIMIT 100) table123".
     private def getTopQuery : String = {
       val limit = limitInputRecords;
       val isSelect = isSelectQuery(dbtable);
       val baseQuery = if(dataSampling.equalsIgnoreCase("Selective") && selectiveSamplingExpression!=null && selectiveSamplingExpression.trim.nonEmpty) {
         log.info("Using SELECTIVE sampling with condition: " + selectiveSamplingExpression)
         if(isSelect)
           dbtable+" WHERE "+selectiveSamplingExpression;
         else
           "select * from "+dbtable+" WHERE "+selectiveSamplingExpression;
       } else {
         if(dataSampling.equalsIgnoreCase("Selective")) {
            log.warn("Selective sampling selected but WHERE expression is empty. Falling back to Random sampling.")
         }
         if(isSelect)
           dbtable;
         else
           "select * from "+dbtable;
       }
     // Driver names are matched by substring in this order, and the first match wins. The mysql
     // form uses the alias without "as", postgresql and Spark/Databricks use "as table123", and
     // Hive and Trino get a bare trailing LIMIT.
     if(driver.toLowerCase().contains("mysql"))
       return "("+baseQuery+" LIMIT "+limit+") table123";
      else if(driver.toLowerCase().contains("postgresql"))
       return "("+baseQuery+" LIMIT "+limit+") as table123";
      else if(driver.toLowerCase().contains("hivedriver"))
        return baseQuery + " LIMIT "+limit;
      else if(driver.toLowerCase().contains("trino"))
        return baseQuery + " LIMIT "+limit;
      else if(driver.toLowerCase().contains("databricks") || driver.toLowerCase().contains("spark"))
        return "("+baseQuery+" LIMIT "+limit+") as table123";
      else if(driver.toLowerCase().startsWith("oracle"))
        //Note: for oracle "as table123" is not used.
        return baseQuery+" FETCH FIRST "+limit+" ROWS ONLY";
      else if(driver.toLowerCase().startsWith("oracledriver"))
        return baseQuery+" FETCH FIRST "+limit+" ROWS ONLY";
      else
        // A driver matching none of the names gets the T-SQL style top form. For example, base
        // "select * from orders" with limit 100 gives "(select top 100 * from (select * from
        // orders) table123) as table123".
        return "(select top "+limit+" * from ("+baseQuery+") table123) as table123";
    }

    /**
     * True only if the trimmed text begins with "select" followed by whitespace; (?s) lets the
     * rest span lines. So "SELECT\n a FROM t" matches, but "selection" and "(select a from t)" do
     * not.
     */
    private def isSelectQuery(s: String): Boolean =
      s != null && s.trim.toLowerCase().matches("(?s)select\\s.*")

    override def execute(jobContext: JobContext): Unit = {
      log.info("Executing NodeDatasetJDBCUsingConnection.")
      JdbcDialects.registerDialect(TimestampWithTimezoneDialect)
      JdbcDialects.registerDialect(DatabricksDialect)
      val options = new HashMap[String, String]()
      // url goes into the map before cleanFields runs, so it is stored as given, untrimmed.
      options.put("url", url)

      cleanFields()
      if(user!=null && user.length > 0)
        options.put("user",user)
      if(password!=null && password.length > 0)
        options.put("password",password)
      if(driver!=null && driver.length > 0)
        options.put("driver",driver)
      if(sessionInitStatement != null && sessionInitStatement.length>0)
        options.put("sessionInitStatement",String.valueOf(sessionInitStatement))

      var tablename = dbtable;
      // Extra pairs are put after the connection fields, so an extra key such as "user" replaces
      // that value. dbtable, query and the partition settings are put later and override an extra
      // of the same name. A pair with a null or empty side is skipped.
      extraOptionsKeys.zip(extraOptionsValues).foreach(x => {
        if(x._1!=null && x._1.length>0 && x._2!=null && x._2.length>0)
          options.put(x._1,x._2)
      })

      if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
        log.info("Running JDBC node in LOCAL SYNCHRONOUS mode")
        //get sampled records only

        tablename = getTopQuery;
        log.info("Sampled JDBC query: "+tablename);

        // The text from getTopQuery always contains "select", so the trino and oracle branches
        // send it as query, as Hive does. Every other driver gets it as dbtable, which is why
        // getTopQuery wraps those forms in parentheses with an alias.
        if(driver.toLowerCase().contains("hivedriver"))
          options.put("query",tablename);
        else if(driver.toLowerCase().contains("trino")){
          if(!tablename.toLowerCase().contains("select"))
            options.put("dbtable", tablename)
          else
            options.put("query", tablename)
        }else if(driver.toLowerCase().contains("oracle")){
          if(!tablename.toLowerCase().contains("select"))
            options.put("dbtable", tablename)
          else
            options.put("query", tablename)
        }else if(driver.toLowerCase().contains("oracledriver")){
          if(!tablename.toLowerCase().contains("select"))
            options.put("dbtable", tablename)
          else
            options.put("query", tablename)
        }else{
          options.put("dbtable", tablename)
        }
        log.info("Running query ::" + tablename)
        val jdbcDF =jobContext.sqlctx.read.format("jdbc").options(options).load()
        passDataFrameToNextNodesAndExecute(jobContext,jdbcDF)
        // Returning here keeps the local sample free of the partitioning, fetchsize and timeout
        // settings below.
        return;
      }

      //Non local mode execution below
      if(partitionColumn!=null && partitionColumn.length>0)     
        options.put("partitionColumn",partitionColumn)
      if(lowerBound!=null && lowerBound.length>0)     
        options.put("lowerBound",lowerBound)
      if(upperBound!=null && upperBound.length>0)     
        options.put("upperBound",upperBound)
      if(numPartitions!=null && numPartitions.length>0)     
        options.put("numPartitions",numPartitions)
      if(fetchsize!=null && fetchsize.length>0)
        options.put("fetchsize",fetchsize)
      if(queryTimeout!=null && queryTimeout.length>0)
        options.put("queryTimeout",queryTimeout)

      // A bare select becomes a subquery with alias table123, so "select a from t" is sent as
      // "(select a from t) table123". A plain table name passes unchanged.
      options.put("dbtable", if(isSelectQuery(tablename)) "("+tablename+") table123" else tablename)
      val jdbcDF =jobContext.sqlctx.read.format("jdbc").options(options).load()
      jobContext.workflowctx.out(this, "URL : "+url+" : Input Table: "+tablename)
      passDataFrameToNextNodesAndExecute(jobContext,jdbcDF)
    }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames,outputColTypes,outputColFormats)
    schema.setColMLTypes()
    schema
  }
}
