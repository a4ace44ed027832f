package com.vellavio.plugin.transformations.CorrelationFilter

import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.DownTrapezium
import com.vellavio.plugin.core.icon.OperatorIcon
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.templates.SparkDataFrameRuntime
import com.vellavio.plugin.core.spark.utils.BadDataReportingUtils
import com.vellavio.plugin.core.spark.utils.MLlibUtils
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.AddendumWriter
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.core.utils.HtmlTabulator
import com.vellavio.plugin.core.utils.SparkParameterUtils
import com.vellavio.plugin.core.visualization.VisualModel
import com.vellavio.plugin.core.visualization.VisualModelFactory
import com.vellavio.plugin.core.OperatorSignature
import CorrelationFilterUtil._
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.Row

import scala.collection.mutable.HashMap
import scala.collection.mutable.HashSet

class CorrelationFilterHDSignature extends OperatorSignature[CorrelationFilterHDGUINode, CorrelationFilterHDRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Correlation Filter (HD)",
      category = OperatorCategories.TRANSFORM,
      authorOption = Some("Alex Sample"),
      versionOption = 1,
      helpURLOption = Some(com.vellavio.plugin.common.HelpLinks.CorrelationFilter),
      iconNameOption = Some(OperatorIcon("filterCorrelation", DownTrapezium)),
      shortDescriptionOption = Some(CorrelationHelpText)
    )
  }
}

class CorrelationFilterHDGUINode extends SparkDataFrameGUINode[CorrelationFilterHDJob] {

  /**
    * Defines the custom dialog you will use to capture the required parameter values.
    */
  override def onPlacement(operatorDialog: OperatorDialog, operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    addCorrelationFilterParameters(operatorDialog)

    operatorDialog.addRadioButtons(
      id = CORRELATION_TYPE,
      label = "Correlation Method",
      options = scala.collection.Seq(CORR_PEARSON, CORR_SPEARMAN),
      defaultSelection = CORR_PEARSON
    )

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog,
      5, 3 * 1024, 3 * 1024, 1, "MEMORY_AND_DISK")
  }

  override def defineEntireOutputSchema(inputSchema: TabularSchema, params: OperatorParameters): TabularSchema = {
    getOutputTabularSchema(inputSchema, params)
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    handleCorrelationFilterInputOrParameterChange(inputSchemas, params,
      operatorSchemaManager, super.updateOutputSchema)
  }

  /**
    * This will provide the operator's output visualization to be displayed on the GUI after the flow has been run.
    */
  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    handleCorrelationFilterOnOutputVisualization(params, Right(output), visualFactory)
  }
}

class CorrelationFilterHDRuntime extends SparkDataFrameRuntime[CorrelationFilterHDJob]

