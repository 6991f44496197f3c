package fire.httpserver;

/** A Hive database name, sent to the UI as JSON. */
public class HiveDatabase {
	public String name;

	public HiveDatabase() {
	}

	public HiveDatabase(String name) {
		this.name = name;
	}
}
