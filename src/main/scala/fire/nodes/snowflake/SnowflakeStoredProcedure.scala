/*
 * Calls one Snowflake stored procedure over JDBC, using settings held in mutable fields, and
 * prints the value it returns. The JDBC URL is worked out once, when the object initializes. main
 * sets the connection properties and getConnection adds credentials chosen by authType. main then
 * selects the session context, binds the parameters and reads one row.
 */
package fire.nodes.snowflake

import java.sql.{Array => _, _}
import java.util.Properties

object SnowflakeStoredProcedure {

  var sfUrl = "https://sample-account.snowflake.example"
  var sfUser = "demo_user"
  var sfPassword = "<PASSWORD>"
  var sfDatabase = "SNOWFLAKE_LEARNING_DB"
  var sfSchema = "PUBLIC"
  var sfWarehouse = "COMPUTE_WH"
  var authType = "password"
  var storedProcedureStmt = "call return_value_proc(?)"
  var returnType = "string"
  /**
   * Read by index alongside parameterType, so it needs at least as many entries.
   */
  var parameterType: Array[String] = Array("string")
  var parameterValue: Array[String] = Array("1234567")

  val newurl = sfUrl.replace("https://", "")
  val account = newurl.split("\\.")(0)

  val jdbcUrl = "jdbc:snowflake://" + newurl

  println(jdbcUrl)

  def main(args: Array[String]): Unit = {

    Class.forName("net.snowflake.client.jdbc.SnowflakeDriver")
    val props = new Properties()
    props.put("user", sfUser)
    props.put("warehouse", sfWarehouse)
    props.put("db", sfDatabase)
    props.put("schema", sfSchema)
    val conn = getConnection(authType, props, jdbcUrl)
    try {

      val stmt = conn.createStatement
      stmt.execute("USE WAREHOUSE " + sfWarehouse)
      stmt.execute("USE DATABASE " + sfDatabase)
      stmt.execute("USE SCHEMA " + sfSchema)

      val callableStmt = conn.prepareCall(storedProcedureStmt)
      // JDBC parameter indexes start at 1, hence i + 1; any other type name leaves that
      // placeholder unbound.
      for (i <- 0 until parameterType.length) {
        if (parameterType(i) == "string") callableStmt.setString(i + 1, parameterValue(i))
        if (parameterType(i) == "integer") {
          // Text that is not numeric throws NumberFormatException before the call runs.
          val intVal: Int = parameterValue(i).toString.toInt
          callableStmt.setInt(i + 1, intVal)
        }
      }

      val rs = callableStmt.executeQuery
      // Only column 1 of the first row is read, and an empty result prints nothing.
      if (rs.next()) {
        if(returnType == "string") {
          val result = rs.getString(1)
          println("Returned value: " + result)
        }
        if(returnType == "integer") {
          val result = rs.getInt(1)
          println("Returned value: " + result)
        }
      }
      rs.close()
      callableStmt.close()
      stmt.close()
    } finally conn.close()
  }

  /**
   * Matching ignores case, and any unrecognized authType uses password authentication.
   */
  def getConnection(authType: String, props: Properties, jdbcUrl : String): Connection = authType.toLowerCase match {
    case "keypair" =>
      props.setProperty("privateKey", sfPassword)
      DriverManager.getConnection(jdbcUrl, props)
    case "oauth" =>
      // These fresh properties carry only the authenticator and the token.
      val props = new Properties()
      props.setProperty("authenticator", "oauth")
      props.setProperty("token", sfPassword)
      DriverManager.getConnection(jdbcUrl, props)
    case _ =>
      props.setProperty("password", sfPassword)
      DriverManager.getConnection(jdbcUrl, props)
  }

}
