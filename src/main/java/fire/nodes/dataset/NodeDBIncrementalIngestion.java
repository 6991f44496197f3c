package fire.nodes.dataset;

import fire.context.JobContext;
import fire.output.IncrementalInfo;
import fire.util.error.CustomCheckedException;
import fire.util.http.HTTPutil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class NodeDBIncrementalIngestion extends Node {

	 // ---
    // Logger
    // ---
    private static final Log log = LogFactory.getLog(NodeDBIncrementalIngestion.class);

    // ---
    // Node properties
    // ---
    public String url = "";
    public String user = "";
    public String password = "";
    public String driver = "";
    public String table = "";
    public String database = "";
    public String keycolumnName;
    public String startValue;
    /**
     * Expected values are "date", "timestamp" or "index", compared case-insensitively. The query
     * builders reject anything else.
     */
    public String keycolumntype;
    public String endValue;
    /**
     * This is used both as the database format in TO_DATE and TO_TIMESTAMP and, for non-Oracle
     * drivers, as the Java pattern for the window end. It has to be valid in both.
     */
    public String keycolumnformat;
    public String sessionInitStatement;
    public String partitionColumn = "";
    public String numPartitions = "";
    public String fetchsize = "";
    /**
     * This is the window width: days for date keys, hours for timestamp keys, and key units for
     * index keys.
     */
    public int maxIncrementSize =5 ;

    // Output schema definitions
    public String outputColNames[] = new String[0];
    public FireSchema.Type outputColTypes[] = new FireSchema.Type[0];
    public String outputColFormats[] = new String[0];

   

    /**
     * Drops the "rn" column from the dataset if it exists.
     *
     * @param dataset The dataset with potentially unwanted columns.
     * @return The dataset with "rn" column dropped.
     */
    private Dataset<Row> dropRnColumn(Dataset<Row> dataset) {
        // The case-insensitive match is needed because the database may return the alias as "RN"
        // or "rn". Only the first match is dropped.
        for (String column : dataset.columns()) {
            if (column.equalsIgnoreCase("RN")) {  // Case-insensitive check
                dataset = dataset.drop(column);
                break;  // Assuming "rn" appears only once
            }
        }
        return dataset;
    }
    
    /**
     * This only builds and logs a new record. Callers post it and copy it into the job context
     * themselves.
     */
    private IncrementalInfo updateIncrementalInfo(String database, String table, String keycolumntype,
			String keyColumnName, String startValue, String endValue, String status) {
		IncrementalInfo incrementalInfo = new IncrementalInfo();
		incrementalInfo.database = database;
		incrementalInfo.table = table;
		incrementalInfo.columnType = keycolumntype;
		incrementalInfo.columName = keyColumnName;
		incrementalInfo.startValue = startValue;
		incrementalInfo.endValue = endValue;
		incrementalInfo.status = status;
		log.info("Updated IncrementalInfo: " + incrementalInfo.toJSON());
		return incrementalInfo;
	}
	
	/**
	 * This is a strict "after" or "greater than" test. Values that are neither valid for the
	 * declared date or timestamp type nor numeric give false. For example, greaterThan("110",
	 * "105", "index") is true, and greaterThan("2024-11-06", "x", "date") is false.
	 */
	public static boolean greaterThan(String startValue, String maxValue, String keyColumnType) {
	    try {
	        // Define the date formats
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	        // Compare as dates if keyColumnType is "date" and both values are valid date formats
	        if ("date".equalsIgnoreCase(keyColumnType) 
	            && isValidDate(startValue, dateFormat) 
	            && isValidDate(maxValue, dateFormat)) {
	            return dateFormat.parse(startValue).after(dateFormat.parse(maxValue));
	        }

	        // Compare as timestamps if keyColumnType is "timestamp" and both values are valid timestamp formats
	        if ("timestamp".equalsIgnoreCase(keyColumnType) 
	            && isValidDate(startValue, timestampFormat) 
	            && isValidDate(maxValue, timestampFormat)) {
	            return timestampFormat.parse(startValue).after(timestampFormat.parse(maxValue));
	        }

	        // Compare as numeric if both values are valid numeric formats
	        if (isNumeric(startValue) && isNumeric(maxValue)) {
	            double startNumeric = Double.parseDouble(startValue);
	            double maxNumeric = Double.parseDouble(maxValue);
	            return startNumeric > maxNumeric;
	        }

	        // If types do not match or format is invalid, return false by default
	        return false;

	    } catch (ParseException e) {
	        e.printStackTrace();
	        return false;
	    } catch (NumberFormatException e) {
	        e.printStackTrace();
	        return false;
	    }
	}


	/**
	 * Numeric strings compare by value, so "100" equals "100.0". Values of other types fall back
	 * to exact string equality, and two nulls are equal.
	 */
	public static boolean equalsRegardlessOfFormat(String value1, String value2, String keyColumnType) {
	    try {
	        // Define the date formats
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	        // Compare as dates or timestamps if keyColumnType is "date" or "timestamp"
	        if ("date".equalsIgnoreCase(keyColumnType) || "timestamp".equalsIgnoreCase(keyColumnType)) {
	            if (isValidDate(value1, timestampFormat) && isValidDate(value2, timestampFormat)) {
	                return timestampFormat.parse(value1).equals(timestampFormat.parse(value2));
	            } else if (isValidDate(value1, dateFormat) && isValidDate(value2, dateFormat)) {
	                return dateFormat.parse(value1).equals(dateFormat.parse(value2));
	            }
	        }

	        // Compare as numeric if both values are valid numeric formats
	        if (isNumeric(value1) && isNumeric(value2)) {
	            double num1 = Double.parseDouble(value1);
	            double num2 = Double.parseDouble(value2);
	            return Double.compare(num1, num2) == 0;
	        }

	        // Compare as strings if they don't match any known format
	        return Objects.equals(value1, value2);

	    } catch (ParseException e) {
	        e.printStackTrace();
	        return false;
	    }
	}

	/**
	 * This switches the caller's format to strict parsing and leaves it that way, so later parse
	 * calls on the same format are strict too. DateFormat.parse(String) needs only a leading
	 * match, so text after the pattern is ignored.
	 */
	private static boolean isValidDate(String value, SimpleDateFormat format) {
	    try {
	        format.setLenient(false); // Strict parsing
	        format.parse(value);
	        return true;
	    } catch (ParseException e) {
	        return false;
	    }
	}

	/**
	 * Embedded single quotes are doubled, so O'Neil becomes 'O''Neil'. A null value becomes the
	 * literal text 'null'.
	 */
	private static String sqlLiteral(String value) {
	    return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Whatever Double.parseDouble accepts passes, including "1e3", "NaN" and padded whitespace. A
	 * null value throws NullPointerException, which is not caught here.
	 */
	private static boolean isNumeric(String value) {
	    try {
	        Double.parseDouble(value);
	        return true;
	    } catch (NumberFormatException e) {
	        return false;
	    }
	}
	
	    /**
	     * In local mode, no CDC record is read or written. Rows are capped at
	     * numRowsForLocallySynchronous, and user and password are always set, even when empty.
	     */
	    private void handleLocalExecution(JobContext jobContext) throws Exception {
	        log.info("Executing in interactive mode.");



	        // Initialize JDBC options for Spark DataFrame
	        Map<String, String> options = new HashMap<>();
	        String tablename=database+"."+table;
	        tablename = GetTopQueryUtil.getTopQuery(tablename, driver);
	        log.info("Running query: " + tablename);

	        // Set connection and table options
	        options.put("url", url);
	        options.put("user", user);
	        options.put("password", password);
	        if (driver != null && driver.length() > 0)
	            options.put("driver", driver);
	        options.put("dbtable", tablename);

	        // Load the full data into Spark DataFrame from the database
	        Dataset<Row> jdbcDF = jobContext.sqlctx().read()
	                                                  .format("jdbc")
	                                                  .options(options)
	                                                  .load();
	        log.info("Data loaded successfully for table: " + tablename);

	        // Apply limit to DataFrame for development mode or local testing
	        jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);
	        jobContext.workflowctx().out(this, "Input Table: \n" + tablename);

	        // Pass the resulting DataFrame to the next nodes for further processing
	        passDataFrameToNextNodesAndExecute(jobContext, jdbcDF);
	    }

	    /**
	     * Empty properties are left out so Spark uses its defaults. Spark's JDBC source needs
	     * partitionColumn, lowerBound, upperBound and numPartitions together, so every caller adds
	     * the bounds after this.
	     */
	    private Map<String, String> createJDBCOptionsMap() {
	        Map<String, String> options = new HashMap<>();
	        options.put("url", this.url);

	        if (this.user != null && this.user.length() > 0) {
	            options.put("user", this.user);
	        }

	        if (this.password != null && this.password.length() > 0) {
	            options.put("password", this.password);
	        }

	        if (this.driver != null && this.driver.length() > 0) {
	            options.put("driver", this.driver);
	        }

	        if (this.partitionColumn != null && this.partitionColumn.length() > 0) {
	            options.put("partitionColumn", this.partitionColumn);
	            log.info("Partition Column set to: " + this.partitionColumn);
	        } else {
	            log.info("No Partition Column specified.");
	        }

	        if (this.numPartitions != null && this.numPartitions.length() > 0) {
	            options.put("numPartitions", this.numPartitions);
	            log.info("Number of Partitions set to: " + this.numPartitions);
	        }

	        if (this.fetchsize != null && this.fetchsize.length() > 0) {
	            options.put("fetchsize", this.fetchsize);
	        }

	        if (this.sessionInitStatement != null && this.sessionInitStatement.length() > 0) {
	            options.put("sessionInitStatement", this.sessionInitStatement);
	        }

	        return options;
	    }
	    
	    /**
	     * Date keys advance by whole days and timestamp keys by hours, as a fixed number of
	     * milliseconds. For example, "2024-11-01 10:00:00" plus 5 gives "2024-11-01 15:00:00", and
	     * "2024-11-01" plus 5 gives "2024-11-06" with a yyyy-MM-dd userFormat. The 24L and 60L
	     * literals force long arithmetic, so large sizes do not overflow int. Any other type
	     * throws IllegalArgumentException.
	     */
	    public static String calculateIncrementedDate(String keyColumnType, String minValue, int maxIncrementSize,
	            SimpleDateFormat dateFormat, SimpleDateFormat timestampFormat, SimpleDateFormat userFormat) throws ParseException {
	        log.info("Calculating incremented date for keyColumnType: " + keyColumnType + ", minValue: " + minValue);

	        Date minDate;
	        // Parse the minimum value based on column type
	        if ("date".equalsIgnoreCase(keyColumnType)) {
	            minDate = dateFormat.parse(minValue);
	        } else if ("timestamp".equalsIgnoreCase(keyColumnType)) {
	            minDate = timestampFormat.parse(minValue);
	        } else {
	            throw new IllegalArgumentException("Unsupported key column type: " + keyColumnType);
	        }

	        // Dates advance by days, timestamps by hours
	        long incrementInMillis = "date".equalsIgnoreCase(keyColumnType) ? maxIncrementSize * 24L * 60 * 60 * 1000 : 
	                                                                        maxIncrementSize * 60L * 60 * 1000;

	        // Calculate incremented date
	        Date incrementedDate = new Date(minDate.getTime() + incrementInMillis);
	        // The result is in userFormat, not the parse format. That string is sent to the
	        // database as the window end and is stored as the record's endValue.
	        String formattedDate = userFormat.format(incrementedDate);
	        log.info("Incremented date calculated: " + formattedDate);
	        return formattedDate;
	    }

	   
		// Build incremental query range for the first run
		    public String buildTableQueryFirstRun(String keycolumntype, String database, String table, String keycolumnName, 
				    String incrementedValue, String keycolumnformat, int maxIncrementSize, String startValue, String driver) {

			// Check if the database is Oracle and the key column type is timestamp
			if (driver.toLowerCase().contains("oracle") && "timestamp".equalsIgnoreCase(keycolumntype)) {
				// For Oracle timestamp keys, the format argument is replaced by the node's own
				// keycolumnformat.
				keycolumnformat = this.keycolumnformat;
			}

			String baseQuery;

			// Use TO_DATE for date and TO_TIMESTAMP for timestamp handling

			if (keycolumntype.equalsIgnoreCase("date")) {
				baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName +
						" >= TO_DATE(" + sqlLiteral(startValue) + ", " + sqlLiteral(keycolumnformat) + ") AND " + keycolumnName +
						" <= TO_DATE(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
			} else if (keycolumntype.equalsIgnoreCase("timestamp")) {
				baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName +
						" >= TO_TIMESTAMP(" + sqlLiteral(startValue) + ", " + sqlLiteral(keycolumnformat) + ") AND " + keycolumnName +
						" <= TO_TIMESTAMP(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
			} else if (keycolumntype.equalsIgnoreCase("index")) {
				double minValueNumeric = Double.parseDouble(startValue);
				int upperLimit = (int) (minValueNumeric + maxIncrementSize);
				baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName + " >= " + minValueNumeric
						+ " AND " + keycolumnName + " <= " + upperLimit;
			} else {
				throw new IllegalArgumentException("Unsupported or invalid key column type");
			}

			// Add partitioning based on whether partitionColumn is provided
			if (partitionColumn == null || partitionColumn.isEmpty()) {
				if (driver.toLowerCase().contains("oracle")) {
					baseQuery = "SELECT t.*, ROWNUM AS rn FROM (" + baseQuery + " ORDER BY " + keycolumnName + ", ROWID) t";
				} else {
					baseQuery = "SELECT t.*, ROW_NUMBER() OVER (ORDER BY " + keycolumnName + ") AS rn FROM (" + baseQuery + ") t";
				}
			}

			// Spark's dbtable option accepts a parenthesised subquery with an alias in place of a
			// table name.
			return "(" + baseQuery + ") table_alias";
		}



	// Build incremental query range for subsequent runs
	public String buildTableQuerySubsequentRuns(String keycolumntype, String database, String table, 
			String keycolumnName, String incrementedValue, String keycolumnformat, int maxIncrementSize, String startValue, String driver) {

		// Check if the database is Oracle and the key column type is timestamp
		if (driver.toLowerCase().contains("oracle") && "timestamp".equalsIgnoreCase(keycolumntype)) {
			keycolumnformat = this.keycolumnformat;
		}

		String baseQuery;

		if (keycolumntype.equalsIgnoreCase("date")) {
			baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName + 
					" > TO_DATE(" + sqlLiteral(startValue) + ", " + sqlLiteral(keycolumnformat) + ") AND " + keycolumnName + 
					" <= TO_DATE(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
		} else if (keycolumntype.equalsIgnoreCase("timestamp")) {
			baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName + 
					" > TO_TIMESTAMP(" + sqlLiteral(startValue) + ", " + sqlLiteral(keycolumnformat) + ") AND " + keycolumnName + 
					" <= TO_TIMESTAMP(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
		} else if (keycolumntype.equalsIgnoreCase("index")) {
			double minValueNumeric = Double.parseDouble(startValue);
			double incrementedValueNumeric = Double.parseDouble(incrementedValue);
			baseQuery = "SELECT * FROM " + database + "." + table + " WHERE " + keycolumnName + 
					" > " + minValueNumeric + " AND " + keycolumnName + " <= " + incrementedValueNumeric;
		} else {
			throw new IllegalArgumentException("Unsupported or invalid key column type");
		}

		// Add partitioning based on whether partitionColumn is provided
		if (partitionColumn == null || partitionColumn.isEmpty()) {
			if (driver.toLowerCase().contains("oracle")) {
				baseQuery = "SELECT t.*, ROWNUM AS rn FROM (" + baseQuery + " ORDER BY " + keycolumnName + ", ROWID) t";
			} else {
				baseQuery = "SELECT t.*, ROW_NUMBER() OVER (ORDER BY " + keycolumnName + ") AS rn FROM (" + baseQuery + ") t";
			}
		}

		return "(" + baseQuery + ") table_alias";
	}


/**
 * For every caller, the predicate is the first-run upper bound alone, with no lower bound. The count
 * is used only as the rn upper bound, which sets the stride and does not limit the rows read.
 */
public String buildCountQuery(String keycolumntype, String database, String table, String keycolumnName, String incrementedValue, String keycolumnformat, int maxIncrementSize, String startValue) {
    String countQuery;

    // Query for date or timestamp types
    if (keycolumntype.equalsIgnoreCase("date")) {
        countQuery = "SELECT COUNT(*) AS total FROM " + database + "." + table + " WHERE " + keycolumnName + " < TO_DATE(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
    } else if (keycolumntype.equalsIgnoreCase("timestamp")) {
        countQuery = "SELECT COUNT(*) AS total FROM " + database + "." + table + " WHERE " + keycolumnName + " < TO_TIMESTAMP(" + sqlLiteral(incrementedValue) + ", " + sqlLiteral(keycolumnformat) + ")";
    } 
    // Query for numeric (index) type
    else if (keycolumntype.equalsIgnoreCase("index")) {
        double minValueNumeric = Double.parseDouble(startValue);
        int upperLimit = (int) (minValueNumeric + maxIncrementSize);
        countQuery = "SELECT COUNT(*) AS total FROM " + database + "." + table + " WHERE " + keycolumnName + " <= " + upperLimit;
    } else {
        throw new IllegalArgumentException("Unsupported or invalid key column type");
    }

    log.info("Count Query Generated: " + countQuery);
    return countQuery;
}

/**
 * The COUNT column type depends on the database, for example BigDecimal for NUMBER columns, so any
 * Number is accepted. The first row is read with no check, since COUNT always returns one row.
 */
private long getTotalRowCount(SparkSession spark, String countQuery) {
    Map<String, String> countOptions = new HashMap<>();
    countOptions.put("url", this.url);
    countOptions.put("user", this.user);
    countOptions.put("password", this.password);
    if (this.driver != null && this.driver.length() > 0)
        countOptions.put("driver", this.driver);
    countOptions.put("dbtable", "(" + countQuery + ") count_alias");

    Dataset<Row> countDF = spark.read().format("jdbc").options(countOptions).load();
    Row countRow = countDF.first();
    Object totalValue = countRow.get(0);
    
    // Handle different possible data types for COUNT result
    if (totalValue instanceof BigDecimal) {
        return ((BigDecimal) totalValue).longValue();
    } else if (totalValue instanceof Number) {
        return ((Number) totalValue).longValue();
    } else {
        throw new IllegalArgumentException("Unexpected data type for COUNT query result: " + totalValue.getClass().getName());
    }
}


	    /**
	     * Outside local mode, progress lives in a CDC record fetched and posted over HTTP. The
	     * record is marked Running before any read, and any exception inside the try posts Failed
	     * with the old start and end values and is then rethrown. The GET, the parse and the status
	     * check above the try are not covered by that handler.
	     */
	    @Override
	    public void execute(JobContext jobContext) throws Exception {
	        log.info("Starting execution of NodeDBIncrementalIngestion.");

	        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
	            handleLocalExecution(jobContext);
	        } else {
	            String jobID = jobContext.jobId;
	            String postBackUrl = jobContext.postBackUrl;
	            int nodeId = this.id;
	            String postEndPoint = "api/v1/cdc";
	            // Both endpoint URLs are made by replacing the messageFromSparkJob segment of the
	            // post-back URL. If that segment is missing, the URL is left unchanged.
	            String getEndPoint = "api/v1/cdc/jobs?jobId=" + jobID + "&nodeId=" + nodeId;
	            String getAPIUrl = postBackUrl.replace("messageFromSparkJob", getEndPoint);
	            String postAPIUrl = postBackUrl.replace("messageFromSparkJob", postEndPoint);
	            Boolean firstRun = false;
	            String metaData = HTTPutil.sendGet(getAPIUrl);
	            log.info("CDC details: " + metaData);
	            IncrementalInfo incrementalInfoOld = IncrementalInfo.fromGSON(metaData);
	            if (!metaData.trim().contains("CDC_NOT_FOUND")) {
	                checkStatus(incrementalInfoOld);
	            }
	            
	            try {
	                // Initial setup of JDBC options
	                Map<String, String> options = createJDBCOptionsMap();

	                SparkSession spark = jobContext.session();
	                
	                // The first run is detected by the marker text in the raw response, not by the
	                // parsed record.
	                if(metaData.trim().contains("CDC_NOT_FOUND")) {
	                	 firstRun = true;
	                	 log.info("CDC_NOT_FOUND detected. This is the first run.");
	                }
	                // The record is marked Running before any data is read, so an overlapping
	                // execution is stopped by checkStatus.
	                incrementalInfoOld.status="Running";
                	HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfoOld.toJSON(), nodeId);
                	
	                
	               
	                String tableName = "";
	                // Define date formats for parsing and formatting based on key column type
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat userFormat= null;
					 // Only a driver string containing lowercase "oracle" selects a fixed
					 // pattern, date-only for date keys. For any other driver, keycolumnformat must also be a
					 // valid SimpleDateFormat pattern, or this constructor throws.
					 if (!driver.contains("oracle")) {
						 userFormat = new SimpleDateFormat(this.keycolumnformat);
					 }
					 else
					 {
						  userFormat = "date".equalsIgnoreCase(keycolumntype) ? dateFormat : timestampFormat;
					 }
					
					String minValue = null;
					String maxValue = null;

					// A run counts as subsequent only when a record exists and its endValue is
					// non-empty. A record with an empty endValue goes through the first-run path
					// again.
					if (!firstRun && incrementalInfoOld.endValue != null && !incrementalInfoOld.endValue.isEmpty()) {
						// The stored end becomes this window's exclusive lower bound, since
						// subsequent queries use "> start AND <= end".
						String startValue = incrementalInfoOld.endValue;
						log.info("Using startValue for incremental ingestion: " + startValue);

						// Fetch the maximum value from the database
						String maxQuery = "(SELECT MAX(" + keycolumnName + ") AS maxval FROM " + database + "."
								+ table + ") max_alias";
						Map<String, String> options1 = new HashMap<>();
						options1.put("url", this.url);
						options1.put("user", this.user);
						options1.put("password", this.password);
						if (this.driver != null && this.driver.length() > 0)
							options1.put("driver", this.driver);
						options1.put("dbtable", maxQuery);

						log.debug("Fetching maximum value using query: " + maxQuery);
						Dataset<Row> maxValueDF = spark.read().format("jdbc").options(options1).load();
						Object maxValueObj = maxValueDF.first().get(0);
						// On an empty table, MAX is null and the start value stands in for it, so the
						// run takes the path of a max value equal to the start value: the window stays
						// where it is and an empty DataFrame is passed on.
						maxValue = maxValueObj == null ? startValue : maxValueObj.toString();

						log.info("Fetched maximum value from database: " + maxValue);

						// Handle incrementing based on key column type
						String incrementedValue = "";
						if (keycolumntype.equalsIgnoreCase("date") || keycolumntype.equalsIgnoreCase("timestamp")) {
							// Increment as DATE or TIMESTAMP
							incrementedValue = calculateIncrementedDate(keycolumntype, startValue, maxIncrementSize,
									dateFormat, timestampFormat, userFormat);
							log.info("Calculated incrementedValue: " + incrementedValue);
						} else {
							// Handle as numeric (index) by parsing to integer
							try {
								// The start is truncated before adding, so "105.7" with size 5
								// gives "110".
								double startValueDouble = Double.parseDouble(startValue);
								int startValueNumeric = (int) startValueDouble; // casting to integer
								int upperValueNumeric = startValueNumeric + maxIncrementSize;
								incrementedValue = String.valueOf(upperValueNumeric);
								log.debug("Calculated incrementedValue for index: " + incrementedValue);
							} catch (NumberFormatException e) {
								// If double parsing fails, attempt to parse as a regular integer.
								int startValueNumeric = Integer.parseInt(startValue); // direct integer parsing
								int upperValueNumeric = startValueNumeric + maxIncrementSize;
								incrementedValue = String.valueOf(upperValueNumeric);
								log.debug("Calculated incrementedValue for index: " + incrementedValue);
							}
						}

						 Dataset<Row> fullData = null;
						 IncrementalInfo incrementalInfo=null;
						

						// Compare incrementedValue with maxValue
						if (!greaterThan(incrementedValue, maxValue, keycolumntype)) {
							log.info("Incremented Value (" + incrementedValue
									+ ") is less than or equal to Max Value in database (" + maxValue
									+ "). Fetching data...");
							// Proceed to generate and execute the subsequent query
							tableName = buildTableQuerySubsequentRuns(keycolumntype, database, table, keycolumnName,
									incrementedValue, keycolumnformat, maxIncrementSize, startValue, driver);
							log.info("Generated table query for subsequent runs: " + tableName);

							Map<String, String> options3 = createJDBCOptionsMap();
							options3.put("dbtable", tableName);
							log.debug("Set dbtable option to: " + tableName);

							// Handle partitioning if applicable
							if (partitionColumn != null && !partitionColumn.isEmpty()) {
								if (keycolumntype.equalsIgnoreCase("index")) {
									double minValueNumeric = Double.parseDouble(startValue);
									int upperBound = (int) (minValueNumeric + maxIncrementSize);
									int    lowerBound = (int) minValueNumeric;
									
								

									options3.put("upperBound", String.valueOf(upperBound));
									options3.put("lowerBound", String.valueOf(lowerBound));
									log.info("Partitioning details for index - lowerBound: " + lowerBound
											+ ", upperBound: " + upperBound);
									
								} else {
									options3.put("lowerBound", startValue);
									options3.put("upperBound", incrementedValue);
									log.info("Partitioning details - lowerBound: " + startValue
											+ ", upperBound: " + incrementedValue);
								}
							} else if (numPartitions != null && !numPartitions.isEmpty()) {
								
								// Without a user partition column, Spark partitions on the
								// synthetic rn column that the query builders number from 1. The
								// bounds are therefore 1 and the row count from buildCountQuery.
								options3.put("partitionColumn", "rn"); // Custom partition column
								log.info("Using custom partition column 'rn'.");
								String countQuery = buildCountQuery(keycolumntype, database, table, keycolumnName,
										incrementedValue, keycolumnformat, maxIncrementSize, startValue);
								long totalRows = getTotalRowCount(spark, countQuery);
								log.info("Total rows for partitioning: " + totalRows);

								options3.put("lowerBound", "1");
								options3.put("upperBound", String.valueOf(totalRows));
								options3.put("numPartitions", numPartitions);
								log.info("Partitioning details - lowerBound: 1, upperBound: " + totalRows
										+ ", numPartitions: " + numPartitions);
							}

							    // Load data with or without partitioning
							    fullData = spark.read()
								.format("jdbc")
								.options(options3)
								.load();
							    
							    // Conditionally drop "rn" column if it exists
							    fullData = dropRnColumn(fullData);

							log.info("Data fetched for incremental run.");
							
							if (fullData.isEmpty()) {
								log.warn("No new data fetched. Updating incremental info to current state.");
								
								// Update incremental info with the current state
								
								incrementalInfo = updateIncrementalInfo(database, table, keycolumntype,
										keycolumnName, startValue, incrementedValue, "Completed");
								HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
								jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
								jobContext.incrementalInfo.put("Status", "Completed");
								jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
								jobContext.incrementalInfo.put("JobId", jobID);
								jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));


								// Pass an empty DataFrame to next nodes for further processing
								log.info("Passing empty DataFrame to next nodes.");
								passDataFrameToNextNodesAndExecute(jobContext, spark.emptyDataFrame());
								return;
							}
							
							// Update incremental info and pass the fetched data to next nodes
							 incrementalInfo = updateIncrementalInfo(database, table, keycolumntype,
									keycolumnName, startValue, incrementedValue, "Completed");
							HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
							// Every completed path writes the same five job-context keys.
							jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
							jobContext.incrementalInfo.put("Status", "Completed");
							jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
							jobContext.incrementalInfo.put("JobId", jobID);
							jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));


							log.info("Passing fetched DataFrame to next nodes.");
							passDataFrameToNextNodesAndExecute(jobContext, fullData);
						} else {
							log.info("Incremented Value (" + incrementedValue
									+ ") exceeds or equals Max Value in database (" + maxValue + ").");

							// Check if maxValue and startValue are the same value, regardless of format
							if (!equalsRegardlessOfFormat(maxValue,startValue,keycolumntype)) {
								// Adjust incrementedValue to maxValue to ensure consistency
								if (keycolumntype.equalsIgnoreCase("date")) {
									Date date = dateFormat.parse(maxValue);
									incrementedValue = dateFormat.format(date);
									log.debug("Capped incrementedValue to maxValue (date): " + incrementedValue);
								} else if (keycolumntype.equalsIgnoreCase("timestamp")) {
									Date time = timestampFormat.parse(maxValue);
									incrementedValue = timestampFormat.format(time);
									log.debug("Capped incrementedValue to maxValue (timestamp): " + incrementedValue);
								} else {
									incrementedValue = maxValue;
									log.debug("Capped incrementedValue to maxValue (index): " + incrementedValue);
								}
								
								tableName = buildTableQuerySubsequentRuns(keycolumntype, database, table, keycolumnName,
										incrementedValue, keycolumnformat, maxIncrementSize, startValue, driver);
								log.info("Generated capped table query for subsequent runs: " + tableName);

								// Build options with the adjusted incrementedValue
								Map<String, String> options3 = createJDBCOptionsMap();
								// Spark's lowerBound and upperBound only set the partition stride
								// and do not filter rows. Here the index bounds still use start +
								// maxIncrementSize while the capped predicate in tableName decides
								// which rows are read.
								if (partitionColumn != null && !partitionColumn.isEmpty()) {
									if (keycolumntype.equalsIgnoreCase("index")) {
										double minValueNumeric = Double.parseDouble(startValue);
										int upperBound = (int) (minValueNumeric + maxIncrementSize);
										int    lowerBound = (int) minValueNumeric;
										
									

										options3.put("upperBound", String.valueOf(upperBound));
										options3.put("lowerBound", String.valueOf(lowerBound));
										log.info("Partitioning details for index - lowerBound: " + lowerBound
												+ ", upperBound: " + upperBound);
										
									} else {
										options3.put("lowerBound", startValue);
										options3.put("upperBound", incrementedValue);
										log.info("Partitioning details - lowerBound: " + startValue
												+ ", upperBound: " + incrementedValue);
									}
								} else if (numPartitions != null && !numPartitions.isEmpty()) {
									
									options3.put("partitionColumn", "rn"); // Custom partition column
									log.info("Using custom partition column 'rn'.");
									String countQuery = buildCountQuery(keycolumntype, database, table, keycolumnName,
											incrementedValue, keycolumnformat, maxIncrementSize, startValue);
									long totalRows = getTotalRowCount(spark, countQuery);
									log.info("Total rows for partitioning: " + totalRows);

									options3.put("lowerBound", "1");
									options3.put("upperBound", String.valueOf(totalRows));
									options3.put("numPartitions", numPartitions);
									log.info("Partitioning details - lowerBound: 1, upperBound: " + totalRows
											+ ", numPartitions: " + numPartitions);
								}
								options3.put("dbtable", tableName);
								// Fetch data from the capped query
								 fullData = spark.read().format("jdbc").options(options3)
										.load();

								 fullData = dropRnColumn(fullData);
								log.info("Data fetched for capped incremental run.");
								// Update incremental info with capped endValue
								 incrementalInfo = updateIncrementalInfo(database, table, keycolumntype, keycolumnName,
										startValue, incrementedValue, "Completed");
								HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
								jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
								jobContext.incrementalInfo.put("Status", "Completed");
								jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
								jobContext.incrementalInfo.put("JobId", jobID);
								jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));


								// Pass the fetched data to next nodes
								log.info("Passing capped DataFrame to next nodes.");
								passDataFrameToNextNodesAndExecute(jobContext, fullData);
							} else {
								 incrementalInfo = updateIncrementalInfo(database, table, keycolumntype,
										keycolumnName, startValue, startValue, "Completed");
								HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
								jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
								jobContext.incrementalInfo.put("Status", "Completed");
								jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
								jobContext.incrementalInfo.put("JobId", jobID);
								jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));

								log.info("Max value equals start value. Passing empty DataFrame to next nodes.");
								passDataFrameToNextNodesAndExecute(jobContext, spark.emptyDataFrame());
							}
						}
					} else {
						// No endValue available, implying this is the first run
						
						log.info("First run or no previous endValue found.");
						// Check if startValue is provided
						if (this.startValue != null && !this.startValue.isEmpty()) {
							// Parse startValue based on key column type
							if (keycolumntype.equalsIgnoreCase("date")) {
								Date date = dateFormat.parse(this.startValue);
								minValue = dateFormat.format(date);
								log.debug("Parsed startValue as date: " + minValue);
							} else if (keycolumntype.equalsIgnoreCase("timestamp")) {
								Date time = timestampFormat.parse(this.startValue);
								minValue = timestampFormat.format(time);
								log.debug("Parsed startValue as timestamp: " + minValue);
							} else { // index
								minValue = this.startValue;
								log.debug("Using startValue as is for index type: " + minValue);
							}

							// Fetch the minimum value from the database to ensure startValue is not less than DB's min
							String minQuery = "(SELECT MIN(" + keycolumnName + ") AS minval FROM " + database + "."
									+ table + ") min_alias";
							Map<String, String> options1 = new HashMap<>();
							options1.put("url", this.url);
							options1.put("user", this.user);
							options1.put("password", this.password);
							if (this.driver != null && this.driver.length() > 0)
								options1.put("driver", this.driver);
							options1.put("dbtable", minQuery);

							log.debug("Fetching minimum value using query: " + minQuery);
							Dataset<Row> minValueDF = spark.read().format("jdbc").options(options1).load();
							Object minValueObj = minValueDF.first().get(0);
							if (minValueObj == null) {
								completeWithEmptyTable(jobContext, postAPIUrl, jobID, nodeId, incrementalInfoOld.startValue, incrementalInfoOld.endValue);
								return;
							}
							String dbMinValue = minValueObj.toString();

							// Convert string to integer if the key column type is numerical (e.g., "index")
							if ("index".equalsIgnoreCase(keycolumntype)) {
								double minValueDouble = Double.parseDouble(dbMinValue);
								int minValueInt = (int) minValueDouble; // Convert to integer
								dbMinValue = String.valueOf(minValueInt);
							}

							log.info("Fetched minimum value from database: " + dbMinValue);

							// If startValue is less than DB's min value, cap it to DB's min value
							if (greaterThan(dbMinValue,minValue,keycolumntype)) {
								log.warn(
										"Start value is less than the minimum value in the database. Capping start value to: "
												+ dbMinValue);
								minValue = dbMinValue;
							}
						} else {
							// startValue is empty or null, fetch the minimum from the database
							String minQuery = "(SELECT MIN(" + keycolumnName + ") AS minval FROM " + database + "."
									+ table + ") min_alias";
							Map<String, String> options1 = new HashMap<>();
							options1.put("url", this.url);
							options1.put("user", this.user);
							options1.put("password", this.password);
							if (this.driver != null && this.driver.length() > 0)
								options1.put("driver", this.driver);
							options1.put("dbtable", minQuery);

							log.debug("Fetching minimum value using query: " + minQuery);
							Dataset<Row> minValueDF = spark.read().format("jdbc").options(options1).load();
							Object minValueObj = minValueDF.first().get(0);
							if (minValueObj == null) {
								completeWithEmptyTable(jobContext, postAPIUrl, jobID, nodeId, incrementalInfoOld.startValue, incrementalInfoOld.endValue);
								return;
							}
							minValue = minValueObj.toString();

							// Convert string to integer if the key column type is numerical (e.g., "index")
							if ("index".equalsIgnoreCase(keycolumntype)) {
								double minValueDouble = Double.parseDouble(minValue);
								int minValueInt = (int) minValueDouble; // Convert to integer
								minValue = String.valueOf(minValueInt);
							}

							log.info("Fetched minimum value from database: " + minValue);
							
							// Convert minValue to integer format for index before assigning to startValue
							if ("index".equalsIgnoreCase(keycolumntype)) {
							    double minValueDouble = Double.parseDouble(minValue);
							    int minValueInt = (int) minValueDouble;  
							    incrementalInfoOld.startValue = String.valueOf(minValueInt);
							} else {
							    incrementalInfoOld.startValue = minValue;
							}

						}

						// Calculate maxValue based on key column type and incrementing
						String lowerValue = minValue;
						if (keycolumntype.equalsIgnoreCase("date") || keycolumntype.equalsIgnoreCase("timestamp")) {
							maxValue = calculateIncrementedDate(keycolumntype, minValue, maxIncrementSize, dateFormat,
									timestampFormat, userFormat);
							log.debug("Calculated maxValue: " + maxValue);
							// The query's lower bound goes to keycolumnformat in userFormat, like maxValue.
							lowerValue = userFormat.format((keycolumntype.equalsIgnoreCase("date") ? dateFormat : timestampFormat).parse(minValue));
						} 

						// Build the table query for the first run
						tableName = buildTableQueryFirstRun(keycolumntype, database, table, keycolumnName, maxValue,
								keycolumnformat, maxIncrementSize, lowerValue, driver);
						log.info("Generated table query for first run: " + tableName);

						// Set dbtable option to the query
						options.put("dbtable", tableName);
						log.debug("Set dbtable option to: " + tableName);

						// Handle partitioning if applicable
						if (partitionColumn != null && !partitionColumn.isEmpty()) {
							if (keycolumntype.equalsIgnoreCase("index")) {
								double minValueNumeric = Double.parseDouble(minValue);
								int upperBound = (int) (minValueNumeric + maxIncrementSize);
								int    lowerBound = (int) minValueNumeric;
								
							

								options.put("upperBound", String.valueOf(upperBound));
								options.put("lowerBound", String.valueOf(lowerBound));
								log.info("Partitioning details for index - lowerBound: " + lowerBound
										+ ", upperBound: " + upperBound);
							} else {
								options.put("lowerBound", minValue);
								options.put("upperBound", maxValue);
								log.info("Partitioning details - lowerBound: " + minValue
										+ ", upperBound: " + maxValue);
							}
						} else if (numPartitions != null && !numPartitions.isEmpty()) {
							
							options.put("partitionColumn", "rn");
							log.info("Using custom partition column 'rn'.");
							String countQuery = buildCountQuery(keycolumntype, database, table, keycolumnName, maxValue, keycolumnformat, 
                            maxIncrementSize, minValue);
							long totalRows = getTotalRowCount(spark, countQuery);
							log.info("Total rows for partitioning: " + totalRows);

							options.put("lowerBound", "1");
							options.put("upperBound", String.valueOf(totalRows));
							options.put("numPartitions", numPartitions);
							log.info("Partitioning details - lowerBound: 1, upperBound: " + totalRows
									+ ", numPartitions: " + numPartitions);
						}

						// Load data with or without partitioning
						Dataset<Row>		fullData = spark.read().format("jdbc").options(options).load();
						fullData = dropRnColumn(fullData);

						// Call firstRun to process the data and update incremental info
						firstRun(fullData, postAPIUrl, jobID, nodeId, jobContext, minValue);
					}


			} catch (Exception e) {
				incrementalInfoOld = updateIncrementalInfo(database, table, keycolumntype, keycolumnName,
						incrementalInfoOld.startValue, incrementalInfoOld.endValue, "Failed");
				HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfoOld.toJSON(), nodeId);
				log.info("IncrementalInfo status set to Failed and posted to API.");
				throw e; // Re-throw the exception after updating the status
			}
		}
	    }


	/**
	 * An empty dataset gives "". Otherwise this replaces any session temp view named "sqldata" and
	 * returns the maximum key as a string.
	 */
	public String getCurrentMaxPk(Dataset<Row> dataset, String sqlkeycolumn) {
		String max = "";
		if (dataset.isEmpty()) {
			log.warn("Dataset is empty. Returning empty max value.");
			return max;
		}
		dataset.createOrReplaceTempView("sqldata");

		Dataset<Row> dataset1 = dataset.sqlContext()
				.sql("select cast( max(" + sqlkeycolumn + ") as string ) as seq from sqldata");
		max = dataset1.select("seq").first().get(0).toString();
		log.info("Current Max PK retrieved: " + max);

		return max;
	}
	
	/**
	 * This computes the first run's stored end. An empty read stores the start as the end. Date
	 * and timestamp keys store start + maxIncrementSize, formatted as yyyy-MM-dd or yyyy-MM-dd
	 * HH:mm:ss whatever keycolumnformat is. Index keys store floor(start + size), the same limit
	 * the query used.
	 */
	private void firstRun(Dataset<Row> fullData, String postAPIUrl, String jobID, int nodeId, JobContext jobContext,
			String minVal) throws Exception {
	    String endTime;
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    SimpleDateFormat userFormat = keycolumntype.equalsIgnoreCase("timestamp") ? timestampFormat : dateFormat;

	    if (fullData.isEmpty()) {
	        log.warn("No data fetched during the first run. Using start value as end value.");
	        endTime = minVal;
	    } else {
	        // Calculate endTime based on key column type
	        if (keycolumntype.equalsIgnoreCase("date") || keycolumntype.equalsIgnoreCase("timestamp")) {
	          
	            // For example, min "2024-11-01" with size 5 gives "2024-11-06".
	            endTime = calculateIncrementedDate(keycolumntype, minVal, maxIncrementSize, dateFormat, timestampFormat, userFormat);
	            log.debug("Calculated endTime based on minVal: " + endTime);
	        } else { // index
	            if(keycolumntype.equalsIgnoreCase("index")) {
	                double minValueNumeric = Double.parseDouble(minVal);
	                int endValueNumeric = (int)(minValueNumeric + maxIncrementSize);
	                endTime = String.valueOf(endValueNumeric );
	                log.debug("Calculated endTime for index: " + endTime);
	            }
	            else {
	            	endTime = getCurrentMaxPk(fullData, keycolumnName);
		            log.debug("Calculated endTime using getCurrentMaxPk: " + endTime);
	            }
	        }
	    }

	    // Create incremental Info with the start value and calculated end value and update in CDC collection
	    IncrementalInfo incrementalInfo = updateIncrementalInfo(database, table, keycolumntype, keycolumnName, minVal,
				 endTime, "Completed");
		HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
		jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
		jobContext.incrementalInfo.put("Status", "Completed");
		jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
		jobContext.incrementalInfo.put("JobId", jobID);
		jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));


	    // Pass the DataFrame to the next nodes
	    log.info("First run completed. Passing DataFrame to next nodes.");
	    passDataFrameToNextNodesAndExecute(jobContext, fullData);
	}
	
	/**
	 * An empty source table on a first run: the record is marked Completed with the given values
	 * and an empty DataFrame is passed on.
	 */
	private void completeWithEmptyTable(JobContext jobContext, String postAPIUrl, String jobID, int nodeId,
			String startValue, String endValue) throws Exception {
		IncrementalInfo incrementalInfo = updateIncrementalInfo(database, table, keycolumntype, keycolumnName,
				startValue, endValue, "Completed");
		HTTPutil.sendPost(postAPIUrl, jobID, incrementalInfo.toJSON(), nodeId);
		jobContext.incrementalInfo.put("IncrementalInfo", incrementalInfo.toJSON());
		jobContext.incrementalInfo.put("Status", "Completed");
		jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl);
		jobContext.incrementalInfo.put("JobId", jobID);
		jobContext.incrementalInfo.put("NodeId", String.valueOf(nodeId));
		log.info("Source table is empty. Passing empty DataFrame to next nodes.");
		passDataFrameToNextNodesAndExecute(jobContext, jobContext.session().emptyDataFrame());
	}

	/**
	 * Only the exact status "Running" blocks a new run. A null status throws NullPointerException.
	 */
	private void checkStatus(IncrementalInfo incrementalInfoOld) throws CustomCheckedException {
		if (incrementalInfoOld.status.equals("Running")) {
			throw new CustomCheckedException("Different execution of workflow is running.");
		}
		log.debug("Workflow status checked. Current status: " + incrementalInfoOld.status);
	}

	/**
	 * The output schema comes only from the configured column arrays. The input schema is ignored.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
	
	
	/**
	 * node.driver is empty here, so the builders take the non-Oracle ROW_NUMBER branch and add the
	 * rn wrapper.
	 */
	public static void main(String[] args) {
        try {
            // Instantiate the node
            NodeDBIncrementalIngestion node = new NodeDBIncrementalIngestion();
            
            // Case 1: Key column type as Timestamp
            String keyColumnTypeTimestamp = "timestamp";
            String minValueTimestamp = "2024-11-01 10:00:00";
            int maxIncrementSizeTimestamp = 5;

            // Date formats
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Desired user format for timestamp
            SimpleDateFormat userFormatTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Calculate incremented date (hour steps for timestamp)
            String incrementedDateTimestamp = calculateIncrementedDate(
                    keyColumnTypeTimestamp,
                    minValueTimestamp,
                    maxIncrementSizeTimestamp,
                    dateFormat,
                    timestampFormat,
                    userFormatTimestamp
            );

            System.out.println("Timestamp Incremented Date: " + incrementedDateTimestamp);

            // Build the first run query with timestamp
            String queryTimestamp = node.buildTableQueryFirstRun(
                    keyColumnTypeTimestamp,
                    "test_db",          // database
                    "test_table",       // table
                    "created_at",      // key column name
                    incrementedDateTimestamp, // incremented value
                    "yyyy-MM-dd HH:mm:ss", // key column format
                    maxIncrementSizeTimestamp, // max increment size
                    minValueTimestamp,  // start value
                    node.driver         // driver
            );
            System.out.println("Timestamp Generated Query: " + queryTimestamp);

            // Case 2: Key column type as Date
            String keyColumnTypeDate = "date";
            String minValueDate = "2024-11-01";
            int maxIncrementSizeDate = 5;

            // Desired user format for date
            SimpleDateFormat userFormatDate = new SimpleDateFormat("yyyy-MM-dd");

            // Calculate incremented date (day steps for date)
            String incrementedDateDate = calculateIncrementedDate(
                    keyColumnTypeDate,
                    minValueDate,
                    maxIncrementSizeDate,
                    dateFormat,
                    timestampFormat,
                    userFormatDate
            );

            System.out.println("Date Incremented Date: " + incrementedDateDate);

            // Build the subsequent runs query with date
            String queryDate = node.buildTableQuerySubsequentRuns(
                    keyColumnTypeDate,
                    "test_db",          // database
                    "test_table",       // table
                    "event_date",       // key column name
                    incrementedDateDate, // new incremented value
                    "yyyy-MM-dd",       // key column format
                    maxIncrementSizeDate, // max increment size
                    minValueDate,  // previous end value
                    node.driver         // driver
            );
            System.out.println("Date Generated Query: " + queryDate);

            // Additional Case: Key column type as Index (Numeric)
            String keyColumnTypeIndex = "index";
            String minValueIndex = "100";
            int maxIncrementSizeIndex = 10;

            // Build the first run query with numeric index
            String queryIndex = node.buildTableQueryFirstRun(
                    keyColumnTypeIndex,
                    "test_db",          // database
                    "test_table",       // table
                    "id",               // key column name
                    null,               // incremented value (not needed for index)
                    null,               // key column format (not needed for index)
                    maxIncrementSizeIndex, // max increment size
                    minValueIndex,      // start value
                    node.driver         // driver
            );
            System.out.println("Index Generated Query: " + queryIndex);

           

        } catch (ParseException e) {
            System.err.println("Error parsing date: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
    }
	
}
