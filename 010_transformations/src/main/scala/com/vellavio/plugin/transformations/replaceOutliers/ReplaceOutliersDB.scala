/*
 * Builds a database operator that clamps chosen numeric columns to values taken at a lower and an
 * upper percentile, so each value below the lower one becomes that value and each above the upper
 * one becomes the upper one. The signature class supplies the operator's metadata, the GUI node
 * sets up parameters, declares an output schema equal to the input's and renders the result, and
 * the runtime class does the SQL work. At run time the output location is first dropped or
 * checked, then one query fetches two percentile values per selected column, and those values are
 * inlined as CASE expressions into a create-table-or-view-as-select statement. Percentile SQL
 * differs per database type, with a GROUP_CONCAT-based form for MySQL.
 */
package com.vellavio.plugin.transformations.replaceOutliers

import com.vellavio.plugin.core.io.defaults.DBTableDefault
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.utils.{DBParameterUtils, AddendumWriter}
import com.vellavio.plugin.core.utils.AddendumWriter._
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel}
import org.apache.log4j.Logger
import ReplaceOutliersConstants._
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.db.{DBExecutionContext, DBRuntime}
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{DownTrapezium, OperatorIcon}
import com.vellavio.plugin.core.io.DBTable
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.visualization.{VisualModelFactory, VisualModel}
import com.vellavio.sql.{SQLGenerator, DatabaseType}

import scala.collection.mutable

/**
 * Registers the operator with its GUI node and runtime types and describes it for the operator
 * palette.
 */
class ReplaceOutliersDBSignature
  extends OperatorSignature[ReplaceOutliersDBGUINode, ReplaceOutliersDBRuntime] {

  override def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Replace Outliers (DB)",
      OperatorCategories.TRANSFORM,
      Some("Jane Doe"),
      1,
      Some("https://wiki.example/display/V6/Replace+Outliers"),
      Some(OperatorIcon("replaceOutliers", DownTrapezium)),
      Some(ReplaceOutliersUtils.tooltip)
    )
  }
}

class ReplaceOutliersDBGUINode
  extends OperatorGUINode[DBTable, DBTable] {

  override def onPlacement(
                            operatorDialog: OperatorDialog,
                            operatorDataSourceManager: OperatorDataSourceManager,
                            operatorSchemaManager: OperatorSchemaManager): Unit = {

    // Shared percentile and column parameters come first, then the standard database
    // output-location parameters read back by the runtime.
    ReplaceOutliersUtils.addCommonUIParameters(operatorDialog)

    DBParameterUtils.addStandardDBOutputParameters(operatorDialog)
  }

  override def onInputOrParameterChange(
                                         inputSchemas: Map[String, TabularSchema],
                                         params: OperatorParameters,
                                         operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // Validation is shared with other variants of the operator; the schema callback passed here is
    // the database-specific part.
    ReplaceOutliersUtils.handleOnInputOrParameterChange(
      inputSchemas, params,
      operatorSchemaManager,
      updateOutputSchema)
  }

  private def updateOutputSchema(
                                  inputSchemas: Map[String, TabularSchema],
                                  params: OperatorParameters,
                                  operatorSchemaManager: OperatorSchemaManager
                                ): Unit = {
    if (inputSchemas.nonEmpty) {
      // Only the first input schema is used, since the operator takes a single input table.
      val inputSchema: TabularSchema = inputSchemas.values.iterator.next()
      // only set the output schema once the input columns are defined
      if (inputSchema.getDefinedColumns.nonEmpty) {
        // Output columns and types match the input because only values inside the selected columns
        // change.
        operatorSchemaManager.setOutputSchema(inputSchema)
      }
    }
  }

  /**
    * Shows the output table and the summary stored in the output's addendum.
    *
    * @param params        The parameters set by the GUI.
    * @param output        The output table of the operator.
    * @param visualFactory The generator for the visualization to include.
    * @return the visualization of the output of the custom operator.
    */
  override def onOutputVisualization(
                                      params: OperatorParameters,
                                      output: DBTable,
                                      visualFactory: VisualModelFactory
                                    ): VisualModel = {
    val model = new CompositeVisualModel()
    model.addVisualModel(AddendumWriter.OUTPUT_DISPLAY_NAME,
      visualFactory.createDBTableVisualization(output))
    // Expects the output's addendum to hold a String under summaryKey, and reads it for the
    // summary pane.
    val summaryStr: String = output.addendum.get(summaryKey).get.asInstanceOf[String]
    model.addVisualModel(AddendumWriter.SUMMARY_DISPLAY_NAME, new HtmlVisualModel(summaryStr))
    model
  }

}

