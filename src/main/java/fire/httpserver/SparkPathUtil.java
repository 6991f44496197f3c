package fire.httpserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkPathUtil {
    private static Logger log = LoggerFactory.getLogger(SparkPathUtil.class);

	/**
	 * Object-store and dbfs prefixes, matched case-insensitively, pass through unchanged. So do
	 * paths that merely contain a listed word, e.g. "data/drivers.csv". Off-cluster every path
	 * passes through; on the cluster a full "hdfs://" URI passes through and any other path becomes
	 * namenode URI plus HDFS path. Example: "a.csv",
	 * home "/user/", user "u1" becomes "hdfs:/user/u1/a.csv", then namenodeURI + "/user/u1/a.csv".
	 */
	public static String getSparkPath( ConfigurationService configurationService, String path, String userName ) throws Exception {
		
        // check all possible file path prefixes
		if (path.toLowerCase().startsWith("s3a://")) {
			return path;
		} 

		if (path.toLowerCase().startsWith("s3://")) {
			return path;
		} 
		
		if (path.toLowerCase().startsWith("abfs://")) {
			return path;
		} 
		
		if (path.toLowerCase().startsWith("abfss://")) {
			return path;
		} 
        
        if (path.toLowerCase().startsWith("dbfs:/")) {
            return path;
        }

		if (path.toLowerCase().contains("snowflake")) {
			return path;
		} 

		if (path.toLowerCase().contains("mysql")) {
			return path;
		} 
		
		if (path.toLowerCase().contains("oracle")) {
			return path;
		} 
		
		if (path.toLowerCase().contains("driver")) {
			return path;
		} 
		
		if (path.toLowerCase().contains("postgress")) {
			return path;
		} 
		
		String homeDir=configurationService.hdfs_homeDir;
		
		 // Get the home dir
		if (homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		// Only one trailing slash is removed, so "/user/" joins without doubling.
		if (homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0, homeDir.length() - 1);
		}

		String sparkPath = path;
		
		if( configurationService.app_runOnCluster )
		{
			if (!path.startsWith("hdfs:")) {
				if (path.startsWith("/")) {
					path = "hdfs:" + path;
				} else {
					String loggedInUser = userName;
					log.info("Logged In Application user : "+loggedInUser );
					path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
				}
			}
			
			// now convert path to spark format.
			String[] split = path.split(":");
			
			if (path.startsWith("hdfs://")) {
				sparkPath = path;
			} else if (split.length > 1) {
				// prefix the path with the configured namenode URI
				sparkPath = configurationService.hdfs_namenodeURI;
				// Only split[1], the text between the first and second colon, is kept; a later
				// colon and everything after it are dropped.
				if (!split[1].startsWith("/")) {
					sparkPath += "/";
				}
				sparkPath += split[1];
			}
		}
		
		return sparkPath;
	}

	public static String getSparkPath_DoesNotWork( ConfigurationService configurationService, String path, String userName) {
		
				String homeDir=configurationService.hdfs_homeDir;
				
				 // Get the home dir
				if (homeDir == null || homeDir.length() == 0) {
					homeDir = "/user";
				}
				if (homeDir.endsWith("/")) {
					homeDir = homeDir.substring(0, homeDir.length() - 1);
				}

				String sparkPath = path;
				
				if( configurationService.app_runOnCluster )
				{
					if (!path.startsWith("hdfs:")) {
						if (path.startsWith("/")) {
							path = "hdfs:" + path;
						} else {
							String loggedInUser = userName;
							log.info("Logged In Application user : "+loggedInUser );
							path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
						}
					}
					
					// now convert path to spark format.
					String[] split = path.split(":");
					if (split.length > 1) {
                        sparkPath =  "hdfs://";
						if (!split[1].startsWith("/")) {
							sparkPath += "/";
						}
						sparkPath += split[1];
					}
				}
				
				log.info("SPARK PATH : "+sparkPath );
				return sparkPath;
	} 

}
