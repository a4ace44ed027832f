// Stand-in for the platform SDK's database runtime (com.vellavio.plugin.core.db): the host hands in a
// JDBC connection to PostgreSQL from its settings, the config entries of its settings file and a temp folder.
package com.vellavio.plugin.core.db

import java.io.File
import java.nio.file.Files
import java.sql.Connection

import com.vellavio.plugin.core.OperatorRuntime
import com.vellavio.plugin.core.io.IOBase
import com.vellavio.sql.{SQLExecutor, SQLGenerator}

case class DBConnectionInfo(name: String, url: String, private val openConnection: Connection) {
  def connection(): Connection = openConnection
}

/** The platform's configuration entries that operators read, by name. */
case class ExecutionConfig(entries: Map[String, AnyRef])

class DBExecutionContext(val getDBConnectionInfo: DBConnectionInfo, val config: ExecutionConfig, tempRoot: File) {
  val getSQLGenerator = new SQLGenerator()
  val getSQLExecutor = new SQLExecutor(getDBConnectionInfo.connection)

  /** A new folder of this run's own under the host's temp directory; the operator may delete it. */
  lazy val recommendedTempDir: File = {
    tempRoot.mkdirs()
    Files.createTempDirectory(tempRoot.toPath, "db_run_").toFile
  }
}

abstract class DBRuntime[I <: IOBase, O <: IOBase] extends OperatorRuntime[DBExecutionContext, I, O]
