/*
 * Describes a trained model and converts it to and from JSON with Gson. It covers the model's id,
 * category, algorithm, storage path, features and their importance, technology, and summaries of
 * training and validation metrics. Nested OutputModelSummary objects are written inline as JSON
 * objects.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModel extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputModel.class);
	
	private static final long serialVersionUID = 1L;

	public String model_uuid;
	public String category;
	public String algorithm;
	public String model_path;

	public String features;
	public String features_importance;
	public OutputModelSummary train_metrics;
	
	public OutputModelSummary model_summary;
	
	public String ml_technology;
	
	public String title = "";
    public String description = "";
	/**
	 * Both default to 0 rather than null, so they appear in the JSON even when never set.
	 */
	public Integer state = 0;
	public Integer modelTraningTime = 0;
	
	public OutputModelSummary validation_metrics;
		
	
	public OutputModel() {
		this.type = "model";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputModel fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputModel outputModel = gson.fromJson(json, OutputModel.class);
		
		return outputModel;
		
	}
	
	
	/**
	 * Logs the JSON of an empty model, which shows only the defaulted fields and type.
	 */
	public static void main(String[] args) {

		OutputModel outputModel = new OutputModel();

		String string = outputModel.toJSON();
		logger.info(string);
		
	}

}
