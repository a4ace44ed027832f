/*
 * Defines an "Unpivot (DB)" operator that turns each chosen column of a database table into its
 * own row, holding the column's name in a variable column and its value in a value column. The
 * signature supplies the operator's metadata, and the GUI node adds the dialog parameters and
 * recomputes the output schema when the input or parameters change. At run time the runtime first
 * drops the output or checks that it does not already exist, and only then builds and runs one
 * dialect-specific SQL statement. It returns a table description carrying an HTML summary
 * addendum, which the GUI node later reads back to draw its summary tab.
 */
package com.vellavio.plugin.transformations.Unpivot

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.db._
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.OperatorIcon
import com.vellavio.plugin.core.io.{DBTable, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.io.defaults.DBTableDefault
import com.vellavio.plugin.core.utils.HtmlTabulator
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorGUINode, OperatorMetadata, OperatorParameters, OperatorSignature}
import com.vellavio.sql.{DatabaseType, SQLGenerator}
import com.vellavio.plugin.core.icon.RightTrapezium
import com.vellavio.plugin.core.utils.{AddendumWriter, DBParameterUtils}

/**
 * Ties the GUI node and runtime together and gives the operator its category, help link, trapezium
 * icon and help text.
 */
class UnpivotDBSignature extends OperatorSignature[UnpivotPivotDBGUINode, UnpivotPivotDBRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Unpivot (DB)",
      OperatorCategories.TRANSFORM,
      Some("Jordan Miles"),
      1,
      Some(HelpLinks.UnPivot),
      Some(OperatorIcon("unpivot", RightTrapezium)),
      UnpivotUtil.UnPivotHelpText
    )
  }
}

class UnpivotPivotDBGUINode extends OperatorGUINode[DBTable, DBTable] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    // Adds the unpivot choices first and then the shared DB output parameters. onExecution reads
    // these back through UnpivotUtil and the DBParameterUtils getters.
    UnpivotUtil.addUnPivotParameters(operatorDialog)

    DBParameterUtils.addStandardDBOutputParameters(operatorDialog, "unpiv")
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // Passes updateOutputSchema in as a callback, so the shared unpivot logic decides when the
    // schema is recomputed.
    UnpivotUtil.handleUnpivotInputOrParameterChange(inputSchemas, params, operatorSchemaManager, updateOutputSchema)
  }

  private def updateOutputSchema(
                                  inputSchemas: Map[String, TabularSchema],
                                  params: OperatorParameters,
                                  operatorSchemaManager: OperatorSchemaManager): Unit = {
    if(inputSchemas.nonEmpty) {
      // Uses the first input's schema, since the operator has one table input.
      val inputSchema = inputSchemas.values.iterator.next()
      // With no defined columns, the output schema is left as it was.
      if (inputSchema.getDefinedColumns.nonEmpty) {
        val colDefs = UnpivotOutputSchema.getColumnDefs(params, inputSchema)
        val outputSchema = TabularSchema(colDefs)
        operatorSchemaManager.setOutputSchema(outputSchema)
      }
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: DBTable,
                                     visualFactory: VisualModelFactory): CompositeVisualModel = {
    val model = new CompositeVisualModel
    model.addVisualModel(AddendumWriter.OUTPUT_DISPLAY_NAME, visualFactory.createDBTableVisualization(output))
    // Reads the summary HTML as a String from the output's addendum. The runtime builds that
    // addendum with AddendumWriter.createStandardAddendum.
    val summaryStr = output.addendum.get(AddendumWriter.summaryKey).get.asInstanceOf[String]
    model.addVisualModel(AddendumWriter.SUMMARY_DISPLAY_NAME, new HtmlVisualModel(summaryStr))
    model
  }

}


/**
 * Runs the unpivot inside the database with SQL and returns a handle to the new table or view,
 * without reading any rows.
 */
class UnpivotPivotDBRuntime extends DBRuntime[DBTable, DBTable] {

