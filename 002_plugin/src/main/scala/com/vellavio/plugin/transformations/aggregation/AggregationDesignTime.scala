/*
 * Defines a Spark batch aggregation operator: its signature metadata, the parameter keys, the
 * aggregation kinds, the design-time GUI node and a runtime that reuses the DataFrame template
 * unchanged. When the operator is placed, onPlacement builds the dialog from checkbox groups, each
 * stored under a key from AggregationParameters, followed by the column-name format dropdown and
 * the Spark options. On every input or parameter change, the node first refreshes the output
 * schema and then checks that some columns are chosen for aggregation and that none of them is
 * also a group-by column. After a run, onOutputVisualization shows the parameter summary that the
 * job left in the output addendum.
 */
package com.vellavio.plugin.transformations.aggregation

import com.vellavio.plugin.common.{HelpLinks, NewNullDataReport}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.icon.{OperatorIcon, UpTrapezium}
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameRuntime}
import com.vellavio.plugin.core.utils.{AddendumWriter, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}

/**
 * Ties the GUI node to the runtime and supplies the palette metadata, including the icon and the
 * HTML description.
 */
class AggregationSignature
  extends OperatorSignature[AggregationGUINode, AggregationRuntime] {

  /**
    * Returns information about the Operator.
    */
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Batch Aggregation",
      OperatorCategories.TRANSFORM,
      None,
      1,
      Some(HelpLinks.BatchAggregation),
      Some(OperatorIcon("aggregationBatch", UpTrapezium)),
      Some("A <b>Transformation Operator</b> that applies standard aggregations to" +
        " an entire set of selected columns, grouping by one or more columns."))
  }
}

/**
 * Each key is the id under which the dialog stores a selection and under which
 * validateColumnSelections reads it back, so both sides must use the same constant.
 */
object AggregationParameters {

  val groupByKey = "groupBy"
  val maxKey = "max"
  val minKey = "min"
  val sumKey = "sum"
  val meanKey = "mean"
  val medianKey = "median"
  val varianceKey = "variance"
  val standardDevKey = "sd"
  val distinctKey = "distinct"
  val columnNameFormatKey = "colFormat"
  val prefixDisplay = "prefix"
  val suffixDisplay = "suffix"
  /**
   * True only when the dropdown value is exactly "suffix", which is also the dialog's default.
   */
  def isSuffix(operatorParameters: OperatorParameters): Boolean = {
    operatorParameters.getStringValue(columnNameFormatKey).equals(suffixDisplay)
  }
  val numberOfPartitionsKey = "partsKey"
  /**
   * Passed to the dialog as the string "1", and the partition field is optional.
   */
  val NUMBER_PARTITIONS_DEFAULT = 1
}

object AggregationAddendumKeys {
  /**
   * The output visualization calls get on this addendum entry, so a run output that lacks it
   * throws NoSuchElementException.
   */
  val parametersOutputKey = "params"
}

/**
 * The name appears only in validation messages and differs from some dialog keys (VARIANCE is
 * "var", not "variance"), so it must not be used as a parameter key.
 */
sealed abstract class TransformationType(val name: String) {
  override def toString = name
}

case object MIN extends TransformationType("min")

case object MAX extends TransformationType("max")

case object MEAN extends TransformationType("mean")

case object SUM extends TransformationType("sum")

case object MEDIAN extends TransformationType("median")

case object VARIANCE extends TransformationType("var")

case object STANDARD_DEVIATION extends TransformationType("sd")

case object DISTINCT extends TransformationType("distinct")

class AggregationGUINode extends SparkDataFrameGUINode[AggregationSparkJob] {
  
