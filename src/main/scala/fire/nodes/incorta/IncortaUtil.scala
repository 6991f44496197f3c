package fire.nodes.incorta

/**
 * This objects provides common utility functions for the Incorta nodes.
 * 
 */
object IncortaUtil {

    /**
     * Parses a fully qualified table name into its component schema and table names.
     * 
     * @param dbtable A string representing the table name in the format 'schema.table'.
     * @return A DBTable object containing the extracted schema and table names.
     * @throws IllegalArgumentException if the table name is null, empty, or not in the 'schema.table' format.
     * @throws IllegalArgumentException if the schema name is empty.
     * @throws IllegalArgumentException if the table name is empty.
     */
    def parseTableName(dbtable: String): DBTable = {
      // Check for null or empty input
      if (dbtable == null || dbtable.trim.isEmpty) {
        throw new IllegalArgumentException(
          "Table name cannot be null or empty. " +
          "Please provide a valid table name in the format 'schema.table'"
        )
      }

      // Split the table name into schema and table parts
      val parts = dbtable.split("\\.")

      // Validate the format
      if (parts.length != 2) {
        throw new IllegalArgumentException(
          s"Invalid table format: '$dbtable'. " +
          "Expected format is 'schema.table' (e.g., 'public.users')"
        )
      }

      val schemaName = parts(0).trim
      val tableName = parts(1).trim

      // Validate individual parts
      if (schemaName.isEmpty) {
        throw new IllegalArgumentException(
          s"Schema name cannot be empty in '$dbtable'. " +
          "Please provide a valid schema name"
        )
      }

      if (tableName.isEmpty) {
        throw new IllegalArgumentException(
          s"Table name cannot be empty in '$dbtable'. " +
          "Please provide a valid table name"
        )
      }

      DBTable(schemaName = schemaName, tableName = tableName)
    }

  }

  /**
  * Represents a database table reference split into schema and table name components.
  *
  * 
  * @param schemaName The name of the database schema
  * @param tableName The name of the table within the schema
  */
  case class DBTable(schemaName: String, tableName: String)