  override def onExecution(context: DBExecutionContext,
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

    // Drops a table and a view of that name in two separate statements, each with cascade.
    // Failures are only reported to the listener, so a missing object does not stop the run.
    if(dropIfExists) {
      val stmtTable = connection.createStatement()
      try{
        listener.notifyMessage("Dropping table if it exists")
        stmtTable.execute(generator.getDropTableIfExistsSQL(fullOutputName, cascade = true))
      } catch {
        case e: Exception =>
          listener.notifyMessage(s"""A table of the name $fullOutputName""" + "exists")
      }
      finally{
        stmtTable.close()
      }
      val stmtView = connection.createStatement()
      try{
        listener.notifyMessage("Dropping view if it exists")
        stmtView.execute(generator.getDropViewIfExistsSQL(fullOutputName, cascade = true))
      } catch {
        case e: Exception =>
          listener.notifyMessage(s"""A view of the name $fullOutputName""" + "exists")
      }
      finally{
        stmtView.close()
      }
    } else {
      // WHERE 1 = 0 returns no rows, so the query only checks that the name resolves.
      val existsSQL = s"SELECT 1 FROM $fullOutputName" + " WHERE 1 = 0"
      // The query only succeeds if the output table or view already exists
      val statement = connection.createStatement()
      val outputExists = try {
        statement.execute(existsSQL)
        true
      } catch {
        // Any exception counts as "output does not exist".
        case e: Exception => false
      } finally {
        statement.close()
      }
      if (outputExists) {
        // Thrown before any create statement runs, so an existing output is never overwritten
        // while Drop If Exists is off.
        throw new Exception("Output table or view already exists. Set “Drop If Exists” to “Yes” or change " +
          s"output location (output table: $outputSchemaName.$tableName).")
      }
    }

    val columnsToUnpivot = UnpivotUtil.getColumnsToUnpivot(params)
    val varColName = params.getStringValue(UnpivotUtil.COLUMN_NAME_VARIABLE_KEY)
    val valueColName = params.getStringValue(UnpivotUtil.COLUMN_NAME_VALUE_KEY)
    // Passthrough columns keep the input order and include every column not being unpivoted. The
    // match is an exact string comparison on names.
    val passthrough = input.tabularSchema.getDefinedColumns.filter(colDef => !columnsToUnpivot.contains(colDef.columnName)).map(_.columnName)

    val createTableSQL =
      generator.dbType match {
        // Two unnest calls over arrays of equal length in one select list are expanded side by
        // side. For columns a and b this gives the rows ('a', a) and ('b', b) for each input row,
        // with passthrough values repeated.
        case DatabaseType.postgres | DatabaseType.greenplum | DatabaseType.hawq =>
          val sqlStatement =
            s"""
             ${passthrough.map(generator.quoteIdentifier).mkString(",")},
            unnest(array[${columnsToUnpivot.map(singleQuoteName).mkString(",")}]) AS ${generator.quoteIdentifier(varColName)},
            unnest(array[${columnsToUnpivot.map(generator.quoteIdentifier).mkString(",")}]) AS ${generator.quoteIdentifier(valueColName)}
            """
          // The generated list is passed as the select columns, followed by the quoted input
          // table, the output name and the view flag.
          generator.getCreateTableOrViewAsSelectSQL(
            sqlStatement,
            generator.quoteObjectName(input.schemaName, input.tableName),
            fullOutputName,
            isView
          )
        case DatabaseType.oracle =>

          // Oracle's UNPIVOT clause is appended after "SELECT * FROM input", so the passthrough
          // columns come through the star. By default it leaves out rows whose value is null.
          val sqlStatement =
            s"""
              unpivot
            (
              ${generator.quoteIdentifier(valueColName)}
            for ${generator.quoteIdentifier(varColName)} in (${columnsToUnpivot.map(generator.quoteIdentifier).mkString(",")})
            )
             """
          generator.getCreateTableOrViewAsSelectSQL(
            fromColumnList = "*",
            fromTable = generator.quoteObjectName(input.schemaName, input.tableName),
            toTable = fullOutputName,
            remainder = sqlStatement,
            createView = isView
          )
        case DatabaseType.sqlserver =>
          // SELECT INTO creates the output table directly. UNPIVOT needs the table alias P, and
          // like Oracle it skips null values.
          s"""
         SELECT ${passthrough.map(generator.quoteIdentifier).mkString(",")},${generator.quoteIdentifier(varColName)},${generator.quoteIdentifier(valueColName)}
         INTO $fullOutputName
         FROM ${generator.quoteObjectName(input.schemaName, input.tableName)}
         UNPIVOT
          (${generator.quoteIdentifier(valueColName)} FOR ${generator.quoteIdentifier(varColName)} IN
            (${columnsToUnpivot.map(generator.quoteIdentifier).mkString(",")})
            ) P;
             """

        case DatabaseType.teradata =>
          // Wraps the UNION ALL in derived table x. WITH DATA fills the new table as well as
          // defining it.
          s"""
         CREATE TABLE  $fullOutputName as (
              SELECT ${passthrough.map(generator.quoteIdentifier).map(x => s"x.$x").mkString(",")}, x.${generator.quoteIdentifier(varColName)}, x.${generator.quoteIdentifier(valueColName)}
               FROM (
                ${fullUnionAllString(columnsToUnpivot, varColName, valueColName, generator, passthrough, generator.quoteObjectName(input.schemaName, input.tableName))}
                 )x
                  ) WITH DATA;
             """
        case DatabaseType.mysql | DatabaseType.mariadb =>
          // MySQL and MariaDB accept CREATE TABLE followed directly by a SELECT, with no AS or
          // parentheses.
          s"""
         CREATE TABLE $fullOutputName
              SELECT ${passthrough.map(generator.quoteIdentifier).map(x => s"x.$x").mkString(",")}, x.${generator.quoteIdentifier(varColName)}, x.${generator.quoteIdentifier(valueColName)}
               FROM (
                ${fullUnionAllString(columnsToUnpivot, varColName, valueColName, generator, passthrough, generator.quoteObjectName(input.schemaName, input.tableName))}
                 )x
                  ;
             """
        case DatabaseType.hive | DatabaseType.hive2 =>
          // Hive creates the table straight from the UNION ALL, with no outer select.
          s"""
         CREATE TABLE $fullOutputName AS
                ${fullUnionAllString(columnsToUnpivot, varColName, valueColName, generator, passthrough, generator.quoteObjectName(input.schemaName, input.tableName))}
         """
        case _ =>
          /*Generic union-based SQL for all other databases*/
          s"""
         CREATE TABLE  $fullOutputName as (
              SELECT ${passthrough.map(generator.quoteIdentifier).map(x => s"x.$x").mkString(",")}, x.${generator.quoteIdentifier(varColName)}, x.${generator.quoteIdentifier(valueColName)}
               FROM (
                ${fullUnionAllString(columnsToUnpivot, varColName, valueColName, generator, passthrough, generator.quoteObjectName(input.schemaName, input.tableName))}
                 )x
                  );
             """
      }

    val stmt = connectionInfo.connection.createStatement()
    // Runs the whole unpivot as one statement and closes it even when it fails. The exception
    // still propagates.
    try stmt.execute(createTableSQL) finally stmt.close()

    val outputTabularSchema = TabularSchema(UnpivotOutputSchema.getColumnDefs(params, input.tabularSchema))
    // Takes the type name of the last output column and reports it as the value column's type in
    // the summary.
    val columnValueType = outputTabularSchema.getDefinedColumns.last.columnType.name
    val messageList = UnpivotUtil.createMessageList(columnsToUnpivot, valueColName, columnValueType)
    val finalMessage = HtmlTabulator.format(messageList) + s"The output of the operator is stored at <br/>$fullOutputName"
    val addendum = AddendumWriter.createStandardAddendum(finalMessage)
    // The returned table describes the created output with the schema computed here, not one read
    // back from the database. Only the PostgreSQL-like and Oracle statements can create a view;
    // the others always create a table.
    val createdView = isView && Seq(DatabaseType.postgres, DatabaseType.greenplum, DatabaseType.hawq,
      DatabaseType.oracle).contains(generator.dbType)
    new DBTableDefault(outputSchemaName, tableName, outputTabularSchema, createdView, connectionInfo.name, connectionInfo.url, addendum)
  }

