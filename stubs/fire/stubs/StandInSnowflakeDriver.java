/*
 * Stand-in for Snowflake's JDBC driver (it is not Snowflake), for the SNOWFLAKE datasets of
 * fire.httpserver.SampleDataUtil and FireSchemaUtil, whose JDBC URL is always jdbc:snowflake://<account URL> and
 * whose driver class is a field of the dataset. It accepts jdbc:snowflake://<host>:<port>[/...] and opens a
 * connection to the local PostgreSQL server at that host and port: the property "db" is the database, "schema" the
 * search path, "user" and "password" the sign-in. "warehouse", "account", "application" are accepted and ignored.
 * Use: the dataset's account URL https://127.0.0.1:<PostgreSQL port> (the code takes the text after https://) and driver fire.stubs.StandInSnowflakeDriver (on
 * the class path with the PostgreSQL driver).
 */
package fire.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInSnowflakeDriver implements Driver {

    private static final String PREFIX = "jdbc:snowflake://";

    static {
        try {
            DriverManager.registerDriver(new StandInSnowflakeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String hostPort = url.substring(PREFIX.length()).split("[/?]")[0];
        Properties pg = new Properties();
        pg.setProperty("user", info.getProperty("user", ""));
        pg.setProperty("password", info.getProperty("password", ""));
        if (info.getProperty("schema") != null && !info.getProperty("schema").isEmpty()) {
            pg.setProperty("currentSchema", info.getProperty("schema"));
        }
        return DriverManager.getConnection("jdbc:postgresql://" + hostPort + "/" + info.getProperty("db", "postgres"), pg);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
