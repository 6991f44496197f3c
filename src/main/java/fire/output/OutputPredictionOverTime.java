/*
 * Holds predictions for a model and category as a map from string keys to Double values, under
 * type "prediction_over_time". It converts to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPredictionOverTime extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputModel.class);
	
	private static final long serialVersionUID = 1L;

	public String model_uuid;
	public String category;
	/**
	 * Written as a JSON object whose keys are the map keys. Gson rejects NaN and infinite values
	 * by default, so toJSON throws if the map holds one.
	 */
	public Map<String, Double> predictions;
		
	
	public OutputPredictionOverTime() {
		this.type = "prediction_over_time";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputPredictionOverTime fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputPredictionOverTime outputPredictionOverTime = gson.fromJson(json, OutputPredictionOverTime.class);
		
		return outputPredictionOverTime;
		
	}
	
	
	public static void main(String[] args) {

		OutputPredictionOverTime outputPredictionOverTime = new OutputPredictionOverTime();

		String string = outputPredictionOverTime.toJSON();
		logger.info(string);
		
	}

}