  /**
    * Unpivots by combining one SELECT per column with UNION ALL.
    */
  def fullUnionAllString(columnsToUnpivot: Seq[String],
                         varColName: String,
                         valueColName: String,
                         generator: SQLGenerator,
                         passthrough: Seq[String],
                         inputTable: String): String = {
    // Each column adds one SELECT, so for 10 input rows and 3 columns the union yields 30 rows.
    // Null values are kept, unlike the UNPIVOT forms. An empty column list gives an empty string.
    columnsToUnpivot.map(unionAllString(_, varColName, valueColName, generator, passthrough, inputTable)).mkString(" UNION ALL ")
  }

  /**
   * Builds one branch of the union: the passthrough columns, the column's name as a string
   * literal, and the column's values renamed to the value column.
   */
  def unionAllString(colName: String,
                     varColName: String,
                     valueColName: String,
                     generator: SQLGenerator,
                     passthrough: Seq[String],
                     inputTable: String): String = {
    s"""
    SELECT ${passthrough.map(generator.quoteIdentifier).mkString(",")}, ${singleQuoteName(colName)} as ${generator.quoteIdentifier(varColName)} , ${generator.quoteIdentifier(colName)}  as ${generator.quoteIdentifier(valueColName)}
    FROM $inputTable """
  }

  /**
   * Wraps the name in single quotes and doubles any embedded quote, so it's becomes 'it''s'. This
   * makes the column name usable as a SQL string literal rather than an identifier.
   */
  def singleQuoteName(colName: String): String = s"'${colName.replace("'", "''")}'"

}
