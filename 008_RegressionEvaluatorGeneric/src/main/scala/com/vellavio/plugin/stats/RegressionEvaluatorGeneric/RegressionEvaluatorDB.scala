/*
 * Scores one or more prediction columns against an actual numeric column inside a database and
 * stores the error metrics as a new table or view. The signature supplies metadata, the GUI node
 * registers parameters and declares an output schema that is independent of the input, and the
 * runtime builds and runs the SQL. Execution first deals with any existing output object, then
 * reads the actual column's average and variance, then builds one single-row metrics SELECT per
 * prediction column, joins them with UNION ALL and wraps the result in a create-table-or-view
 * statement. Dialect-specific helpers, chosen from the generator's database type, supply squaring,
 * numeric casts and the row label.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.db.{DBExecutionContext, DBRuntime}
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{OperatorIcon, Square}
import com.vellavio.plugin.core.io.defaults.DBTableDefault
import com.vellavio.plugin.core.io.{DBTable, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.utils.{AddendumWriter, DBParameterUtils}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.sql.{DatabaseType, SQLGenerator}
import org.apache.log4j.Logger

class RegressionEvaluatorDBSignature extends OperatorSignature[RegressionEvaluatorDBGUINode, RegressionEvaluatorDBRuntime] {
  def getMetadata(): OperatorMetadata =
    new OperatorMetadata(
      "Regression Evaluator (DB)",
      OperatorCategories.PREDICTOR,
      Some("Jane Doe"),
      1,
      Some("https://docs.example/wiki/Regression+Evaluator"),
      Some(OperatorIcon("regressionEvaluator", Square)),
      Some(RegressionEvaluatorCommon.regEvaluatorTooltip))
}

class RegressionEvaluatorDBGUINode extends OperatorGUINode[DBTable, DBTable] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    RegressionEvaluatorCommon.addCommonParameters(operatorDialog)
    DBParameterUtils.addStandardDBOutputParameters(operatorDialog)
  }

  private def updateOutputSchema(inputSchemas: Map[String, TabularSchema],
                                 params: OperatorParameters,
                                 operatorSchemaManager: OperatorSchemaManager): Unit = {
    // The schema comes only from the shared column list, so the selected columns and other
    // parameters never change it; orderMatters = false relaxes column-order checks.
    operatorSchemaManager.setOutputSchema(TabularSchema(RegressionEvaluatorCommon.outputColumns(), orderMatters = false))
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
    // Always reports valid with no message, because the output schema does not depend on the
    // inputs.
    OperatorStatus(isValid = true, None)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: DBTable,
                                     visualFactory: VisualModelFactory): VisualModel = {
    val model = new CompositeVisualModel
    model.addVisualModel(AddendumWriter.OUTPUT_DISPLAY_NAME,
      visualFactory.createDBTableVisualization(output))
    val summaryStr =
      // Option.get throws if the output's addendum has no entry under the summary key, so this
      // view relies on onExecution having attached the standard addendum.
      output.addendum.get(AddendumWriter.summaryKey()).get.asInstanceOf[String]
    model.addVisualModel(AddendumWriter.SUMMARY_DISPLAY_NAME,
      HtmlVisualModel(summaryStr))
    model
  }

}

class RegressionEvaluatorDBRuntime extends DBRuntime[DBTable, DBTable] {

  private val logger = Logger.getLogger(getClass)

  /**
    * This provides the onExecution behavior for this operator.
    */
  override def onExecution(context: DBExecutionContext,
                           input: DBTable,
                           params: OperatorParameters,
                           listener: OperatorListener): DBTable = {

    //Load parameters
    val outputSchemaName = DBParameterUtils.getDBOutputSchemaParam(params)
    val isView = DBParameterUtils.getIsViewParam(params)
    val tableName = DBParameterUtils.getResultTableName(params)
    val connectionInfo = context.getDBConnectionInfo
    val dropIfExists = DBParameterUtils.getDropIfExistsParameterValue(params)
    // The SQL Generator is an object that knows the correct dialect of SQL for this database.
    val generator = context.getSQLGenerator
    // This quoted, schema-qualified name is used for the drop, the existence check and the final
    // create, so all three address the same object.
    val fullOutputName = generator.quoteObjectName(outputSchemaName, tableName)
    val actualColumn = params.getTabularDatasetSelectedColumnName(RegressionEvaluatorCommon.actualParamId)
    val predictionColumns =
      params.getTabularDatasetSelectedColumnNames(RegressionEvaluatorCommon.expectedParamId)
    // These names are positional: index 0 labels the prediction column, and indexes 1 to 5 receive
    // the five metrics in the order getMetricsForOnePredictionCol computes them.
    val outputColNames = RegressionEvaluatorCommon.outputColumns().map(x => x.columnName)
    // If drop table If Exists is set to true and if there is indeed a table with that name, we drop it.
    if (dropIfExists) {
      // A failed drop is reported and logged but does not stop execution.
      try {
        context.getSQLExecutor.ddlDropTableOrViewIfExists(fullOutputName)
      } catch {
        case e: Exception =>
          listener.notifyError(s"Error dropping result $fullOutputName")
          logger.warn(s"Error dropping result $fullOutputName", e)
      }
    } else {
      //If dropIfExists = false and the output table already exists, we throw an error message.
      if (context.getSQLExecutor.tableOrViewExists(fullOutputName)) {
        // Without drop-if-exists, an existing output aborts the run before any query touches the
        // input.
        throw new Exception(
          s"Output table or view already exists. " +
            s"Set “Drop If Exists” to “Yes” or change output location (output table: $outputSchemaName.$tableName).")
      }
    }

    // Calculation of the Average and Variance of the Actual Column:
    val stmtAvg = connectionInfo.connection.createStatement()
    // The variance function name comes from the generator, so each dialect uses its own spelling.
    val avgActualColQuery =
      s"""SELECT AVG(${generator.quoteIdentifier(actualColumn)}),
          |${generator.getVarianceFunctionName()}(${generator.quoteIdentifier(actualColumn)})
          |FROM ${generator.quoteObjectName(input.schemaName, input.tableName)}
          |""".stripMargin
    // These zeros remain if no row comes back, and JDBC getDouble also returns 0 for SQL NULL; for
    // example, an empty input gives average 0 and variance 0, which triggers the warning below.
    var avgActual = 0.0
    var varianceActual = 0.0
    try {
      val resultAvgAndVar = stmtAvg.executeQuery(avgActualColQuery)
      while (resultAvgAndVar.next) {
        avgActual = resultAvgAndVar.getDouble(1)
        varianceActual = resultAvgAndVar.getDouble(2)
      }
    } finally {
      stmtAvg.close()
    }

    // Execution continues after this notice; the R squared column then comes out NULL, because the
    // per-column SQL tests the same variance value.
    if (varianceActual == 0) {
      listener.notifyError(s"Warning: Actual Column selected ($actualColumn) has a variance of 0, hence R Squared can't be computed")
    }

    //Optimized execution - all the prediction columns are processed in the same SQL statement
    var metricsSQLStatement: scala.collection.mutable.Builder[String, List[String]] = List.newBuilder[String]
    // Each prediction column adds one SELECT that yields exactly one row, so three selected
    // columns produce a three-row output.
    for (colName <- predictionColumns) {
      //Get Metrics SQL Statement for Each Prediction Column:
      metricsSQLStatement += getMetricsForOnePredictionCol(generator, colName, actualColumn, varianceActual, avgActual, outputColNames, input)
    }

    // Put the total Query together:
    val unionStr = metricsSQLStatement.result().mkString(" UNION ALL ")
    // The union is wrapped as a derived table aliased foo2 so the generator can select "*" from it
    // when building the create statement.
    val metricsQuery =
      s"""|(
          |$unionStr
          |) foo2
       """.stripMargin

    val createTableSQL = generator.getCreateTableOrViewAsSelectSQL("*", metricsQuery, fullOutputName, isView)
    val stmtFinal = connectionInfo.connection.createStatement()
    // The statement is closed in finally, whether the create succeeds or throws.
    try stmtFinal.execute(createTableSQL) finally stmtFinal.close()

    //Give some run summary information.
    val summaryText = s"The output of the operator is stored at <br/>$fullOutputName"

    val addendum = AddendumWriter.createStandardAddendum(summaryText)

    // The returned table points at the object just created and reuses the same fixed schema the
    // GUI node declared.
    DBTableDefault(outputSchemaName, tableName, TabularSchema(RegressionEvaluatorCommon.outputColumns()),
      isView = isView, connectionInfo.name, connectionInfo.url, addendum = addendum)
  }

  /**
   * Builds one single-row SELECT for a prediction column. The innermost query casts both columns
   * to a general numeric type. The middle query computes the mean absolute difference, the mean
   * squared difference, 1 minus the squared-error sum over the sum of squared deviations from
   * avgActual, the root of the mean squared difference, and the mean absolute relative error over
   * rows where the actual value is nonzero. COUNT of the difference skips rows where either value
   * is NULL. For actual 2 and 4 with predictions 3 and 4, with avgActual 3, the metrics are 0.5,
   * 0.5, 0.5, about 0.707 and 0.25.
   */
  def getMetricsForOnePredictionCol(generator: SQLGenerator,
                                    predictionCol: String,
                                    actualCol: String,
                                    varianceActual: Double,
                                    avgActual: Double,
                                    finalColumns: Seq[String],
                                    input: DBTable) = {

    val actualColQuoted = generator.quoteIdentifier(actualCol)
    val predictionColQuoted = generator.quoteIdentifier(predictionCol)

    // The outer query adds the prediction column's name as a literal first column so that each
    // union row identifies its model.
    s"""SELECT  ${castModelColumn(generator, finalColumns.head, predictionCol)},
        |foo.${generator.quoteIdentifier(finalColumns(1))},
        |foo.${generator.quoteIdentifier(finalColumns(2))},
        |foo.${generator.quoteIdentifier(finalColumns(3))},
        |foo.${generator.quoteIdentifier(finalColumns(4))},
        |foo.${generator.quoteIdentifier(finalColumns(5))}
        |FROM (
        |SELECT
        |SUM(ABS(a.$actualColQuoted - a.$predictionColQuoted )) / COUNT(a.$actualColQuoted - a.$predictionColQuoted) AS ${generator.quoteIdentifier(finalColumns(1))},
        |
        |SUM(${getPower2(generator,s"a.$actualColQuoted - a.$predictionColQuoted")})/COUNT(a.$actualColQuoted - a.$predictionColQuoted) AS ${generator.quoteIdentifier(finalColumns(2))},
        |
        |CASE WHEN $varianceActual = 0 THEN NULL
        |ELSE
        |(1.0 - SUM(${getPower2(generator,s"a.$actualColQuoted - a.$predictionColQuoted")})
        | /  SUM(CASE WHEN a.$predictionColQuoted IS NULL THEN NULL ELSE ${getPower2(generator, s"a.$actualColQuoted - $avgActual")} END))
        | END AS ${generator.quoteIdentifier(finalColumns(3))},
        |
        |SQRT(SUM(${getPower2(generator,s"a.$actualColQuoted - a.$predictionColQuoted")})/COUNT(a.$actualColQuoted - a.$predictionColQuoted)) AS ${generator.quoteIdentifier(finalColumns(4))},
        |
        |SUM(CASE WHEN a.$actualColQuoted <> 0 THEN ABS((a.$actualColQuoted - a.$predictionColQuoted)/ a.$actualColQuoted) ELSE NULL END)
        |/ COUNT(CASE WHEN a.$actualColQuoted <> 0 THEN ABS((a.$actualColQuoted - a.$predictionColQuoted)/ a.$actualColQuoted) ELSE NULL END) AS ${generator.quoteIdentifier(finalColumns(5))}
        |FROM (
        |SELECT ${castToGeneralNumeric(generator, actualCol)}, ${castToGeneralNumeric(generator, predictionCol)}
        |FROM ${generator.quoteObjectName(input.schemaName, input.tableName)}) a
        |) foo""".stripMargin
  }

  /**
   * The operand is parenthesised so the subtraction is evaluated before squaring. The
   * Postgres-family dialects use ^, Teradata uses **, and every other dialect falls back to POWER.
   */
  def getPower2(generator: SQLGenerator, valueStr: String): String = {
    val dbType = generator.dbType
    if (dbType == DatabaseType.postgres || dbType == DatabaseType.greenplum || dbType == DatabaseType.hawq) {
      s"($valueStr)^2"
    } else if (dbType == DatabaseType.teradata){
      s"($valueStr)**2"
    } else{
      s"POWER($valueStr,2)"
    }
  }

  /**
   * The non-Postgres branches alias the cast back to the original column name, so the enclosing
   * query can still reference a.<column>; the Postgres-family branch adds no alias.
   */
  def castToGeneralNumeric(generator: SQLGenerator, colName: String): String = {
    val dbType = generator.dbType
    if (dbType == DatabaseType.greenplum || dbType == DatabaseType.postgres || dbType == DatabaseType.hawq) {
      s"${generator.quoteIdentifier(colName)}:: numeric"
    }
    else if (dbType == DatabaseType.oracle || dbType == DatabaseType.teradata) {
      s" CAST(${generator.quoteIdentifier(colName)} as DOUBLE PRECISION) AS ${generator.quoteIdentifier(colName)}"
    }
    else if (dbType == DatabaseType.hive || dbType == DatabaseType.hive2) {
      s" cast(${generator.quoteIdentifier(colName)} as double) as ${generator.quoteIdentifier(colName)}"
    }
    else if (dbType == DatabaseType.mariadb || dbType == DatabaseType.mysql) {
      s" CAST(${generator.quoteIdentifier(colName)} AS DECIMAL) AS ${generator.quoteIdentifier(colName)}"
    } else{ //keeping the standard version for all other databases
      s" cast(${generator.quoteIdentifier(colName)} as numeric) as ${generator.quoteIdentifier(colName)}"
    }
  }

  /**
   * Emits colValue as a string literal aliased to colName; Teradata wraps it in a VARCHAR(50)
   * cast. A value such as it's_pred becomes 'it''s_pred', and String.valueOf turns a null value
   * into the text null.
   */
  def castModelColumn(generator: SQLGenerator, colName: String, colValue: String): String = {
    val dbType = generator.dbType
    // Single quotes in the value are doubled so it stays one SQL string literal.
    val escapedValue = String.valueOf(colValue).replace("'", "''")
    if (dbType == DatabaseType.teradata) {
      s"CAST ('$escapedValue' AS VARCHAR(50)) AS ${generator.quoteIdentifier(colName)}  "
    }
    else {
      s"'$escapedValue' AS ${generator.quoteIdentifier(colName)}"
    }
  }
}
