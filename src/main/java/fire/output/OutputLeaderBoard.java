/*
 * Pairs a title with a value under type "leaderboard" and converts it to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputLeaderBoard extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputLeaderBoard.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start null, and Gson leaves null fields out, so JSON produced before they are
	 * set carries neither key.
	 */
	public String title;
	public String value;
	
	public OutputLeaderBoard() {
		this.type = "leaderboard";
	}
	
	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public static OutputLeaderBoard fromGSON(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, OutputLeaderBoard.class);
	}
}
