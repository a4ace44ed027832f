/*
 * Defines the unpivot parameter dialog and derives the unpivoted output columns.
 * addUnPivotParameters registers three parameters under the keys below.
 * handleUnpivotInputOrParameterChange reads them back, rejects an empty selection or clashing
 * column names, and only then calls the supplied updateOutputSchema.
 * UnpivotOutputSchema.getColumnDefs works out the resulting columns from the same parameters, and
 * createMessageList turns the choices into a summary table.
 */
package com.vellavio.plugin.transformations.Unpivot

import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.{OperatorParameters, OperatorStatus}

/** The dialog, getters, checks and addendum shared by Unpivot (HD) and Unpivot (DB). */
object UnpivotUtil {
  /**
   * The dialog, getColumnsToUnpivot and getColumnDefs all look parameters up by these strings, so
   * each key must stay identical everywhere it is used.
   */
  val COLUMNS_TO_UNPIVOT_KEY = "columnsToUnpivot"
  val COLUMN_NAME_VARIABLE_KEY = "variableColumnName"
  val COLUMN_NAME_VALUE_KEY = "valueColumnName"

  val UnPivotHelpText: Option[String] = Some("A <b>Transformation Operator</b> that turns the selected columns " +
    "into rows: each input row gives one row per selected column, holding the columns that are kept, the name of " +
    "the selected column (variable) and its value.")

  def addUnPivotParameters(operatorDialog: OperatorDialog): Unit = {
    operatorDialog.addTabularDatasetColumnCheckboxes(COLUMNS_TO_UNPIVOT_KEY, "Columns to Unpivot", ColumnFilter.All,
      "main")
    // The variable column defaults to variable; its pattern is a character class that excludes the
    // double quote.
    operatorDialog.addStringBox(COLUMN_NAME_VARIABLE_KEY, "Name of the Variable Column", "variable", "[^\"]+",
      required = true)
    operatorDialog.addStringBox(COLUMN_NAME_VALUE_KEY, "Name of the Value Column", "value", "[^\"]+", required = true)
  }

  def getColumnsToUnpivot(params: OperatorParameters): Seq[String] =
    params.getTabularDatasetSelectedColumnNames(COLUMNS_TO_UNPIVOT_KEY).toSeq

  /** Checks the selection and the new column names, then lets updateOutputSchema set the output schema. */
  def handleUnpivotInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                          params: OperatorParameters,
                                          operatorSchemaManager: OperatorSchemaManager,
                                          updateOutputSchema: (Map[String, TabularSchema], OperatorParameters,
                                            OperatorSchemaManager) => Unit): OperatorStatus = {
    val columnsToUnpivot = getColumnsToUnpivot(params)
    val newNames = Seq(params.getStringValue(COLUMN_NAME_VARIABLE_KEY), params.getStringValue(COLUMN_NAME_VALUE_KEY))
    // Kept names come only from the first input schema, if there is one. With no input, keptNames
    // is empty and only the two new names are compared with each other.
    val keptNames = inputSchemas.values.headOption.toSeq.flatMap(_.getDefinedColumns.map(_.columnName))
      .filterNot(columnsToUnpivot.contains)
    if (columnsToUnpivot.isEmpty) {
      OperatorStatus(isValid = false, Some("Select at least one column to unpivot."))
    } else if (newNames.distinct.size < 2 || newNames.exists(keptNames.contains)) {
      OperatorStatus(isValid = false, Some("The names of the variable and value columns must differ from each other " +
        "and from the columns that are kept."))
    } else {
      // The schema is updated only after both checks pass; an invalid status leaves it untouched.
      updateOutputSchema(inputSchemas, params, operatorSchemaManager)
      OperatorStatus(isValid = true)
    }
  }

  /**
   * Each inner Seq is one table row, a bold HTML label followed by its value.
   */
  def createMessageList(columnsToUnpivot: Seq[String], valueColumnName: String,
                        valueColumnType: String): Seq[Seq[String]] = Seq(
    Seq("<b>Columns Unpivoted:</b>", columnsToUnpivot.mkString(", ")),
    Seq("<b>Value Column:</b>", valueColumnName),
    Seq("<b>Value Column Type:</b>", valueColumnType))
}

object UnpivotOutputSchema {
  /**
   * Only these four types count as numeric; any other type among the unpivoted columns prevents a
   * Double value column.
   */
  private val numericTypes = Set(ColumnType.Int, ColumnType.Long, ColumnType.Float, ColumnType.Double)

  /**
   * The kept columns in input order, the variable column (text) and the value column: Double when every
   * unpivoted column is numeric, DateTime when every one is a date, text otherwise.
   */
  def getColumnDefs(params: OperatorParameters, inputSchema: TabularSchema): Seq[ColumnDef] = {
    val columnsToUnpivot = UnpivotUtil.getColumnsToUnpivot(params)
    // partition keeps input order on both sides, so the kept columns come out in their input
    // order.
    val (unpivoted, kept) = inputSchema.getDefinedColumns.partition(c => columnsToUnpivot.contains(c.columnName))
    val types = unpivoted.map(_.columnType).toSet
    val valueType =
      // nonEmpty is needed because the empty set is a subset of everything and would give Double.
      // Examples: Int and Double give Double, Int and DateTime give String, and DateTime alone
      // gives DateTime.
      if (types.nonEmpty && types.subsetOf(numericTypes)) ColumnType.Double
      else if (types == Set(ColumnType.DateTime)) ColumnType.DateTime
      else ColumnType.String
    // The variable column holds column names, so it is always String whatever the value type.
    kept ++ Seq(ColumnDef(params.getStringValue(UnpivotUtil.COLUMN_NAME_VARIABLE_KEY), ColumnType.String),
      ColumnDef(params.getStringValue(UnpivotUtil.COLUMN_NAME_VALUE_KEY), valueType))
  }
}
