/*
 * Reports a model evaluation on test data under type "modelevaluation", and converts it to and
 * from JSON with Gson. It holds the model id, a test metrics summary, the data path, metrics text
 * and its type, and a total count.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModelEvaluation extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputModelEvaluation.class);
	
	private static final long serialVersionUID = 1L;

	public String model_uuid;
	public OutputModelSummary test_metrics;
	
	public String test_datapath;
	public String metrics;
	public String metrics_type;
	/**
	 * Held as a string, so the count reaches the JSON quoted, not as a number.
	 */
	public String total_count;
		
	
	public OutputModelEvaluation() {
		this.type = "modelevaluation";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputModelEvaluation fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputModelEvaluation outputModelEvaluation = gson.fromJson(json, OutputModelEvaluation.class);
		
		return outputModelEvaluation;
		
	}
	
	
	public static void main(String[] args) {

		OutputModelEvaluation outputModelEvaluation = new OutputModelEvaluation();

		String string = outputModelEvaluation.toJSON();
		logger.info(string);
		
	}

}
