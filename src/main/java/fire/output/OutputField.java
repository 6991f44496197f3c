/*
 * Holds one named output value with the widget used to show it, converted to and from JSON with
 * Gson. It does not extend Output, so its JSON carries no type tag.
 */
package fire.output;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputField {

  private static final Logger logger  = LoggerFactory.getLogger(OutputField.class);
  private static final long   serialVersionUID = 1L;

  public String name;
  public String value;
  public String widget;

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputField fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, OutputField.class);
  }

  public static void main(String[] args) {
    OutputField obj = new OutputField();
    String outputFieldString = obj.toJSON();
    logger.info(outputFieldString);
  }

}
