/*
 * Serves both the database and the Hadoop versions of the Correlation Filter. Before a run, it
 * reads the dialog values, rejects a dependent variable that is also a column to filter, and
 * predicts the output schema. After the run it builds the two addendum parts: summary rows and one
 * correlation row per filtered column. At display time it shows those parts beside the output,
 * found by their addendum keys. The builders and handleCorrelationFilterOnOutputVisualization must
 * agree on those keys and on the five-column row shape.
 */
package com.vellavio.plugin.transformations.CorrelationFilter

import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{DBTable, HdfsTabularDataset, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.utils.{HtmlTabulator, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorParameters, OperatorStatus}
import org.apache.spark.storage.StorageLevel

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * What the Correlation Filter (DB) and (HD) share: the dialog and its getters, the output schema, the
 * check of the selections, the addendum and the output visualization.
 */
object CorrelationFilterUtil {
  val CorrelationHelpText: String = "A <b>Data Transformation Operator</b> that removes redundant predictors: of each " +
    "pair of 'Columns to Filter' whose correlation reaches the threshold in absolute value, it keeps the column " +
    "more correlated with the dependent variable."

  val COLUMNS_TO_FILTER = "columnsToFilter"
  val DEPENDENT_COLUMN = "dependentColumn"
  val THRESHOLD = "correlationThreshold"
  val COLUMN_LIMIT = "columnLimit"
  val PASSTHROUGH = "passthrough"
  /**
   * The dialog built by addCorrelationFilterParameters has no box under this id; CORR_PEARSON and
   * CORR_SPEARMAN are the two method names.
   */
  val CORRELATION_TYPE = "correlationType"
  val CORR_PEARSON = "Pearson"
  val CORR_SPEARMAN = "Spearman"

  /**
   * The run stores its summary and correlation rows under these keys, and the output visualization
   * reads them back by the same keys.
   */
  val SUMMARY_ADDENDUM_KEY = "summary"
  val CORRELATION_ADDENDUM_KEY = "correlationInfo"

  def addCorrelationFilterParameters(operatorDialog: OperatorDialog): Unit = {
    operatorDialog.addTabularDatasetColumnCheckboxes(COLUMNS_TO_FILTER, "Columns to Filter", ColumnFilter.NumericOnly,
      "main")
    operatorDialog.addTabularDatasetColumnDropdownBox(DEPENDENT_COLUMN, "Dependent Variable", ColumnFilter.NumericOnly,
      "main")
    // The threshold lies in (0, 1] and defaults to 0.8; it is compared with the absolute
    // correlation.
    operatorDialog.addDoubleBox(THRESHOLD, "Correlation Threshold", 0, 1, inclusiveMin = false, inclusiveMax = true, 0.8)
    // 0 means no limit, and buildAddendumSummaryStart shows it as "none".
    operatorDialog.addIntegerBox(COLUMN_LIMIT, "Maximum Number of Columns to Keep (0 for no limit)", 0, Int.MaxValue, 0)
    operatorDialog.addDropdownBox(PASSTHROUGH, "Pass Through Other Columns", Seq("Yes", "No"), "No")
  }

  def getColumnsToCorrelate(params: OperatorParameters): Array[String] =
    params.getTabularDatasetSelectedColumns(COLUMNS_TO_FILTER)._2

  def getDependentColumn(params: OperatorParameters): String = params.getTabularDatasetSelectedColumn(DEPENDENT_COLUMN)._2

  def getThreshold(params: OperatorParameters): Double = params.getDoubleValue(THRESHOLD)

  def isPassthrough(params: OperatorParameters): Boolean = params.getStringValue(PASSTHROUGH) == "Yes"

  def getColumnLimitNumber(params: OperatorParameters): Int = params.getIntValue(COLUMN_LIMIT)

  def getCorrelationType(params: OperatorParameters): String = params.getStringValue(CORRELATION_TYPE)

  def getStorageLevel(params: OperatorParameters): StorageLevel =
    // With no storage level set the result is StorageLevel.NONE; otherwise the name is parsed.
    SparkParameterUtils.getStorageLevel(params).fold(StorageLevel.NONE)(StorageLevel.fromString)

  /** Every column that may stay, in input order: which of the columns to filter stay is known only after the run. */
  def getOutputTabularSchema(inputSchema: TabularSchema, params: OperatorParameters): TabularSchema = {
    // The dependent column is always in the set. With passthrough every input column stays;
    // otherwise only the selected columns and the dependent one stay, in input order. For example,
    // input a, b, c, y, filtering a and b against y without passthrough, gives a, b, y.
    val selected = getColumnsToCorrelate(params).toSet + getDependentColumn(params)
    TabularSchema(inputSchema.getDefinedColumns.filter(c => isPassthrough(params) || selected(c.columnName)))
  }

  def handleCorrelationFilterInputOrParameterChange(
      inputSchemas: Map[String, TabularSchema], params: OperatorParameters, operatorSchemaManager: OperatorSchemaManager,
      updateOutputSchema: (Map[String, TabularSchema], OperatorParameters, OperatorSchemaManager) => Unit): OperatorStatus = {
    val dependent = getDependentColumn(params)
    // The check runs before updateOutputSchema, so an invalid selection returns without updating
    // the output schema.
    if (getColumnsToCorrelate(params).contains(dependent)) {
      OperatorStatus(isValid = false, Some(s"The dependent variable $dependent cannot also be a column to filter."))
    } else {
      updateOutputSchema(inputSchemas, params, operatorSchemaManager)
      OperatorStatus(isValid = true, None)
    }
  }

  /**
   * One row per column to filter, most correlated with the dependent variable first: its correlation with it, and
   * for a removed column the column that removed it and their correlation.
   */
  def buildAddendumCorrelationInfoJava(sortedDepListWithCorr: Seq[(String, Double)], columnsToKeep: Seq[String],
                                       deadColumns: mutable.Map[String, (String, Double)]): java.util.List[java.util.List[String]] =
    // deadColumns is checked first. A column it does not hold is "Kept" when it is in
    // columnsToKeep, and otherwise was cut by the column limit. For example, ("z", 0.5) removed by
    // ("x", 0.85) gives z, 0.5, Removed, x, 0.85. Every row has five entries, one per
    // visualization header.
    new java.util.ArrayList(sortedDepListWithCorr.map { case (column, corr) =>
      val fate = deadColumns.get(column).map { case (by, value) => Seq("Removed", by, value.toString) }
        .getOrElse(if (columnsToKeep.contains(column)) Seq("Kept", "", "") else Seq("Removed (column limit)", "", ""))
      // Rows are built as Java lists because the visualization casts the stored value to
      // java.util.List[java.util.List[String]].
      new java.util.ArrayList((Seq(column, corr.toString) ++ fate).asJava): java.util.List[String]
    }.asJava)

  def buildAddendumSummaryStart(threshold: Double, columnLimit: Int, totalNumberColumnsLeft: Int, depCol: String,
                                isPassthrough: Boolean, inputSchema: TabularSchema, columnsToCorrelate: Seq[String],
                                correlationType: Option[String]): Seq[Seq[String]] = {
    // These are the input columns that are neither the dependent column nor a column to filter;
    // they are listed only when passed through.
    val others = inputSchema.getDefinedColumns.map(_.columnName).filterNot(c => c == depCol || columnsToCorrelate.contains(c))
    // A missing correlation type adds no method row. The removed count is the number to filter
    // minus the number kept: 10 to filter with 6 kept gives 4.
    correlationType.map(t => Seq("Correlation method", t)).toSeq ++ Seq(
      Seq("Dependent variable", depCol),
      Seq("Correlation threshold", threshold.toString),
      Seq("Column limit", if (columnLimit > 0) columnLimit.toString else "none"),
      Seq("Columns to filter", columnsToCorrelate.size.toString),
      Seq("Columns kept", totalNumberColumnsLeft.toString),
      Seq("Columns removed", (columnsToCorrelate.size - totalNumberColumnsLeft).toString),
      Seq("Other columns passed through", if (isPassthrough) others.mkString(", ") else "none"))
  }

  def handleCorrelationFilterOnOutputVisualization(params: OperatorParameters,
                                                   output: Either[DBTable, HdfsTabularDataset],
                                                   visualFactory: VisualModelFactory): VisualModel = {
    val model = new CompositeVisualModel
    // The DB table and the HDFS dataset each get their own output visualization, chosen by the
    // Either's side.
    model.addVisualModel("Output", output.fold(visualFactory.createDBTableVisualization,
      visualFactory.createTabularDatasetVisualization))
    val addendum = output.fold(_.addendum, _.addendum)
    model.addVisualModel("Summary", HtmlVisualModel(addendum(SUMMARY_ADDENDUM_KEY).toString))
    val correlations = addendum(CORRELATION_ADDENDUM_KEY).asInstanceOf[java.util.List[java.util.List[String]]]
    // The five headers match the five entries of each row from buildAddendumCorrelationInfoJava.
    model.addVisualModel("Correlations", HtmlVisualModel(HtmlTabulator.format(
      Seq("Column", "Correlation with " + getDependentColumn(params), "Result", "Removed by", "Correlation with it") +:
        correlations.asScala.map(_.asScala))))
    model
  }
}
