// Stand-in for the platform SDK's database runtime (com.vellavio.plugin.core.db): the host hands in a
// JDBC connection to PostgreSQL from its settings.
package com.vellavio.plugin.core.db

import java.sql.Connection

import com.vellavio.plugin.core.OperatorRuntime
import com.vellavio.plugin.core.io.IOBase
import com.vellavio.sql.{SQLExecutor, SQLGenerator}

case class DBConnectionInfo(name: String, url: String, connection: Connection)

/** The platform's configuration entries (the host's settings file). */
case class ExecutionConfig(entries: Map[String, AnyRef])

class DBExecutionContext(val getDBConnectionInfo: DBConnectionInfo, val config: ExecutionConfig) {
  val getSQLGenerator = new SQLGenerator()
  val getSQLExecutor = new SQLExecutor(getDBConnectionInfo.connection)
}

abstract class DBRuntime[I <: IOBase, O <: IOBase] extends OperatorRuntime[DBExecutionContext, I, O]
