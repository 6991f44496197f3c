/*
 * Produces sample rows and inferred schemas for CSV files, plus schemas for HANA CSV dumps and
 * Excel sheets, for the HTTP server. getCSVSampleData picks a route by path and configuration:
 * DBFS paths are fetched as raw text through Databricks and parsed into a small Spark dataset,
 * while other paths go to getCSVSampleDataCommon, directly or inside a Hadoop UserGroupInformation
 * doAs. getCSVSchemaUsingDatabricksAndSparkflows takes that sample of at most 20 rows, names the
 * columns and widens each column's type from INTEGER to DOUBLE to STRING. Each Spark-based path
 * first builds a JobContext from the ConfigurationService to get its Spark session.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.databricks.DatabricksUtil;
import fire.nodes.dataset.NodeReadHANACSVDump;
import fire.nodes.util.DataFrameUtils;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVSchemaUtil {
    private static final Logger logger = LoggerFactory.getLogger(CSVSchemaUtil.class);

    /**
     * Fetches a leading chunk of a DBFS file with DataFrameUtils.readDBFSFileContent, using the
     * cluster host taken from the JDBC URL and the context password. It parses that text into a
     * dataset and returns at most 20 rows, every cell rendered as a string.
     */
    public static SampleData getCSVDatabricksSampleData(DatabricksContextNew databricksContext, ConfigurationService configurationService, 
            String sparkPath, String delimiter, boolean header, String userName) throws Exception {
      logger.info ("Inside the getCSVSampleDataCommon method .. path " + sparkPath);
      String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
      logger.info ("Successfully loaded HadoopConf");
     
      // The JobContext supplies the Spark session that parses the fetched text further down.
      JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, 
              hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars,
              configurationService.aws_role, configurationService.aws_enabled,
              configurationService.gcp_enabled, configurationService.gcpJsonKeyFileContent, 
              configurationService.gcp_projectId, configurationService);
      logger.info ("Successfully created the jobContext");
      
      // Reads grow through these sizes until a read contains a newline or the whole file, so that at
      // least one full line is present. For example, a file whose first newline falls within 5000 characters
      // stops after the first read. If no newline appears even in 1,000,000 characters, the method
      // throws.
      int[] lengths = new int[] {5000,30000, 90000, 500000, 1000000};
      // Each pass replaces fileContent, so only the last and largest read is kept.
      String fileContent = ""; 
      boolean isData = false;  
      for (int length : lengths) {
          fileContent = DataFrameUtils.readDBFSFileContent(DatabricksUtil.getClusterHost(databricksContext.jdbcUrl), 
              databricksContext.password, sparkPath.trim(), length);
          int idx = fileContent.lastIndexOf("\n");  
          // A read shorter than requested means the whole file arrived, and a missing final
          // newline is added so the last line is terminated. For example, a 1200-character file
          // read with length 5000 returns 1200 < 5000 and the loop stops there.
          if (fileContent.length() < length) {
              if (!fileContent.endsWith("\n")) {
                  fileContent = fileContent + "\n";
              }
              isData = true;
              break;
          }
          // A full-length read that contains a newline can still end in a cut-off line, which is
          // passed on as it stands.
          if (idx != -1) {
              isData = true;
              break;
          }
      }
      if (!isData) {
          throw new Exception("Line is bigger than 1MB.");
      }
      // Every "/dbfs" substring is removed from the fetched text itself before parsing; the header
      // flag and delimiter are passed through unchanged.
      Dataset<Row> tdf = DataFrameUtils.createSampleDataset(jobContext.session(), 
              fileContent.replace("/dbfs" , ""), header, delimiter, "true");
      
      // take returns at most 20 rows, and the cast is needed because Java sees its result as
      // Object.
      Row[] rows = (Row[]) tdf.take (20);
      int numrows = rows.length;
      SampleData sampleData = new SampleData();
      // An empty result yields empty headers and cells, which the schema builder treats as a file
      // with no data.
      if (numrows == 0) {
        sampleData.headers = new String[0];
        sampleData.cells = new String[0][0];
        return sampleData;
      }
      
      Row firstrow = rows[0];
      // All rows share the dataset schema, so the first row's width holds for every row.
      int numcols = firstrow.size();
      sampleData.headers = new String[numcols];
      sampleData.cells = new String[numrows][numcols];
      
      StructType structType = tdf.schema();
      FireSchema schema = new FireSchema (structType);
      
      for (int i=0; i < numcols; i++) {
        sampleData.headers[i] = schema.colNames[i];
      }
      for (int i=0; i < numrows; i++) {
        Row r = rows[i];
        for (int j=0; j < numcols; j++) {
          // Concatenating with "" turns a null cell into the string "null" rather than failing.
          sampleData.cells[i][j] = "" + r.getAs(j);
        }
      }
      return sampleData;
    }
    /**
     * The order of checks decides the route: a DBFS path wins even in local mode, and the user
     * impersonation paths are reached only when running on a cluster with a non-s3 path.
     */
    public static SampleData getCSVSampleData(DatabricksContextNew databricksContext, ConfigurationService configurationService, String sparkPath, 
            String delimiter, boolean header, String userName, boolean dropSpecialCharacterInColumnNameBoolean) throws Exception {
        logger.info("getCSVSampleData called..run on cluster: " + configurationService.app_runOnCluster);
        
        // The prefix test is case-insensitive, so both "DBFS:/x.csv" and "dbfs:/x.csv" take the
        // Databricks route.
        if (sparkPath.toLowerCase().startsWith("dbfs:")) {
          return getCSVDatabricksSampleData(databricksContext, configurationService, 
                  sparkPath, delimiter, header, userName);
        }
        if (configurationService.app_runOnCluster == false) {
            return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header, dropSpecialCharacterInColumnNameBoolean);
        }
        if (sparkPath.startsWith("s3")) {
            return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header, dropSpecialCharacterInColumnNameBoolean);
        }
        if (configurationService.kerberos_enabled == false) {
            try {
              SampleData sampleData = null;
              UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
              // The read runs as the UserGroupInformation built for userName, so file access
              // happens under that user.
              sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData> (){
                  public SampleData run() throws Exception {
                      return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header, dropSpecialCharacterInColumnNameBoolean);
                    
                  }
              });
              return sampleData;
            } catch (Exception ex) {
              // If the handler returns instead of throwing, execution continues into the Kerberos
              // attempt below.
              NestedExceptionUtil.handleNestedException (ex);
            }
        }
        SampleData sampleData = null;
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
            sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData> (){
                public SampleData run() throws Exception {
                    logger.info("Inside run.. ");
                    // These are JVM-wide system properties, set before the read and left in place
                    // for the whole process afterwards.
                    System.setProperty("spark.yarn.keytab", configurationService.kerberos_keytab);
                    System.setProperty("spark.yarn.principal", configurationService.kerberos_principal);
                    SampleData sampleData = getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header, dropSpecialCharacterInColumnNameBoolean);
                    logger.info("Got sample data .. ");
                    return sampleData;
                  
                }
            });
            
        } catch (Exception ex) {
          NestedExceptionUtil.handleNestedException (ex);
        }
        // Stays null when the doAs threw and the handler returned normally.
        return sampleData;
      
      }
    
    /**
     * Shared by every route except DBFS; it passes RUNNING_LOCALLY_SYNCHRONOUS to the JobContext
     * and asks FetchSampleData for 20 rows.
     */
    private static SampleData getCSVSampleDataCommon(ConfigurationService configurationService, String sparkPath, String delimiter, boolean header, boolean dropSpecialCharacterInColumnNameBoolean) {
      logger.info ("Inside the getCSVSampleDataCommon method .. path " + sparkPath);
      String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
      logger.info ("Successfully loaded HadoopConf");
      logger.info("ConfigurationService:" + configurationService.toString());
      JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, 
              hadoopConfDir, JobContext.RUNNING_LOCALLY_SYNCHRONOUS, configurationService.spark_sql_context,
              configurationService.app_vars, configurationService.aws_role, configurationService.aws_enabled,
              configurationService.gcp_enabled, configurationService.gcpJsonKeyFileContent,
              configurationService.gcp_projectId, configurationService);
      logger.info ("Successfully created the jobContext");
      SampleData sampleData = FetchSampleData.getCSVSampleData (jobContext, sparkPath, delimiter, header, dropSpecialCharacterInColumnNameBoolean, 20);
      logger.info ("return getCSVSampleDataCommon method ");
      return sampleData;
    }
    /**
     * Splits a single header line into unique column names. String.split treats the delimiter as a
     * regular expression and drops trailing empty strings. Example: "\"first name\",2,,age,age"
     * with "," gives first_name, col1, col2, age, col4.
     */
    public static String[] getColNames (String firstLine, String delimiter)  {
        // this method cannot be used for parsing csv - only to parse a line
        String[] cols = firstLine.split(delimiter);
        // insure we do not have duplicate names
        HashMap<String,String> colNamesHashMap = new HashMap<> ();
        // if col is a number, replace it with col1,col2,col3, etc
        for (int i=0; i < cols.length; i++) {
            // cleanse cols[i] of double quote
            cols[i] = cols[i].replace('"',' ').trim();
            // This runs after the trim, so only interior spaces become underscores.
            cols[i] = cols[i].replace(' ','_');
            try {
                // A name that parses as a number, including forms like "1e5" or "NaN", is replaced
                // by its positional name.
                Double.parseDouble (cols[i]);
                cols[i] = "col" + i;
            } catch (Exception ex) {
            }
            if (cols[i].trim().length() == 0) {
                cols[i] = "col" + i;
            }
            // The first occurrence keeps its name and later repeats get the positional name.
            if (colNamesHashMap.get (cols[i]) != null) {
                cols[i] = "col" + i;
            }
            colNamesHashMap.put(cols[i], cols[i]);
        }
        return cols;
    }
    /**
     * Builds a schema from the 20-row sample returned by getCSVSampleData: names come from the
     * sample headers or from C0, C1 and so on, and types come from scanning every sample value per
     * column.
     */
    public static FireSchema getCSVSchemaUsingDatabricksAndSparkflows(DatabricksContextNew databricksContext, ConfigurationService configurationService, 
            String sparkPath, String delimiter, String filterLinesContaining, 
            boolean header, FireSchema currentSchema, String userName, boolean dropSpecialCharacterInColumnName, 
            boolean addInputFileName) throws Exception {
          logger.info ("getCSVSchema:Path - " + sparkPath);
          
          // Get the first 20 rows
          SampleData sampleData = getCSVSampleData (databricksContext, configurationService, sparkPath, delimiter, header, userName, dropSpecialCharacterInColumnName);
          FireSchema schema = new FireSchema ();
          // The column count comes from the sample headers even when the file has no header row.
          if (header == false) {
              for (int i=0; i < sampleData.headers.length; i++) {
                String chosenColName = "C" + i;
                schema.addColumn(chosenColName, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
              }
            } else {
              for (int i=0; i < sampleData.headers.length; i++) {
                if (dropSpecialCharacterInColumnName) {
                  // The regular expression keeps only letters, digits and underscores, so "Unit
                  // Price ($)" becomes "UnitPrice".
                  schema.addColumn(sampleData.headers[i].replaceAll("[^a-zA-Z0-9_]", "").replace(" ", "").replaceFirst("#", "_"), FireSchema.Type.STRING, FireSchema.MLType.TEXT);
                } else {
                  schema.addColumn(sampleData.headers[i], FireSchema.Type.STRING, FireSchema.MLType.TEXT);
                }
              }
          }
          // This extra column stays STRING/TEXT, because the typing loop below covers only the
          // sample's columns.
          if (addInputFileName) {
            String chosenColName = "input_file_name";
            schema.addColumn(chosenColName, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
          }
          // Names are added before this check, so an empty file still yields named STRING columns.
          if (sampleData.cells.length == 0) {
            // This means the file does not have any data
            return schema;
          }
          // Each column starts as INTEGER. DOUBLE replaces only INTEGER, and STRING sticks once
          // seen, while any other type getType returns leaves the current type as it is. Example:
          // "3", "4.5" gives DOUBLE, and "3", "4.5", "x" gives STRING.
          for (int i=0; i < sampleData.cells[0].length; i++) {
            FireSchema.Type curType = FireSchema.Type.INTEGER;
            FireSchema.MLType curmltype = FireSchema.MLType.NUMERIC;
            int j = 0;
            // The sample was read with the header option, so every sample row is data.
            for (; j < sampleData.cells.length; j++) {
              FireSchema.Type newType = FireSchemaUtil.getType (sampleData.cells[j][i]);
              if ((newType == FireSchema.Type.DOUBLE) && (curType == FireSchema.Type.INTEGER)) {
                curType = FireSchema.Type.DOUBLE;
              } else if (newType == FireSchema.Type.STRING) {
                curType = FireSchema.Type.STRING;
              }
            }
            if (curType == FireSchema.Type.STRING) {
              curmltype = FireSchema.MLType.TEXT;
            } else {
              curmltype = FireSchema.MLType.NUMERIC;
            }
            // The index lines up with addColumn because columns were added in the same order as
            // the sample columns.
            schema.colTypes[i] = curType;
            schema.colMLTypes[i] = curmltype;
          }
          logger.info ("getCSVSchemaUsingDatabricksAndSparkflows completed ");
          return schema;
        }
    /**
     * Takes names and types from the SQL file at sqlSparkPath, not from the CSV data. The node
     * parses the full file text into names at index 0 and type strings at index 1.
     */
    public static FireSchema getHanaCSVSchemaUsingSparkflows(ConfigurationService configurationService, String sqlSparkPath, String csvSparkPath, String userName, NodeReadHANACSVDump node) throws Exception {
        logger.info("getHanaCSVSchemaUsingSparkflows - csv path :  " + csvSparkPath);
        
        // Get the schema
        FireSchema schema = new FireSchema ();
        String sqlFileContent = FireServerUtilHdfs.hdfs_openFile(userName, configurationService, sqlSparkPath, "fullContent");
        System.out.println(sqlFileContent);
        List<String[]> schemaInfos = node.getColumnsWithDataTypes(sqlFileContent);
        schema.colNames = schemaInfos.get(0);
        FireSchema calcSchema = node.convertIntoFireSchemaDataTypes(schemaInfos.get(1));
        schema.colTypes = calcSchema.colTypes;
        schema.colMLTypes = calcSchema.colMLTypes;
        // Called only after the types are assigned, since the formats are set from the finished
        // schema.
        schema.setColFormats();
        logger.info ("getHanaCSVSchemaUsingSparkflows completed ");
        return schema;
    }
    /**
     * Reads the sheet from cell A1 with the spark-excel source, letting it infer types from a
     * 20-row excerpt, and returns the inferred Spark schema converted to a FireSchema.
     */
    public static FireSchema getExcelSchema(ConfigurationService configurationService, String sheetName, boolean useHeader, String path) {
        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
            
        JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, 
                  hadoopConfDir, configurationService.spark_sql_context, configurationService.app_vars,
                  configurationService.aws_role, configurationService.aws_enabled,
                  configurationService.gcp_enabled, configurationService.gcpJsonKeyFileContent, 
                  configurationService.gcp_projectId, configurationService);
        
        Dataset<Row> edf = jobContext.session().read()
                        .format("com.crealytics.spark.excel")
                        .option("dataAddress", sheetName + "!A1")
                        .option("header", useHeader)
                        .option("treatEmptyValuesAsNulls", "true")
                        .option("inferSchema", "true")
                        .option("maxRowsInMemory", 20l)
                        .option("excerptSize", 20l)
                        .option("sheetName", sheetName)
                        .load(path);
                
                // The rows are fetched only to log their count; the returned schema comes from the
                // dataset schema.
                Row[] rows = (Row[]) edf.take (30);
                System.out.println("Number of rows : " + rows.length);
                StructType structType = edf.schema();
                return new FireSchema (structType);
    }
}
