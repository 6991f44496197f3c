package fire.httpserver;

/** A column of a Hive table with its Hive type name (for example "int"), sent to the UI as JSON. */
public class HiveTableField {
	public String name;
	public String type;

	public HiveTableField() {
	}

	public HiveTableField(String name, String type) {
		this.name = name;
		this.type = type;
	}
}
