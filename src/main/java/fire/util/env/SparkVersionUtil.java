package fire.util.env;

import fire.spark.CreateSparkContext;

import org.apache.spark.sql.SparkSession;

/**
 * Maps the running Spark version to a two-digit code so callers can compare versions as integers,
 * e.g. 2.4 becomes 24.
 */
public class SparkVersionUtil {

    public static int SPARK_2_1 = 21;
    public static int SPARK_2_2 = 22;
    public static int SPARK_2_3 = 23;
    public static int SPARK_2_4 = 24;
    public static int SPARK_2_5 = 25;
    public static int SPARK_3_0 = 30;
    public static int SPARK_3_1 = 31;
    public static void main (String[] args) throws Exception {

        try {
            SparkSession session = CreateSparkContext.createSession(args);
            int sparkVersion = getSparkVersion(session);
            System.out.println("Spark Version is : " + sparkVersion);

        } catch (Exception ex) {
            throw ex;
        }
    }

    /***
     * returns Spark Version retrieved from SparkSession
     * E.g. If session.version() returns 2.1, the function will return 21
     * @param session
     * @return an integer that represents spark version in format 21, 22, 23, 24, 25, 30
     */
    public static int getSparkVersion(SparkSession session) {
        //check session version
        String version = session.version(); //e.g. 2.0.0 or 2.1.0
        // Only the major and minor prefix is checked, so "2.4.8" yields SPARK_2_4. Any version not
        // listed falls through to SPARK_2_1.
        if (version.startsWith("2.1")) return SPARK_2_1;
        else if (version.startsWith("2.2")) return SPARK_2_2;
        else if (version.startsWith("2.3")) return SPARK_2_3;
        else if (version.startsWith("2.4")) return SPARK_2_4;
        else if (version.startsWith("2.5")) return SPARK_2_5;
        else if (version.startsWith("3.0")) return SPARK_3_0;
        else if (version.startsWith("3.1")) return SPARK_3_1;
        return SPARK_2_1;
    }
}
