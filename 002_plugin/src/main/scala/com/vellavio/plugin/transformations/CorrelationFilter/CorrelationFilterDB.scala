/*
 * Defines a database-side correlation filter operator: a signature giving its metadata, a GUI node
 * that hands parameter setup, schema updates and visualization to CorrelationFilterUtil, and a
 * runtime that does the work in SQL. The runtime clears or checks the output location, asks the
 * database for each selected column's correlation with the dependent column, and ranks columns by
 * absolute value. It then queries pairwise correlations in batches, drops the lower-ranked column
 * of any pair at or above the threshold, and creates a table or view of the survivors. onStop sets
 * a volatile flag that the pair loop checks.
 */
package com.vellavio.plugin.transformations.CorrelationFilter

import java.sql.{ResultSet, SQLException}

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.db.{DBExecutionContext, _}
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{DownTrapezium, OperatorIcon}
import com.vellavio.plugin.core.io.defaults.DBTableDefault
import com.vellavio.plugin.core.io.{DBTable, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.utils.{DBParameterUtils, HtmlTabulator}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.sql.{DatabaseType, SQLGenerator}
import org.apache.log4j.Logger

import scala.collection.mutable
import scala.collection.mutable.{HashMap => MHashMap}

/**
 * Ties the GUI node and runtime types together and supplies the name, category, help link, icon
 * and description shown for the operator.
 */
class CorrelationFilterDBSignature extends OperatorSignature[CorrelationFilterDBGUINode, CorrelationFilterDBRuntime]{
  override def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Correlation Filter (DB)",
      category = OperatorCategories.TRANSFORM,
      authorOption = Some("Alpine"),
      versionOption = 1,
      helpURLOption = Some(HelpLinks.CorrelationFilter),
      iconNameOption = Some(OperatorIcon("filterCorrelation", DownTrapezium)),
      shortDescriptionOption = Some(CorrelationFilterUtil.CorrelationHelpText))
  }
}

class CorrelationFilterDBGUINode extends OperatorGUINode[DBTable, DBTable]{
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    // Adds the correlation parameters first, then the shared output schema, table and
    // drop-if-exists parameters, with "corrfilt" passed as the default-name argument.
    CorrelationFilterUtil.addCorrelationFilterParameters(operatorDialog)
    DBParameterUtils.addStandardDBOutputParameters(operatorDialog, "corrfilt")
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // updateOutputSchema is passed as a callback, so the shared handler decides when the output
    // schema is recomputed.
    CorrelationFilterUtil.handleCorrelationFilterInputOrParameterChange(inputSchemas,
      params, operatorSchemaManager, updateOutputSchema)
  }

  private def updateOutputSchema(inputSchemas: Map[String, TabularSchema],
                                 params: OperatorParameters,
                                 operatorSchemaManager: OperatorSchemaManager): Unit = {
    if(inputSchemas.nonEmpty) {
      // Only the first input schema is read, since the operator has a single DBTable input.
      val inputSchema = inputSchemas.valuesIterator.next()
      // With no defined columns the output schema is left as it was.
      if (inputSchema.getDefinedColumns.nonEmpty) {
        operatorSchemaManager.setOutputSchema (
          CorrelationFilterUtil.getOutputTabularSchema(inputSchema, params))
      }
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: DBTable,
                                     visualFactory: VisualModelFactory): VisualModel  = {
    // Left marks the output as a database table in the Either that the shared visualization
    // handler accepts.
    CorrelationFilterUtil.handleCorrelationFilterOnOutputVisualization(params, Left(output), visualFactory)
  }
}

class CorrelationFilterDBRuntime extends DBRuntime[DBTable, DBTable] {
  private val logger = Logger.getLogger(getClass)

  /**
   * Written by onStop and read by the running onExecution, on another thread.
   */
  @volatile var stopped = false

