package fire.nodes.dataset;

public class GetTopQueryUtil {

	public static String getTopQuery(String dbtable, String driver) {
		String tablename="";
		// Text starting with "select " is wrapped as an aliased subquery; then the table or query
		// is wrapped as an aliased subquery with the row limit matching the driver.
		if(dbtable.trim().toLowerCase().startsWith("select ")) {
			dbtable = "(" + dbtable + ") query123";
		}
		if(driver.toLowerCase().contains("mysql")) {
			tablename = "(select * from "+dbtable+" LIMIT 20) table123";
		} else if(driver.toLowerCase().contains("postgresql")) {
			tablename = "(select * from "+dbtable+" LIMIT 20) as table123";
		} else if(driver.toLowerCase().startsWith("com.simba.spark") ||
				driver.toLowerCase().contains("databricks") ||
				driver.toLowerCase().contains("spark")) {
			tablename = "(select * from "+dbtable+" LIMIT 20) table123";
		} else if(driver.toLowerCase().startsWith("oracle")){
			tablename = "(select * from "+dbtable+" FETCH FIRST 10 ROWS ONLY)tmp";
		} else if(driver.toLowerCase().startsWith("oracledriver")){
			tablename = "(select * from "+dbtable+" FETCH FIRST 10 ROWS ONLY)tmp";
		} else  // default for mssql; 
			tablename = "(select top 20 * from "+dbtable+") as table123";
		return tablename;
	}
}
