/*
 * Holds a titled set of highlight settings kept as string arrays, and converts them to and from
 * JSON with Gson. type is set to "highlight" by the constructor, which Gson also runs in fromJSON.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputHighlight extends Output implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String title = "";
	
	/**
	 * The empty defaults are written as [] rather than dropped, because Gson omits only null
	 * fields.
	 */
	public String[] highlight_expression = {};
	public String[] color_code = {};
	public String[] highlight_type = {};	
	
	public OutputHighlight() {
		this.type = "highlight";
	}
	
	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputHighlight fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputHighlight outputHighlight = gson.fromJson(json, OutputHighlight.class);
		
		return outputHighlight;
		
	}

}
