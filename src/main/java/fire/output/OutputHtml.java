/*
 * Wraps a block of text under type "html" and converts it to and from JSON with Gson, which writes
 * the inherited Output fields alongside text.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputHtml extends Output implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String text = "";
	
	public OutputHtml() {
		this.type = "html";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputHtml fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputHtml outputHtml = gson.fromJson(json, OutputHtml.class);
		
		return outputHtml;
		
	}

}
