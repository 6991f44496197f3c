/*
 * Requests a workflow run, carrying display text, the workflow uuid and a parameter string, and
 * converts it to and from JSON with Gson. Both constructors tag it "executeWorkflow"; the
 * four-argument one also sets uuid and parameters, while text keeps its default.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputExecuteWorkflow extends Output implements Serializable {

  private static final Logger logger  = LoggerFactory.getLogger(OutputExecuteWorkflow.class);
  private static final long   serialVersionUID = 1L;

  public String text = "Execute Workflow";
  public String workflowUuid = "uuid";
  public String parameters = "";

  public OutputExecuteWorkflow() {
    type = "executeWorkflow";
  }
  /**
   * Passing null for wuuid or parameters replaces the defaults with null, and Gson then leaves
   * those keys out.
   */
  public OutputExecuteWorkflow(int id, String name, String wuuid, String parameters) {
    super(id, name, "executeWorkflow");
    this.workflowUuid = wuuid;
    this.parameters = parameters;
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputExecuteWorkflow fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, OutputExecuteWorkflow.class);
  }

  /**
   * Fills sample values and emits the same JSON twice, to standard output and through the logger.
   */
  public static void main(String[] args) {
    OutputExecuteWorkflow obj = new OutputExecuteWorkflow();
    obj.text = "Execute Workflow";
    obj.workflowUuid = "123434343";
    obj.parameters = "--var key=value--var key1==value1";
    String outputExecuteWorkflowString = obj.toJSON();
    System.out.println(outputExecuteWorkflowString);
    logger.info(outputExecuteWorkflowString);
  }
}
