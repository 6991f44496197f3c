/*
 * Describes a suggested node by id, name, type, class name and a list of field settings, and
 * converts it to and from JSON with Gson. Unlike the other outputs here it does not extend Output.
 * Its JSON therefore holds only these five fields, with id and type as plain strings.
 */
package fire.output;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputNodeRecommendation {
	private static final Logger logger = LoggerFactory.getLogger(OutputNodeRecommendation.class);
	
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public String type; 
	public String nodeClass;
	public OutputField[] fields;
	
	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}

	public static OutputNodeRecommendation fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputNodeRecommendation outputNodeRecommendation = gson.fromJson(json, OutputNodeRecommendation.class);
		
		return outputNodeRecommendation;
		
	}
	
	
	/**
	 * Builds a sample with one field whose value is itself a JSON array in string form, so that
	 * value appears escaped inside the output. The JSON is printed between marker lines and then
	 * logged.
	 */
	public static void main(String[] args) {

		OutputNodeRecommendation outputNodeRecommendation = new OutputNodeRecommendation();
		
		outputNodeRecommendation.id = "11";
		outputNodeRecommendation.name = "Is Not Null";
		outputNodeRecommendation.type = "transform";
		outputNodeRecommendation.nodeClass = "fire.nodes.quality.NodeCheckIsNotNull";
		OutputField outputField1 = new OutputField();
		outputField1.name = "cols";
		outputField1.value = "[\"abc\"]";
		outputField1.widget = "";
		OutputField[] outputFieldsArray = {outputField1};
		outputNodeRecommendation.fields = outputFieldsArray;
		
		String string = outputNodeRecommendation.toJSON();
		System.out.println(" ******* ");
		System.out.println(string);
		System.out.println(" ******* ");
		
		logger.info(string);
		
	}
	
}
