/*
 * Records one log message from a node, with level, text, source and a clock time, as a collapsed
 * output of type "log". It converts to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OutputLogLine extends Output implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String level = "INFO";
	public String text = "";
	public String source = "";
	/**
	 * Set when the object is built, as hours:minutes:seconds in local time with no date. fromGSON
	 * also builds through the constructor, so a value for at in the JSON replaces this one.
	 */
	public String at = new SimpleDateFormat("HH:mm:ss").format(new Date());
	
	public OutputLogLine() {
		this.type = "log";
		this.resultType = 99;
		this.visibility = Output.Visibility.COLLAPSED;
	}
	
	/**
	 * A null name, level or text falls back to "", "INFO" or "", so these keys are present in the
	 * JSON.
	 */
	public OutputLogLine(int nodeId, String nodeName, String level, String text) {
		this();
		this.id = nodeId;
		this.name = nodeName == null ? "" : nodeName;
		this.level = level == null ? "INFO" : level;
		this.text = text == null ? "" : text;
	}
	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public static OutputLogLine fromGSON(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, OutputLogLine.class);
	}
	
}
