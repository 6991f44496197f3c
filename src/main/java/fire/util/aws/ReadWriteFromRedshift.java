package fire.util.aws;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class ReadWriteFromRedshift {

  public static void main(String[] args){
  // Round trip: the rows read from default.employee are written back to the same database and
  // table.
  Dataset<Row> df = readFromRedshift("default", "employee");
    writeToRedshift(df, "default", "employee");
  }

  // Placeholder: no read is performed yet
  public static  Dataset<Row> readFromRedshift(String db, String table)
  {
    return null;
  }

  // Placeholder: no write is performed yet
  public static  void writeToRedshift(Dataset<Row> df, String db, String table)
  {
  }
}
