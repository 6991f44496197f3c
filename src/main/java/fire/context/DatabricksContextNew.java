package fire.context;

import java.io.Serializable;

/**
 * Connection details of a Databricks cluster, taken from the request parameters
 * databricksUserName, databricksPassword and databricksJDBCUrl.
 */
public class DatabricksContextNew implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userName;
	public String password;
	public String jdbcUrl;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	/** The password is left out, since this is logged. */
	@Override
	public String toString() {
		return "DatabricksContextNew [userName=" + userName + ", jdbcUrl=" + jdbcUrl + "]";
	}
}