class ReplaceOutliersDBRuntime
  extends DBRuntime[DBTable, DBTable] {

  /**
   * Used only to log a failed drop of an existing output.
   */
  private val logger = Logger.getLogger(getClass)

  /**
    * Replaces the values of the selected columns that lie outside the chosen
    * percentiles and writes the result to the output table or view.
    *
    * @param context          execution context for current runtime
    * @param input            input table
    * @param params           user parameter values
    * @param listener         used to report messages to the workflow canvas.
    * @return the output table
    */
  override def onExecution(
                            context: DBExecutionContext,
                            input: DBTable,
                            params: OperatorParameters,
                            listener: OperatorListener): DBTable = {

    val outputSchemaName = DBParameterUtils.getDBOutputSchemaParam(params)
    val isView = DBParameterUtils.getIsViewParam(params)
    val tableName = DBParameterUtils.getResultTableName(params)
    val connectionInfo = context.getDBConnectionInfo
    val dropIfExists = DBParameterUtils.getDropIfExistsParameterValue(params)

    val connection = connectionInfo.connection
    val generator = context.getSQLGenerator
    val fullOutputName = generator.quoteObjectName(outputSchemaName, tableName)

    // Parameters are entered as percentages, so 5 becomes 0.05 and 95 becomes 0.95, the fractions
    // the percentile functions take.
    val lowerPercent = params.getDoubleValue(lowerPercentParamId) / 100.0
    val upperPercent = params.getDoubleValue(upperPercentParamId) / 100.0
    val inputTabSchema = input.tabularSchema
    val (_, cols) = params.getTabularDatasetSelectedColumns(activeColsParamId)
    val dbType = generator.dbType

    // A failed drop is reported and logged, but execution goes on, so the create statement later
    // may still fail on the existing object.
    if (dropIfExists) {
      try {
        context.getSQLExecutor.ddlDropTableOrViewIfExists(fullOutputName)
      } catch {
        case e: Exception =>
          listener.notifyError(s"Error dropping result $fullOutputName")
          logger.warn(s"Error dropping result $fullOutputName", e)
      }
    } else {
      // Without drop-if-exists, an existing output aborts the run before any query is sent.
      if (context.getSQLExecutor.tableOrViewExists(fullOutputName)) {
        throw new Exception("Output table or view already exists. Set \u201cDrop If Exists\u201d to " +
          s"\u201cYes\u201d or change output location (output table: $outputSchemaName.$tableName).")
      }
    }

    // Each entry pairs a column with a fragment holding two expressions, its lower then its upper
    // percentile.
    val lowUpPercentilesSeq = List.newBuilder[(String, String)]
    val mapPercentValues = mutable.Map[String, (Double, Double)]()

    for (columnName <- cols) {
      lowUpPercentilesSeq += ((columnName, getPercentDiscFunction(generator, columnName, lowerPercent, upperPercent)))
    }

    // On Teradata the selected columns are first cast to DOUBLE PRECISION in a subquery, keeping
    // their names, so the percentile expressions run on numeric values.
    val percentSQLStatement = if (dbType == DatabaseType.teradata) {

      // Fragments are joined in column order, so columns a and b give lower a, upper a, lower b,
      // upper b; the result reading below depends on this order.
      val percentValues = lowUpPercentilesSeq.result.map(_._2).mkString(",")

      val castCols = (for (col <- cols) yield castAsNumericTeradata(generator, col)).mkString(",")
      val quotedInput = generator.quoteObjectName(input.schemaName, input.tableName)

      s"""SELECT $percentValues
          |FROM
          |(SELECT $castCols
          |FROM $quotedInput) foo
           """.stripMargin
    }
    else {

      val percentValues = lowUpPercentilesSeq.result.map(_._2).mkString(",")

      val quotedInput = generator.quoteObjectName(input.schemaName, input.tableName)

      s"""SELECT $percentValues
          |FROM $quotedInput
           """.stripMargin
    }

    // the MySQL percentile expressions rely on GROUP_CONCAT, whose output is limited by this setting
    if (dbType == DatabaseType.mysql) {
      // SET GLOBAL changes the server-wide value, not only this connection's session.
      val setVarStmt = connection.createStatement()
      setVarStmt.execute("SET GLOBAL group_concat_max_len = @@max_allowed_packet;")
      setVarStmt.close()
    }

    val percStmt = connection.createStatement()

    // If the percentile query fails, the statement is closed and the error rethrown; for
    // PostgreSQL and Greenplum the message names a minimum version instead of the database error.
    val percentResultSet = try {
      percStmt.executeQuery(percentSQLStatement)
    } catch {
      case e: Exception =>
        percStmt.close()
        val postgresLike = generator.dbType == DatabaseType.postgres || generator.dbType == DatabaseType.greenplum
        throw new OperatorFailedException(
          s"The underlying database version does not support windowing functions which are necessary for this operator ${
            if (postgresLike) {
              "(min. PostgreSQL version: 9.4): "
            } else {
              s": ${e.getMessage}"
            }
          }"
        )
    }

    // a truncated GROUP_CONCAT result would give wrong percentiles
    var warnings = percStmt.getWarnings
    // Walks the whole chain of JDBC warnings left by the percentile query, because a truncation
    // shows up as a warning and not as an exception.
    while (warnings != null) {
      if (warnings.getMessage.contains("was cut by GROUP_CONCAT")) {
        percStmt.close()
        throw new OperatorFailedException("The underlying database does not support windowing functions which are necessary for this operator (on large input tables)")
      }
      warnings = warnings.getNextWarning
    }


    // Ordinary aggregates return one row; the windowed form used for SQL Server and Vertica
    // returns one row per input row with the same values, so later rows just overwrite earlier
    // ones.
    while (percentResultSet.next) {
      for (i <- 1 to cols.length) {
        // Column i of the selection reads its lower value from result column 2i-1 and its upper
        // from 2i, so the second column uses 3 and 4; a SQL NULL is read as 0.0 by getDouble.
        mapPercentValues(cols(i - 1)) = (percentResultSet.getDouble(2 * i - 1), percentResultSet.getDouble(2 * i))
      }
    }
    percStmt.close()

    // Walks all input columns in their original order; unselected ones pass through quoted,
    // selected ones are replaced by a clamping expression.
    val selectColumnList: String = inputTabSchema.getDefinedColumns.map(_.columnName).map { colName =>
      if (cols.contains(colName)) {
        // A selected column with no stored percentiles, as when the percentile query returned no
        // rows, makes this lookup fail.
        val percentValues = mapPercentValues.get(colName).get
        replaceOutliersQuery(generator, colName, percentValues)
      } else {
        generator.quoteIdentifier(colName)
      }
    }.mkString(", ")


    // The select reads the original input table, not the Teradata cast subquery, so the clamping
    // applies to the stored column values.
    val createTableSQL = generator.getCreateTableOrViewAsSelectSQL(
      selectColumnList,
      generator.quoteObjectName(input.schemaName, input.tableName),
      fullOutputName,
      isView)

    // The statement is closed even if creating the table or view fails.
    val stmt = connectionInfo.connection.createStatement()
    try stmt.execute(createTableSQL) finally stmt.close()

    val addendumMsgStart = ReplaceOutliersUtils.buildAddendumStart(lowerPercent, upperPercent)

    val addendum = AddendumWriter.createStandardAddendum(
      addendumMsgStart +
        "The output of the operator is stored at <br/>" +
        fullOutputName)

    // Describes the created table or view using the input schema and the connection it was written
    // through.
    new DBTableDefault(
      outputSchemaName,
      tableName,
      inputTabSchema,
      isView,
      connectionInfo.name,
      connectionInfo.url,
      addendum)
  }

  /**
   * Returns two comma-separated SQL expressions for one column, lower then upper, in the dialect
   * of the generator's database. Hive uses percentile_approx with an accuracy argument of 10000,
   * SQL Server and Vertica need PERCENTILE_DISC as a window with OVER(), and other databases use
   * it as an ordered-set aggregate.
   */
  def getPercentDiscFunction(generator: SQLGenerator, col: String, lowerPercentile: Double, upperPercentile: Double): String = {
    val q = generator.quoteIdentifier(col)
    val lower = lowerPercentile.toString
    val upper = upperPercentile.toString
    generator.dbType match {
      // MySQL has no percentile function: pick the value at the percentile position from the sorted, concatenated values
      case DatabaseType.mysql =>
        // The sorted values are concatenated with NULLs as empty entries at the front, and
        // SUBSTRING skips their leading commas; the inner SUBSTRING_INDEX keeps the first fraction
        // times COUNT plus one items and the outer one takes the last of them. For values 10, 20,
        // 30, 40 and fraction 0.25 that is 2 items, 10 and 20, giving 20.
        s"""SUBSTRING_INDEX(
            |SUBSTRING_INDEX(
            |SUBSTRING(
            |GROUP_CONCAT(IF ($q IS NULL,'',$q) ORDER BY $q ASC SEPARATOR ','),
            |SUM(IF($q IS NULL, 1, 0)) + 1),
            | ',', $lower * COUNT($q) + 1),
            |  ',' , -1),
            |SUBSTRING_INDEX(
            |SUBSTRING_INDEX(
            |SUBSTRING(
            |GROUP_CONCAT(IF ($q IS NULL,'',$q) ORDER BY $q ASC SEPARATOR ','),
            |SUM(IF($q IS NULL, 1, 0)) + 1),
            | ',', $upper * COUNT($q) + 1),
            |  ',' , -1)
         """.stripMargin
      case DatabaseType.hive | DatabaseType.hive2 =>
        s"""percentile_approx($q, $lower,10000),
           |percentile_approx($q, $upper,10000)""".stripMargin
      case DatabaseType.sqlserver | DatabaseType.vertica =>
        s"""PERCENTILE_DISC($lower) WITHIN GROUP (ORDER BY $q ASC) OVER(),
           |PERCENTILE_DISC($upper) WITHIN GROUP (ORDER BY $q ASC) OVER()""".stripMargin
      case _ =>
        s"""PERCENTILE_DISC($lower) WITHIN GROUP (ORDER BY $q ASC),
           |PERCENTILE_DISC($upper) WITHIN GROUP (ORDER BY $q ASC)""".stripMargin
    }
  }

  /**
   * Builds a CASE expression that clamps a column between two percentile values and keeps the
   * column name as its alias. With bounds 2.0 and 9.0, a value of 12 becomes 9.0, a value of 1
   * becomes 2.0, and NULL matches neither branch and stays NULL.
   */
  def replaceOutliersQuery(generator: SQLGenerator, col: String, percentileValues: (Double, Double)): String = {
    val (lowPercentValue, upperPercentValue) = percentileValues
    val q = generator.quoteIdentifier(col)
    val low = lowPercentValue.toString
    val up = upperPercentValue.toString
    s"""CASE WHEN $q < $low then $low
       |WHEN $q > $up then $up
       |ELSE $q
       |END
       |as $q""".stripMargin
  }

  /**
   * Aliasing the cast to the same quoted name lets the outer percentile expressions refer to the
   * column unchanged.
   */
  def castAsNumericTeradata(generator: SQLGenerator, col: String): String = {
    s"CAST (${generator.quoteIdentifier(col)} AS DOUBLE PRECISION) AS ${generator.quoteIdentifier(col)}"
  }

}
