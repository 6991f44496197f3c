package fire.hive;

/** Small helpers for Hive names. */
public class HiveUtil {

	/** The database name trimmed, or "default" when it is null or blank. */
	public static String getDB(String db) {
		if (db == null || db.trim().isEmpty()) {
			return "default";
		}
		return db.trim();
	}
}