  override def onPlacement(operatorDialog: OperatorDialog,
                               operatorDataSourceManager: OperatorDataSourceManager,
                               operatorSchemaManager: OperatorSchemaManager): Unit = {
    // Group-by and distinct accept any column type, while the other aggregations accept numeric
    // columns only; every group is optional here, and the at-least-one rule is enforced in
    // validateColumnSelections.
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.groupByKey,
       "Group By",
       ColumnFilter.All,
      "group", required = false, selectAllByDefault = false)
   operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.maxKey,
       "Find Maximum",
       ColumnFilter.NumericOnly,
      "groupA", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.minKey,
       "Find Minimum",
       columnFilter = ColumnFilter.NumericOnly,
      "groupB", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.sumKey,
      "Calculate Sum",
      columnFilter = ColumnFilter.NumericOnly,
      "groupS", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.meanKey,
       "Calculate Mean",
       ColumnFilter.NumericOnly,
      "groupC", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.varianceKey,
       "Calculate Variance",
       columnFilter = ColumnFilter.NumericOnly,
      "groupE", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.standardDevKey,
       "Calculate Standard Deviation",
       ColumnFilter.NumericOnly,
      "groupF", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.distinctKey,
      "Calculate Number of Distinct (slower)",
      columnFilter = ColumnFilter.All,
      "groupG", required = false, selectAllByDefault = false)
    operatorDialog.addTabularDatasetColumnCheckboxes(AggregationParameters.medianKey,
      "Calculate Median (slower)",
      ColumnFilter.NumericOnly,
      "groupD", required = false, selectAllByDefault = false)
    operatorDialog.addDropdownBox(AggregationParameters.columnNameFormatKey,
      "Column Name Format",
      Seq(AggregationParameters.prefixDisplay, AggregationParameters.suffixDisplay),
      AggregationParameters.suffixDisplay)

    NewNullDataReport.addNullDataReportParameter(operatorDialog)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    // Advanced Spark Configuration
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 2,
      1024, 2048, 5, "MEMORY_AND_DISK",
      List(
        new SparkParameter(
          AggregationParameters.numberOfPartitionsKey, "Number of Partitions",
          AggregationParameters.NUMBER_PARTITIONS_DEFAULT.toString, isRequired = false, isLarge = false
        )))
  }

  override def onInputOrParameterChange(inputSchemas : Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // The schema update runs before validation, so the output schema is refreshed even when the
    // selections are invalid; the status returned is always the one from validation.
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
    validateColumnSelections(params)
  }

  /**
   * Builds the operator status from the selected column names alone, ignoring the first element of
   * each returned pair.
   */
  def validateColumnSelections(operatorParameters: OperatorParameters): OperatorStatus = {
    val (_, min) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.minKey)
    val (_, max) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.maxKey)
    val (_, sum) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.sumKey)
    val (_, mean) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.meanKey)
    val (_, median) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.medianKey)
    val (_, variance) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.varianceKey)
    val (_, standardDev) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.standardDevKey)
    val (_, distinct) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.distinctKey)
    // Only emptiness is tested on the combined selection, so the same column picked for several
    // aggregations is allowed.
    val all = min ++ max ++ sum ++ mean ++ median ++ variance ++ standardDev ++ distinct
    val (_, groupBy) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.groupByKey)
    // check disjoint
    if (all.isEmpty) {
      OperatorStatus(isValid = false, Some("You must select some columns to aggregate."))
    } else {
      val groupSet = groupBy.toSet
      // Without group-by columns no conflict is possible, so any non-empty aggregation choice is
      // valid.
      if (groupSet.isEmpty) {
        OperatorStatus(isValid = true, None)
      } else {
        // Aggregations are checked in the order min, max, mean, sum, median, variance, sd,
        // distinct, and the loop stops at the first conflict. With group-by {a}, mean [a, b] and
        // sum [a], only the mean conflict is reported, and it names "a".
        var i: Iterator[(Array[String], TransformationType)] = Iterator((min, MIN), (max, MAX), (mean, MEAN),
          (sum, SUM), (median, MEDIAN), (variance, VARIANCE), (standardDev, STANDARD_DEVIATION), (distinct, DISTINCT))
        var msgString: Option[String] = None
        while (msgString.isEmpty && i.hasNext) {
          val (aggColumns, transformType) = i.next
          msgString = checkDisjoint(aggColumns, groupSet, transformType.name)
        }
        // Valid exactly when no aggregation overlapped the group-by set.
        OperatorStatus(msgString.isEmpty, msgString)
      }
    }
  }

  /**
   * Returns a message listing the shared columns when the sets intersect, otherwise None;
   * duplicate names collapse because both sides are sets.
   */
  def checkDisjoint(aggColumns: Array[String], groupByColumns: Set[String], name: String): Option[String] = {
    val intersect = aggColumns.toSet.intersect(groupByColumns)
    if (intersect.nonEmpty) {
      Some("Columns selected to calculate  " + name + " includes columns in group by: " + intersect.mkString(" "))
    } else {
      None
    }
  }

  /**
   * Output column definitions come from AggregationSchema, built from the input's defined columns
   * and the current parameters.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters) = {
    AggregationSchema.getOutputColumnDefs(inputSchema.getDefinedColumns, params)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {

    // The stored addendum value is rendered through toString as HTML text.
    val parameterVisualModel = visualFactory.createHtmlTextVisualization(
      output.addendum.get(AggregationAddendumKeys.parametersOutputKey).get.toString
    )
    // Wraps the parameter view in a composite model with a single tab labelled "Parameters",
    // expanding the array as varargs.
    AddendumWriter.createCompositeVisualModel(
      visualFactory,
      output,
      Array(("Parameters", parameterVisualModel)): _*)
  }
}

/**
 * Adds no behaviour to the DataFrame runtime template; the job type parameter selects what runs.
 */
class AggregationRuntime extends SparkDataFrameRuntime[AggregationSparkJob]
