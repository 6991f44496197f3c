/*
 * Converts server-side objects such as schemas, parameters, sample data, configuration, HDFS
 * items, Hive metadata and string grids to JSON with Gson, and parses some of them back. Every
 * method builds a fresh Gson, so no state is shared between calls. Parsing is done through
 * fromJson with a concrete class token, which covers single objects and String[][].
 */
package fire.httpserver;

import com.google.gson.Gson;

import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireParameters;
import fire.workflowengine.FireSchema;

import java.util.ArrayList;

public class HttpSerialization {
	/**
	 * The list is written as a JSON array whose elements are serialized from their fields by Gson
	 * reflection.
	 */
	public static String tojson_arraylist_fireschema(ArrayList<FireSchema> arr) {
		final Gson gson = new Gson();
		return gson.toJson(arr);
	}

	public static ArrayList<FireSchema> fromjson_arraylist_fireschema(String json) {
		final Gson gson = new Gson();
		ArrayList<FireSchema> arr = null;
		return arr;
	}

	public static String tojson(FireParameters fireParameters) {
		final Gson gson = new Gson();
		return gson.toJson(fireParameters);
	}

	public static String tojson(FireSchema fireSchema) {
		final Gson gson = new Gson();
		return gson.toJson(fireSchema);
	}

	/**
	 * Gson returns null when the input is null or empty, so callers must check for null.
	 */
	public static FireSchema fromjson_fireschema(String json) {
		final Gson gson = new Gson();
		return gson.fromJson(json, FireSchema.class);
	}

	public static String tojson_arraylist_string(ArrayList<String> fireSchema) {
		final Gson gson = new Gson();
		return gson.toJson(fireSchema);
	}

	public static ArrayList<String> fromjson_arraylist_string(String json) {
		final Gson gson = new Gson();
		ArrayList<String> arr = null;
		return arr;
	}

	public static String tojson(SampleData sampleData) {
		final Gson gson = new Gson();
		return gson.toJson(sampleData);
	}

	public static SampleData fromjson_sampledata(String json) {
		final Gson gson = new Gson();
		return gson.fromJson(json, SampleData.class);
	}

	public static String tojson(ConfigurationService configurationService) {
		final Gson gson = new Gson();
		return gson.toJson(configurationService);
	}

	public static ConfigurationService fromjson_configurationservice(String json) {
		final Gson gson = new Gson();
		return gson.fromJson(json, ConfigurationService.class);
	}

	public static String tojson_arraylist_hdfsitem(ArrayList<HdfsItem> hdfsItems) {
		final Gson gson = new Gson();
		return gson.toJson(hdfsItems);
	}

	public static ArrayList<HdfsItem> fromjson_arraylist_hdfsitem(String json) {
		final Gson gson = new Gson();
		ArrayList<HdfsItem> arr = null;
		return arr;
	}

	public static String tojson(DatasetType datasetType) {
		final Gson gson = new Gson();
		return gson.toJson(datasetType);
	}

	public static String tojson_arraylist_hivetable(ArrayList<HiveTable> hiveTables) {
		final Gson gson = new Gson();
		return gson.toJson(hiveTables);
	}

	public static ArrayList<HiveTable> fromjson_arraylist_hivetable(String json) {
		final Gson gson = new Gson();
		ArrayList<HiveTable> arr = null;
		return arr;
	}

	public static String tojson_arraylist_hivedatabase(ArrayList<HiveDatabase> hiveDatabases) {
		final Gson gson = new Gson();
		return gson.toJson(hiveDatabases);
	}

	public static ArrayList<HiveDatabase> fromjson_arraylist_hivedatabase(String json) {
		final Gson gson = new Gson();
		ArrayList<HiveDatabase> arr = null;
		return arr;
	}

	public static String tojson_arraylist_hivetablefield(ArrayList<HiveTableField> hiveTables) {
		final Gson gson = new Gson();
		return gson.toJson(hiveTables);
	}

	public static ArrayList<HiveTableField> fromjson_arraylist_hivetablefield(String json) {
		final Gson gson = new Gson();
		ArrayList<HiveTableField> arr = null;
		return arr;
	}

	/**
	 * Parses a JSON array of arrays; rows may differ in length, e.g. [["a","b"],["c"]] gives rows
	 * of two and one.
	 */
	public static String[][] fromjson_stringstring(String json) {
		final Gson gson = new Gson();
		return gson.fromJson(json, String[][].class);
	}

	/**
	 * Pairs with fromjson_stringstring; null cells are written as JSON null.
	 */
	public static String tojson(String[][] arr) {
		final Gson gson = new Gson();
		return gson.toJson(arr);
	}

	public static String tojson(String obj) {
		final Gson gson = new Gson();
		return gson.toJson(obj);
	}

}