class CorrelationFilterHDJob extends SparkDataFrameJob with Serializable {
  override def transformWithAddendum(params: OperatorParameters,
                                     dataFrame: org.apache.spark.sql.DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (org.apache.spark.sql.DataFrame, Map[String, AnyRef]) = {
    val columnsToCorrelate = getColumnsToCorrelate(params)
    val depCol: String = getDependentColumn(params)
    val threshold = getThreshold(params)

    val isPassthrough = CorrelationFilterUtil.isPassthrough(params)

    val columnLimit = getColumnLimitNumber(params)

    val corrType = getCorrelationType(params)
    val inputSchema: TabularSchema = sparkUtils.convertSparkSQLSchemaToTabularSchema(dataFrame.schema)

    val storageLevel = getStorageLevel(params)
    //Keep only the columns we are interested in
    val colNamesForCorr: Array[String] = Array(depCol) ++ columnsToCorrelate
    val colsForCorr = colNamesForCorr.map(name => dataFrame.col(name))
    val dfFiltered = dataFrame.select(colsForCorr: _*)

    // Correlations use only rows with no null in the dependent or filtered columns. The other
    // input columns do not cause a row to be skipped.
    val (dfFilteredNullsRemoved, nullsMsg) = BadDataReportingUtils.filterNullDataAndReportGeneral(
      (row: Row) => row.anyNull, dfFiltered, params, sparkUtils, "(before computing correlations, due to null values)")
    //Convert the DataFrame[Row] to an RDD of special Vector type needed for correlations

    val RDDVectors = dfFilteredNullsRemoved.rdd
      .map(row => MLlibUtils.rowToDoubleVector(row))
      .persist(storageLevel)

    // The RDD is persisted because isEmpty runs a job and corr runs another over the same data.
    // Failing here gives a clear message when null filtering removed every row.
    if (RDDVectors.isEmpty()) {
      RDDVectors.unpersist()
      throw new OperatorFailedException(
        "Correlations cannot be computed because all rows were skipped " +
          "(rows with null values in 'Columns to Filter' or 'Dependent Variable')")
    }

    val colNamesIndexMap: Map[String, Int] = colNamesForCorr.zipWithIndex.toMap
    //Build the correlation matrix

    val corrMatrix = {
      if(CORR_PEARSON == corrType)
        Statistics.corr(RDDVectors, "pearson")
      else if (CORR_SPEARMAN == corrType)
        Statistics.corr(RDDVectors, "spearman")
      else
        // Reached only for an unrecognised type; MLlib then uses its default method.
        Statistics.corr(RDDVectors)
    }
    RDDVectors.unpersist()

    //To start the greedy approach, we first sort the columns by their correlation coefficient with the dependent variable

    // Build a sorted list of columns (along with their correlation values)
    // from most correlated to the dep. var. to the least
    var depCorrValues = List.newBuilder[(String, Double)]
    // Starts at 1 because index 0 of the matrix is the dependent column, placed first in
    // colNamesForCorr. Row 0 therefore holds each column's correlation with it.
    for (i <- 1 to columnsToCorrelate.length)
      depCorrValues += ((colNamesForCorr(i), corrMatrix(0, i)))
    // Ranks by absolute value, so a strong negative correlation counts as much as a positive one.
    // For example, -0.9 sorts ahead of 0.5. sortWith is stable, so ties keep their selection
    // order.
    val sortedDepListWithCorr = depCorrValues.result().sortWith((x, y) => Math.abs(x._2).compareTo(Math.abs(y._2)) > 0)
    val sortedDepList = sortedDepListWithCorr.map(element => element._1)

    // Select the best columns
    // As one iterates over this view, the columns get progressively less correlated to the dep. var.
    val columnsToCorrSorted = sortedDepList.view.zipWithIndex
    // maps a column  to be removed to the (column,corr value) pair that caused its removal
    val deadColumns = HashMap.empty[String, (String, Double)]
    //Columns that meet the correlation criteria
    val liveColumns = HashSet.empty[String]
    var currentColumn = ""

    // Use exceptions to break from nested loop
    object AllDone extends Exception { }
    try {
      for ((columnNameOne, i) <- columnsToCorrSorted) {
        if (currentColumn.isEmpty) {
          currentColumn = columnNameOne
        }
        // Each name occurs once, so a column is judged live only when the loop reaches the next
        // one. By then every earlier column has had its chance to remove it.
        if (!currentColumn.equals(columnNameOne)) {
          if (!deadColumns.contains(currentColumn)) {
            //We have finished adding correlations for currentColumn
            //This column can be added to the valid list, if needed
            liveColumns.add(currentColumn)
          }
          currentColumn = columnNameOne
        }
        //Edge case, at the last column
        //Last column can be kept if it has not already been removed
        if (columnNameOne == columnsToCorrSorted.last._1 && !deadColumns.contains(columnNameOne)) {
          liveColumns.add(columnNameOne)
        }
        //If we have a column limit, check if we have reached it
        if (columnLimit > 0 && liveColumns.size == columnLimit) {
          throw AllDone
        }
        //Skip this column if it is already marked for deletion
        if (!deadColumns.contains(columnNameOne)) {
          //Check all the pairwise correlations against this columnName
          //We can skip columns that we have already seen earlier in the
          //loop, or columns that are marked for deletion
          for ((columnNameTwo, j) <- columnsToCorrSorted) {
            // Only later columns (those less correlated with the dependent variable) can be
            // removed, so of each correlated pair the stronger predictor survives. For example,
            // with dependent correlations A 0.8 and B 0.6, corr(A,B)=0.95 and threshold 0.9, B is
            // removed with (A, 0.95).
            if (i < j && !deadColumns.contains(columnNameTwo)) {
              // The matrix is in colNamesForCorr order, not sorted order, so positions go through
              // colNamesIndexMap.
              val corrValue = corrMatrix(colNamesIndexMap(columnNameOne), colNamesIndexMap(columnNameTwo))
              if (Math.abs(corrValue) >= threshold)
                // Only the first surviving column that exceeds the threshold is recorded, because
                // dead columns are skipped above.
                deadColumns += columnNameTwo -> (columnNameOne, corrValue)
            }
          }
        }
      }
    }
    catch {
      // Stopping early is the only exit this handler swallows; any other exception still
      // propagates.
      case AllDone =>
    }
    val corColumnsToKeep: Seq[String] = sortedDepListWithCorr
      .filter(item => liveColumns.contains(item._1))
      .map(item => item._1)
      // The last pass can add two live columns at once, so the limit is kept here, in ranked order.
      .take(if (columnLimit > 0) columnLimit else liveColumns.size)

    // Counts only the correlated columns kept, not the dependent column or passthrough columns.
    val totalNumberColumnsLeft = corColumnsToKeep.size
    // The dependent column is always kept in the output.
    var columnsToKeep = corColumnsToKeep :+ depCol

    if (isPassthrough) {
      //In passthough mode, we keep all the columns are not to be correlated

      columnsToKeep = columnsToKeep ++ inputSchema
        .getDefinedColumns
        .filterNot(colDef => columnsToCorrelate.contains(colDef.columnName) || depCol.equals(colDef.columnName))
        .map(_.columnName)
    }

    //Preserve original column order
    columnsToKeep = inputSchema
      .getDefinedColumns
      .filter(colDef => columnsToKeep.contains(colDef.columnName))
      .map(_.columnName)

    // Selects from the original frame, so rows skipped for nulls are still present in the output.
    val finalCols = columnsToKeep.map(name => dataFrame.col(name))

    val finalDF = dataFrame.select(finalCols: _*)

    val correlationInfo = buildAddendumCorrelationInfoJava(sortedDepListWithCorr, columnsToKeep, deadColumns)

    val summaryVisualData = buildAddendumSummaryStart(threshold, columnLimit, totalNumberColumnsLeft, depCol, isPassthrough, inputSchema, columnsToCorrelate, Some(corrType))
    val summaryString = HtmlTabulator.format(summaryVisualData) +
      "<br>" + nullsMsg + "<br>" +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(params))

    val addendum = Map(
      SUMMARY_ADDENDUM_KEY -> summaryString,
      CORRELATION_ADDENDUM_KEY -> correlationInfo
    )

    (finalDF, addendum)
  }
}
