package fire.nodes.dataset;

public class GetTopQueryUtil {

	public static String getTopQuery(String dbtable, String driver) {
		String tablename="";
		// Text containing "select " is treated as a query and gets LIMIT 20 appended; otherwise
		// the table is wrapped as an aliased subquery matching the driver.
		if(dbtable.toLowerCase().contains("select ")) {
			tablename = dbtable+" LIMIT 20";
		} else {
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
		}
		return tablename;
	}
}