  override def onExecution(context: DBExecutionContext,
                           input: DBTable,
                           params: OperatorParameters,
                           listener: OperatorListener): DBTable = {

      // All output settings are read before any SQL runs, so the drop or existence check and the
      // final CREATE use the same quoted name.
      val outputSchemaName = DBParameterUtils.getDBOutputSchemaParam(params)
      val isView = DBParameterUtils.getIsViewParam(params)
      val tableName = DBParameterUtils.getResultTableName(params)
      val connectionInfo: DBConnectionInfo = context.getDBConnectionInfo
      val dropIfExists = DBParameterUtils.getDropIfExistsParameterValue(params)
      val connection = connectionInfo.connection
      val generator: SQLGenerator = context.getSQLGenerator
      val fullOutputName = generator.quoteObjectName(outputSchemaName, tableName)


      // Both a table and a view are dropped because the output name may hold either kind. Failures
      // are only logged, so a missing object does not stop the run.
      if (dropIfExists) {
        val stmtTable = connection.createStatement()
        try {
          listener.notifyMessage("Dropping table if it exists")
          stmtTable.execute(generator.getDropTableIfExistsSQL(fullOutputName, cascade = true))
        } catch {
          case ex: Exception => logger.warn("Error trying to drop table: " + fullOutputName, ex)
        } finally {
          stmtTable.close()
        }

        val stmtView = connection.createStatement()
        try {
          listener.notifyMessage("Dropping view if it exists")
          stmtView.execute(generator.getDropViewIfExistsSQL(fullOutputName, cascade = true))
        } catch {
          case ex: Exception => logger.warn("Error trying to drop view: " + fullOutputName, ex)
        } finally {
          stmtView.close()
        }
      } else {
        // The WHERE 1 = 0 probe returns no rows and succeeds only if the object exists.
        val existsSQL = "SELECT 1 FROM " + fullOutputName + " WHERE 1 = 0"
        val statement = connection.createStatement()
        try {
          statement.execute(existsSQL)
          // This plain Exception is not caught by the SQLException case, so it reaches the caller,
          // and the finally block still closes the statement.
          throw new Exception(s"Output table or view already exists. " +
            s"Set “Drop If Exists” to “Yes” or change output location (output table: $outputSchemaName.$tableName).")
        } catch {
          // The query fails when the output does not exist yet
          case ex: SQLException => {}
        } finally {
          statement.close()
        }
      }

      val columnsToCorrelate = CorrelationFilterUtil.getColumnsToCorrelate(params)
      val depCol = CorrelationFilterUtil.getDependentColumn(params)
      val threshold = CorrelationFilterUtil.getThreshold(params)
      val isPassthrough = CorrelationFilterUtil.isPassthrough(params)
      // A limit of zero or less means no limit, as the checks below show.
      val columnLimit : Int = CorrelationFilterUtil.getColumnLimitNumber(params)

      val dbType = generator.dbType
      var createTableSQL = ""
      var counter = 1
      // Pending correlations are computed in batches of this size
      val batchSize = 1000

      // Pairs each input column with its SQL correlation expression against the dependent column,
      // so all of them run in one SELECT.
      val depCorrSeq = List.newBuilder[(String, String)]
      val depCorrValues = List.newBuilder[(String, Double)]

      columnsToCorrelate.foreach{columnName =>
        depCorrSeq += ((columnName, getCorrelationFunction(generator, dbType, columnName, depCol)))
      }

      val depsqlStatement = "SELECT " + depCorrSeq.result().map(x => x._2).mkString(",") + " FROM " +
        generator.quoteObjectName(input.schemaName, input.tableName)

      val depstmt = connectionInfo.connection.createStatement
      try {
        val depResultSet = depstmt.executeQuery(depsqlStatement)

        // The aggregate query returns one row. Result column i holds the correlation of
        // columnsToCorrelate(i - 1). JDBC getDouble gives 0.0 for a SQL NULL, so an undefined
        // correlation ranks as zero.
        while (depResultSet.next) {
          for (i <- 1 to columnsToCorrelate.length) {
            depCorrValues += ((columnsToCorrelate(i - 1), depResultSet.getDouble(i)))
          }
        }
      } finally {
        depstmt.close()
      }

      // Sorts by absolute correlation, strongest first, so 0.9 and -0.95 give the order -0.95,
      // 0.9. sortWith is stable, so ties keep the input order.
      val sortedDepListWithCorr = depCorrValues.result.sortWith((x, y) => Math.abs(x._2).compareTo(Math.abs(y._2)) > 0)

      val sortedDepList = sortedDepListWithCorr.map(x => x._1)
      // The index gives each column's rank. A pair is built only when i < j, so every unordered
      // pair is queued once, with the higher-ranked column first.
      val columns = sortedDepList.view.zipWithIndex

      // Maps each removed column to the column that removed it and their correlation.
      val deadColumns = MHashMap.empty[String, (String, Double)]
      val liveColumns = scala.collection.mutable.HashSet.empty[String]

      val corrSqlStatementsBuilder = List.newBuilder[(String, String, String)]

      columns.foreach{ case(columnNameOne, i) =>
        // Dead columns start no new pairs. With a positive limit, new pairs stop once liveColumns
        // reaches it.
        if (!deadColumns.contains(columnNameOne) && (columnLimit <= 0 || liveColumns.size < columnLimit)) {
          columns.foreach { case (columnNameTwo, j) =>
            // After a stop, the loops still iterate but queue and run nothing. The exception is
            // thrown after the loops.
            if (!stopped) {
              if (i < j && !deadColumns.contains(columnNameTwo)) {
                corrSqlStatementsBuilder += ((columnNameOne, columnNameTwo,
                  getCorrelationFunction(generator, dbType, columnNameOne, columnNameTwo)))
                counter = counter + 1
              }
              // counter starts at 1, so the batch runs when 999 pair expressions are queued
              // (batchSize 1000 minus 1). Columns killed by pairs inside the same batch are not
              // yet in deadColumns when their own pairs are queued.
              if (counter == batchSize) {
                val corrSqlStatements = corrSqlStatementsBuilder.result()
                runSQLAndFilterColumns(corrSqlStatements, generator, connectionInfo, input, counter, deadColumns, threshold, liveColumns)
                counter = 1
                corrSqlStatementsBuilder.clear()
              }
            }
          }
        }
      }

      // A stop leaves deadColumns incomplete, so it fails here instead of writing a partly
      // filtered output.
      if(stopped) {
        throw new RuntimeException("Operator has been stopped.")
      }

      val corrSqlStatements = corrSqlStatementsBuilder.result()
      // Runs whatever is still queued. In this call, counter is the pair count plus one, which is
      // what runSQLAndFilterColumns expects.
      runSQLAndFilterColumns(corrSqlStatements, generator, connectionInfo, input, counter, deadColumns, threshold, liveColumns)

      // Keeps the surviving columns in ranked order, so with a column limit of 2 only the two
      // strongest survivors remain.
      val corColumnsToKeep = sortedDepListWithCorr.filterNot(item => deadColumns.contains(item._1)).map(item => item._1)
      val limitedCorrColumnsToKeep = if(columnLimit > 0) corColumnsToKeep.take(columnLimit) else corColumnsToKeep

      val totalNumberColumnsLeft = limitedCorrColumnsToKeep.size

      // Pass-through adds every input column that was neither a candidate nor the dependent
      // column.
      val passThroughColumns: Seq[String] = if(isPassthrough) {
        input.tabularSchema.getDefinedColumns.filterNot(colDef =>
          columnsToCorrelate.contains(colDef.columnName) || depCol.equals(colDef.columnName)).map {
          colDef => colDef.columnName
        }
      } else {
        Seq()
      }

      val columnsToKeep: Seq[String] = limitedCorrColumnsToKeep ++ Seq(depCol) ++ passThroughColumns

      // Filters the input schema, so output columns keep their input order, not the ranked order.
      val outputColumnDefs = input.tabularSchema.getDefinedColumns.filter(colDef => columnsToKeep.contains(colDef.columnName))
      val reorderedColumnsToKeep = outputColumnDefs.map(item => item.columnName)
      val correlationInfo = CorrelationFilterUtil.buildAddendumCorrelationInfoJava(sortedDepListWithCorr,
        reorderedColumnsToKeep, deadColumns)

      val summaryVisualData = CorrelationFilterUtil.buildAddendumSummaryStart(threshold, columnLimit,
        totalNumberColumnsLeft, depCol, isPassthrough, input.tabularSchema, columnsToCorrelate, None)
      val summaryString = HtmlTabulator.format(summaryVisualData) +
        "The output of the operator is stored at <br/>" + fullOutputName

      val filterSQL = reorderedColumnsToKeep.map {
        generator.quoteIdentifier
      }.mkString(",")
      // The same SELECT list builds either a view or a table, depending on isView.
      createTableSQL = generator.getCreateTableOrViewAsSelectSQL(
        filterSQL,
        generator.quoteObjectName(input.schemaName, input.tableName),
        fullOutputName,
        isView
      )

      val stmt = connectionInfo.connection.createStatement
      try stmt.execute(createTableSQL) finally stmt.close()
    // The summary HTML and the correlation details go to the caller as addenda on the returned
    // table.
    new DBTableDefault(
      outputSchemaName,
      tableName,
      TabularSchema(outputColumnDefs),
      isView,
      connectionInfo.name,
      connectionInfo.url,
      Map(CorrelationFilterUtil.SUMMARY_ADDENDUM_KEY -> summaryString,
    CorrelationFilterUtil.CORRELATION_ADDENDUM_KEY -> correlationInfo)
    )
  }

