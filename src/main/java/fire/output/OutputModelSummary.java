/*
 * Holds a model summary as a content type, chart strings, a list of StringString pairs and free
 * text, and converts it to and from JSON with Gson. It is the nested type used for the metrics and
 * summary fields of OutputModel and OutputModelEvaluation.
 */
package fire.output;

import com.google.gson.Gson;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

public class OutputModelSummary extends Output implements Serializable {

	public String contentType;
	public String rocChart = "";
	public String confusionMatrixChart = "";
	public ArrayList<StringString> contentArray;
	public String contentString = "";
	
	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputModelSummary fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputModelSummary outputModelSummary = gson.fromJson(json, OutputModelSummary.class);
		
		return outputModelSummary;
		
	}

	/**
	 * Round-trips one pair through toJSON and fromJSON and prints the result, so the printed JSON
	 * shows whether contentArray survives the trip.
	 */
	public static void main(String[] args) {
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		
		outputModelSummary.contentArray = new ArrayList<StringString>();
		
		outputModelSummary.contentArray.add(new StringString("aaa", "bbb"));

		String json = outputModelSummary.toJSON();
		
		outputModelSummary = fromJSON(json);
		
		System.out.println( outputModelSummary.toJSON() );
		
	}

}
