/*
 * Carries a map of named string parameters under type "pipeline-parameters" and converts it to and
 * from JSON with Gson. Gson writes the map as a JSON object keyed by parameter name.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPipelineParameters extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputPipelineParameters.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts null, so until a map is assigned the JSON has no parameters key, as the log from main
	 * shows.
	 */
	public Map<String, String> parameters;
	
	public OutputPipelineParameters() {
		this.type = "pipeline-parameters";
	}
	
	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}

	public static OutputPipelineParameters fromGSON(String json) {

		Gson gson = new Gson();

		OutputPipelineParameters outputPipelineParameters = gson.fromJson(json, OutputPipelineParameters.class);

		return outputPipelineParameters;
		
	}	
	
	public static void main(String[] args) {

		OutputPipelineParameters outputPipelineParameters = new OutputPipelineParameters();
		
		String string = outputPipelineParameters.toJSON();
		logger.info(string);
		
	}

}