  /**
   * Runs one SELECT with every queued pair expression. Result column i belongs to
   * corrSqlStatements(i - 1), and counter - 1 must equal the list's length. Example: A ranks above
   * B and C, the threshold is 0.8, and corr(A,B) is 0.85, so B is stored as dead with (A, 0.85). A
   * queued pair (B,C) is then skipped because its first column is already dead.
   */
  def runSQLAndFilterColumns(corrSqlStatements: List[(String, String, String)], generator: SQLGenerator, connectionInfo: DBConnectionInfo,
                             input: DBTable, counter: Int, deadColumns: MHashMap[String, (String, Double)], threshold: Double,
                             liveColumns: mutable.HashSet[String]) : Unit = {
    if (corrSqlStatements.nonEmpty) {
      val sqlStatement = "SELECT " + corrSqlStatements.map(x => x._3).mkString(",") + " FROM " +
        generator.quoteObjectName(input.schemaName, input.tableName)
      val stmt = connectionInfo.connection.createStatement
      try {
        val resultSet: ResultSet = stmt.executeQuery(sqlStatement)
        // currentColumn starts empty in each call. A column is added to liveColumns only when the
        // pair list moves past it within the same call while it is still alive.
        var currentColumn: String = ""
        while (resultSet.next) {
          for (i <- 1 until counter) {
            val corrValue = resultSet.getDouble(i)
            val colOne = corrSqlStatements(i - 1)._1
            val colTwo = corrSqlStatements(i - 1)._2
            if (currentColumn.isEmpty) {
              currentColumn = colOne
            }
            if (!currentColumn.equals(colOne) && !deadColumns.contains(currentColumn)) {
              liveColumns += currentColumn
              currentColumn = colOne
            }
            // Only a live higher-ranked column can remove the lower-ranked one. A later hit
            // overwrites the earlier entry for the same removed column.
            if ((Math.abs(corrValue) >= threshold) && !deadColumns.contains(colOne)){
              deadColumns += ((colTwo, (colOne, corrValue)))
            }
          }
        }
      } finally {
        stmt.close()
      }
    }
  }

