/*
 * Defines the design-time side of a Spark sort operator: a signature that pairs the GUI node with
 * the runtime and supplies the operator's metadata, a GUI node that builds the dialog and
 * validates parameters, and a runtime with no members of its own. The dialog collects up to three
 * sort columns, each with an ascending or descending choice. It also offers a row index option, a
 * null data report option and Spark settings that include a partition count. On each input or
 * parameter change, the node rejects a tertiary column that has no secondary column, and only
 * otherwise refreshes the output schema, whose columns come from
 * SortByMultipleColumnsOutputSchema.
 */
package com.vellavio.plugin.transformations.SortByMultipleColumns

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.icon.{UpTrapezium, OperatorIcon}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameRuntime}
import com.vellavio.plugin.core.utils.{SparkParameterUtils, HdfsParameterUtils, AddendumWriter}
import com.vellavio.plugin.core.visualization.{VisualModelFactory, CompositeVisualModel}
import com.vellavio.plugin.core._
import com.vellavio.plugin.transformations.SortByMultipleColumns.SortByMultipleColumnsUtil

/**
 * Sort Operator Signature
 */
class SortByMultipleColumnsSignature extends OperatorSignature[
  SortByMultipleColumnsGUINode,
  SortByMultipleColumnsRuntime
] {

  /**
   * Return the operator's metadata,
   * "Sort by Multiple Columns" is the name of the operator in the GUI.
   *
   * @return An OperatorMetadata instance that defines the operator's metadata.
   */
  def getMetadata(): OperatorMetadata = new OperatorMetadata(
    "Sort by Multiple Columns",
    OperatorCategories.TRANSFORM,
    Some("Alex Sample"),
    1,
    Some(HelpLinks.SortByMultipleColumns),
    Some(OperatorIcon("sortMultipleColumns", UpTrapezium)),
    Some("""A <b>Transformation Operator</b> that allows users to choose up to 3 columns to sort by and returns a dataset sorted by the column(s) selected. It adds a column “row_number” to enable users to filter out the output based on the sorting results.""")
  )
}

/**
 * Uses the same job type, SortByMultipleColumnsJob, as the runtime at the bottom of this file, and
 * takes every dialog key from SortByMultipleColumnsUtil.
 */
class SortByMultipleColumnsGUINode extends SparkDataFrameGUINode[SortByMultipleColumnsJob] {

  /**
   * Adds the operator's own controls first, then the inherited controls from super.onPlacement,
   * then the Spark options.
   */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // Unlike the secondary and tertiary dropdowns, this call leaves out the trailing false
    // argument, so the primary sort column is the one the user must pick; ColumnFilter.All lets
    // any column type be chosen.
    operatorDialog.addTabularDatasetColumnDropdownBox(SortByMultipleColumnsUtil.COLUMN_TO_SORT_BY_KEY_1,
        "Primary Sort Column", ColumnFilter.All, "main")

    // Each sort order group defaults to ASC, so a column chosen without touching its order sorts
    // ascending.
    operatorDialog.addRadioButtons(SortByMultipleColumnsUtil.ASC_DESC_KEY_1,  "Primary Column Sort Order",
      Seq(SortByMultipleColumnsUtil.ASC, SortByMultipleColumnsUtil.DESC), SortByMultipleColumnsUtil.ASC)

    // secondary and tertiary sort columns are optional
    operatorDialog.addTabularDatasetColumnDropdownBox(SortByMultipleColumnsUtil.COLUMN_TO_SORT_BY_KEY_2,
      "Secondary Sort Column", ColumnFilter.All, "main", false)

    operatorDialog.addRadioButtons(SortByMultipleColumnsUtil.ASC_DESC_KEY_2,  "Secondary Column Sort Order",
      Seq(SortByMultipleColumnsUtil.ASC, SortByMultipleColumnsUtil.DESC), SortByMultipleColumnsUtil.ASC)

    operatorDialog.addTabularDatasetColumnDropdownBox(SortByMultipleColumnsUtil.COLUMN_TO_SORT_BY_KEY_3,
      "Tertiary Sort Column", ColumnFilter.All, "main", false)

    operatorDialog.addRadioButtons(SortByMultipleColumnsUtil.ASC_DESC_KEY_3,  "Tertiary Column Sort Order",
      Seq(SortByMultipleColumnsUtil.ASC, SortByMultipleColumnsUtil.DESC), SortByMultipleColumnsUtil.ASC)

    // Defaults to INDEX_NO, so no index column is requested unless the user picks INDEX_YES.
    operatorDialog.addRadioButtons(SortByMultipleColumnsUtil.ROW_INDEX_KEY, "Create 'row_index' Column",
      Seq(SortByMultipleColumnsUtil.INDEX_YES, SortByMultipleColumnsUtil.INDEX_NO), SortByMultipleColumnsUtil.INDEX_NO)

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    // The partition count is entered as text, and its default is
    // SortByMultipleColumnsUtil.defaultPartitions converted to a string.
    val nbPartitionsParam = new SparkParameter(
      SortByMultipleColumnsUtil.NB_PARTITIONS, "Number of Partitions",
      SortByMultipleColumnsUtil.defaultPartitions.toString, false,
      false
    )

    // The trailing list is how the partition parameter joins the standard Spark options.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(
      operatorDialog, 5,
      3072, 5120,
      1 , "NONE",
      List(nbPartitionsParam)
    )
  }

  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         params: OperatorParameters): Seq[ColumnDef] = {
    // Delegates with the arguments in the reverse order: parameters first, then the input schema.
    SortByMultipleColumnsOutputSchema.defineColumnDefs(params, inputSchema)
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // The two optional columns are compared against the empty string below, which this method
    // treats as no selection.
    val columnToSortBy2 = SortByMultipleColumnsUtil.getColumn2ToSortBy(params)
    val columnToSortBy3 = SortByMultipleColumnsUtil.getColumn3ToSortBy(params)
    // Example: if the secondary column is blank and the tertiary is set, the status is invalid. If
    // both are blank, both are set, or only the secondary is set, the check passes.
    if(columnToSortBy2 == "" && columnToSortBy3 != "") {
      new OperatorStatus(false,
        Some("You can't select a tertiary sort column if secondary sort column is not specified"))
    } else {
      // The output schema is refreshed only on this valid branch, so an invalid combination
      // returns without updating it.
      super.updateOutputSchema(inputSchemas, params, operatorSchemaManager)
      new OperatorStatus(true, None)
    }
  }

  /**
   * Provide a report, or visualization to show once operator finishes running.
   * Uses the AddendumWriter to create a Composite visual model out of tables.
   *
   * @param params operator parameters
   * @param output hdfs tabular data output
   * @param visualFactory visual model factory
   * @return composite visual model made up of text tables.
   */
  override def onOutputVisualization(params: OperatorParameters,
                                      output: HdfsTabularDataset,
                                      visualFactory: VisualModelFactory): CompositeVisualModel = {
    // Builds the post-run report from the output dataset alone, and params is not used.
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }

}

/**
 * Adds no members, so running the job is left entirely to SparkDataFrameRuntime typed with
 * SortByMultipleColumnsJob.
 */
class SortByMultipleColumnsRuntime extends SparkDataFrameRuntime[SortByMultipleColumnsJob]
