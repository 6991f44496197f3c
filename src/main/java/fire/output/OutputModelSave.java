/*
 * Records where a model, identified by model_uuid, was saved, under type "modelsave", and converts
 * it to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModelSave extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputModelSave.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Both start null and Gson drops null fields, so a fresh instance serializes without these
	 * keys, as the log from main shows.
	 */
	public String model_uuid;
	public String path;
			
	
	public OutputModelSave() {
		this.type = "modelsave";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputModelSave fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputModelSave outputModelSave = gson.fromJson(json, OutputModelSave.class);
		
		return outputModelSave;
		
	}

	
	public static void main(String[] args) {

		OutputModelSave outputModelSave = new OutputModelSave();

		String string = outputModelSave.toJSON();
		logger.info(string);
		
	}

}