  /**
   * Builds a Pearson correlation expression. The engines listed here have a corr aggregate, and
   * unlisted types fall back to the same form.
   */
  def getCorrelationFunction(generator: SQLGenerator, dbType: DatabaseType.TypeValue, col1: String, col2: String) : String = {
    if (dbType == DatabaseType.postgres || dbType == DatabaseType.greenplum || dbType == DatabaseType.hawq
      || dbType == DatabaseType.hive || dbType == DatabaseType.hive2 || dbType == DatabaseType.teradata) {
      s"corr(${generator.quoteIdentifier(col1)}, ${generator.quoteIdentifier(col2)})"
    } else if (dbType == DatabaseType.oracle || dbType == DatabaseType.vertica) {
      s"CORR(${generator.quoteIdentifier(col1)}, ${generator.quoteIdentifier(col2)})"
    } else if (dbType == DatabaseType.sqlserver) {
      val X = generator.quoteIdentifier(col1)
      val Y = generator.quoteIdentifier(col2)
      // SQL Server uses the population covariance, avg(XY) minus avg(X) times avg(Y), divided by
      // the two StDevP values. The float casts keep integer columns from being averaged as
      // integers.
      s"(Avg(cast ($X * $Y as float)) - (Avg( cast ($X as float))" +
        s" * Avg(cast ($Y as float)))) / (StDevP($X) * StDevP($Y))"
    } else if (dbType == DatabaseType.mysql || dbType == DatabaseType.mariadb) {
      val X = generator.quoteIdentifier(col1)
      val Y = generator.quoteIdentifier(col2)
      // MySQL's STDDEV is the population standard deviation, which matches the population
      // covariance on the left.
      s"(AVG($X * $Y ) - (AVG($X) * AVG($Y))) / (STDDEV($X) * STDDEV($Y))"
    } else {
        s"corr(${generator.quoteIdentifier(col1)}, ${generator.quoteIdentifier(col2)})"
    }
  }

  override def onStop(context: DBExecutionContext, listener: OperatorListener): Unit = {
    // Only sets the flag. The running onExecution notices it in its pair loop.
    stopped = true
  }
}
