/*
 * Holds row header settings as string arrays, under type "rowHeader": columns, colours, background
 * colours and values. It converts them to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputRowHeader extends Output implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String title = "";
	
	/**
	 * The empty defaults are written as [] instead of being dropped, because Gson skips only null
	 * fields.
	 */
	public String[] rowHeader_columns = {};
	public String[] rowHeader_color = {};
	public String[] rowHeader_bgColor = {};
	public String[] rowHeader_value = {};
	
	public OutputRowHeader() {
		this.type = "rowHeader";
	}
	
	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}

public static OutputRowHeader fromJSON(String json) {
	
	Gson gson = new Gson();
			
	OutputRowHeader outputRowHeader = gson.fromJson(json, OutputRowHeader.class);
	
	return outputRowHeader;
	
}

}
