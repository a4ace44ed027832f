// Stand-in for the platform's SQL library (com.vellavio.sql), for PostgreSQL: the dialect names the
// operators compare with, a generator of PostgreSQL statements and an executor over a JDBC connection.
package com.vellavio.sql

import java.sql.Connection

object DatabaseType {
  type TypeValue = String

  val postgres = "postgres"
  val greenplum = "greenplum"
  val hawq = "hawq"
  val teradata = "teradata"
  val oracle = "oracle"
  val hive = "hive"
  val hive2 = "hive2"
  val mariadb = "mariadb"
  val mysql = "mysql"
  val sqlserver = "sqlserver"
  val vertica = "vertica"
}

class SQLGenerator {
  val dbType: String = DatabaseType.postgres

  def quoteIdentifier(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

  def quoteObjectName(schemaName: String, objectName: String): String =
    quoteIdentifier(schemaName) + "." + quoteIdentifier(objectName)

  def getVarianceFunctionName(): String = "VARIANCE"

  def getStandardDeviationFunctionName(): String = "STDDEV"

  /** The remainder follows the FROM clause (joins, conditions, a dialect's UNPIVOT). */
  def getCreateTableOrViewAsSelectSQL(fromColumnList: String, fromTable: String, toTable: String,
                                      createView: Boolean, remainder: String = ""): String =
    s"CREATE ${if (createView) "VIEW" else "TABLE"} $toTable AS SELECT $fromColumnList FROM $fromTable $remainder".trim

  def getDropTableIfExistsSQL(tableName: String, cascade: Boolean = false): String =
    s"DROP TABLE IF EXISTS $tableName${if (cascade) " CASCADE" else ""}"

  def getDropViewIfExistsSQL(viewName: String, cascade: Boolean = false): String =
    s"DROP VIEW IF EXISTS $viewName${if (cascade) " CASCADE" else ""}"
}

/** Object names come in quoted, as SQLGenerator.quoteObjectName makes them. */
class SQLExecutor(connection: Connection) {
  val getSQLGenerator = new SQLGenerator()

  def getConnection: Connection = connection

  /** 'v' for a view, 'r' for a table, None when nothing has that name. */
  private def relationKind(quotedName: String): Option[String] = {
    val statement = connection.prepareStatement("SELECT relkind FROM pg_class WHERE oid = to_regclass(?)")
    try {
      statement.setString(1, quotedName)
      val result = statement.executeQuery()
      if (result.next()) Some(result.getString(1)) else None
    } finally statement.close()
  }

  def tableOrViewExists(quotedName: String): Boolean = relationKind(quotedName).isDefined

  def ddlDropTableOrViewIfExists(quotedName: String, cascade: Boolean = false): Unit = relationKind(quotedName).foreach { kind =>
    val statement = connection.createStatement()
    try statement.execute(s"DROP ${if (kind == "v") "VIEW" else "TABLE"} $quotedName${if (cascade) " CASCADE" else ""}")
    finally statement.close()
  }
}
