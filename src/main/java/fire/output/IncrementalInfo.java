/*
 * Records incremental-load state for one table column (database, table, column type and name,
 * start and end values, status) and converts it to and from JSON with Gson. It does not extend
 * Output, so its JSON has no type tag.
 */
package fire.output;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncrementalInfo {

  private static final Logger logger  = LoggerFactory.getLogger(IncrementalInfo.class);
  private static final long   serialVersionUID = 1L;

  public String database;
  public String table;
  public String columnType;
  public String columName;
  public String startValue;
  public String endValue;
  public String status;

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static IncrementalInfo fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, IncrementalInfo.class);
  }
}
