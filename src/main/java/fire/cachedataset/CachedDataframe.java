package fire.cachedataset;

import fire.context.JobContext;

import java.util.Calendar;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Holds a dataframe's rows collected to the driver, plus its schema, so it can be rebuilt later
 * without recomputing it.
 */
class CachedDataframe
{
		//==================================
		//   MEMBER VARIABLES
		//==================================
		public Calendar   cachedAt              = Calendar.getInstance();  // The timestamp where the cache was created
		/**
		 * Compared with a freshly computed signature on lookup. A mismatch means an upstream node
		 * changed and this entry is stale.
		 */
		public String     nodeSignature         = "";
		public List<Row>  rows                  = null;  // A Java List of rows that has the cached data
		public StructType schema                = null;  // The schema of the dataframe corresponding to the rows
		
		//==================================
		//   CONSTRUCTORS
		//==================================
		public CachedDataframe(String nodeSignature,
							   List<Row> rows,
							   StructType schema)
		{
			this.nodeSignature  = nodeSignature;
			this.rows           = rows;
			this.schema         = schema;
			cachedAt            = Calendar.getInstance();
		}
		
		//==================================
		//   MEMBER METHODS
		//==================================
		// to find cached at expiry times
		public void updateUsageTime()
		{
			// Resetting on each hit makes expiry measure idle time since last use, not age since
			// creation.
			cachedAt = Calendar.getInstance();
		}
		
		//==================================
		public Dataset<Row> getDataframe(JobContext jobContext)
		{
			// Builds a new Dataset from the in-memory rows on every call. The schema must describe
			// the rows.
			return jobContext.session().createDataFrame(rows, schema);
		}
}
