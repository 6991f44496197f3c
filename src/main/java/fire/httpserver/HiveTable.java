package fire.httpserver;

/** A Hive table and the database it belongs to, sent to the UI as JSON. */
public class HiveTable {
	public String db;
	public String name;

	public HiveTable() {
	}

	public HiveTable(String db, String name) {
		this.db = db;
		this.name = name;
	}
}
