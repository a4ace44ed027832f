/*
 * Runs a one-sample t-test on each selected numeric column against a mean the user enters, as a
 * Spark operator. The signature supplies the operator's metadata, and the GUI node builds the
 * dialog and declares the output schema. The job drops rows with nulls and folds the remaining
 * rows into one MultivariateOnlineSummarizer in a single pass. It then hands that summary to
 * SingleSampleTTest, which produces per-column statistics rows and test-result rows. The results
 * become the output DataFrame, while the statistics are written as a separate sample dataset
 * referenced in the addendum.
 */
package com.vellavio.plugin.stats.ttests

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core.io.{OperatorSchemaManager, TabularSchema, HdfsTabularDataset}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameRuntime, SparkDataFrameJob, SparkDataFrameGUINode}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{Square, OperatorIcon}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{ VisualModelFactory, VisualModel}
import com.vellavio.plugin.stats.statsCommon.StatsUtils
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer

import org.apache.spark.sql.{DataFrame, Row}

object SingleSampleTTestConstants {
  /**
   * These ids connect the dialog entries added in onPlacement to the lookups in
   * transformWithAddendum, so both sides must use the same constant.
   */
  val sampleColParamId = "col1"
  val knownMeanParamId = "knownMean"
}

class SingleSampleTTestSignature
  extends OperatorSignature[SingleSampleTTestGUINode, SingleSampleTTestRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "T-Test, Single Sample",
      OperatorCategories.PREDICTOR,
      Some("Jordan Lee"),
      1,
      Some(HelpLinks.SingleSampleTTest),
      Some(OperatorIcon("ttest-singleSample", Square)),
      Some("A <b>Prediction Operator</b> that tests whether a sample population has a " +
        "significantly different mean from the known population mean."))
  }
}

class SingleSampleTTestGUINode extends SparkDataFrameGUINode[SingleSampleTTestJob] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    operatorDialog.addTabularDatasetColumnCheckboxes(
      SingleSampleTTestConstants.sampleColParamId,
      "Sample Columns", ColumnFilter.NumericOnly, "main")

    // The range spans every finite double and defaults to 0.0, so any finite assumed mean is
    // accepted.
    operatorDialog.addDoubleBox(
      SingleSampleTTestConstants.knownMeanParamId,
      "Assumed Mean",
      Double.MinValue, Double.MaxValue, false, false, 0.0
    )

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    SparkParameterUtils.addStandardSparkOptions(operatorDialog, 4, 2048, 2048, 1)

    // The parent's placement logic runs only after this operator's own parameters have been added.
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    TTestOperatorUtils.createCompositeVisualModel(output, visualFactory)
  }

  override def defineEntireOutputSchema(inputSchema: TabularSchema,
                                        params: OperatorParameters): TabularSchema = {
    // The schema depends only on the storage format, not on the input columns, and it must match
    // the schema built for the output rows in the job.
    TTestOperatorUtils.alpineOutputColumns(HdfsParameterUtils.getHdfsStorageFormatType(params))
  }
}

class SingleSampleTTestRuntime extends SparkDataFrameRuntime[SingleSampleTTestJob]

class SingleSampleTTestJob extends SparkDataFrameJob {

  override def transformWithAddendum(operatorParameters: OperatorParameters,
                            dataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    import SingleSampleTTestConstants._

    // Extract the values to be processed from the operator parameters.
    val (_, valueCols) = operatorParameters.getTabularDatasetSelectedColumns(sampleColParamId)
    // mu is the mean that every selected column is tested against.
    val mu = operatorParameters.getDoubleValue(knownMeanParamId)

    /**
     * Main statistics calculations.
     */
    val (selectDF, badDataReport) = BadDataReportingUtils.filterNullDataAndReport(
      dataFrame.select(valueCols.head, valueCols.tail: _*), operatorParameters, sparkUtils)
    // Each vector follows the order of valueCols, so index i in the summarizer refers to
    // colList(i) in SingleSampleTTest. At least one column must be selected, because
    // valueCols.head is used above.
    val dfAsVectors = StatsUtils.mapToVectors(selectDF, valueCols)
    // The fold starts from an empty summarizer, adds rows within each partition and merges the
    // partial results. One pass therefore yields the count, mean and variance for every column at
    // once.
    val statSummary = dfAsVectors.aggregate(new MultivariateOnlineSummarizer())((aggregator, row)
    => aggregator.add(row), (aggregator1, aggregator2) => aggregator1.merge(aggregator2))

    // The first list holds the count/mean/variance rows and the second holds the t-test result
    // rows, each with one row per column.
    val (sampleRows: List[Row], outputRows: List[Row]) = new SingleSampleTTest(mu, valueCols).computeT(statSummary)

    // There is only one output row per selected column, so the rows are built on the driver and
    // parallelized from there.
    val rowRDD = dataFrame.sqlContext.sparkContext.parallelize(outputRows)
    val outputSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(
      TTestOperatorUtils.alpineOutputColumns(HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)))

    val outputDF = dataFrame.sqlContext.createDataFrame(rowRDD, outputSchema)

    // Create a sample data set
    val sampleDataSetPath = TTestOperatorUtils.createSampleDataSet(operatorParameters, sparkUtils, sampleRows,
      dataFrame.sqlContext)

    val addendum = TTestOperatorUtils.createAddendum(sampleDataSetPath, " Single Sample T-Test <br>" +
      badDataReport, operatorParameters)

    (outputDF, addendum)
  }

}

/**
 * Class that performs single sample t-test.
 * Examine whether the difference of mean of a sample (sampleMean) from a known population mean (mu)
 * is statistically significant.
 * @param mu The known population mean.
 * @param colList List of columns over which the t-tests are to be performed.
 */
class SingleSampleTTest(mu: Double,
                        colList: Array[String]) {

  /**
   * This name is the first field of every result row.
   */
  val testName: String = "Single Sample T-Test"

  // Recursive function for calculating the t-test on multiple columns, invoked from the method
  // computeT defined below. Computes the t-statistic and p-values for each selected column of the original data set.
  // Saves the group summary statistics (count, mean, variance) as well as the test name, t-statistic, and p-values
  // to lists.
  private def computeTTestOnMultipleColumns(summary: MultivariateOnlineSummarizer,
                                    i: Int,
                                    groupReport: List[Row],
                                    outputTable: List[Row]): (List[Row], List[Row]) = {

    // Count is the shared row count after null filtering, so it is identical for every column,
    // while mean and variance are read at the enclosing index i.
    def getGroupReportStats(statSummary: MultivariateOnlineSummarizer, name: String): Row = {

      val count = statSummary.count
      val mean = statSummary.mean(i)
      val variance = statSummary.variance(i)

      Row(name, count, mean, variance)
    }

    val columnName = colList(i)
    // p holds the two-tailed, lower one-tailed and upper one-tailed p-values for column i.
    val (tStat, p) = TTestCalculator.singleSample(summary, mu, i)
    val row = Row(testName, columnName, tStat, p.twoTailed, p.lowerOneTailed,
      p.upperOneTailed)
    // Rows are prepended while i counts down, so the lists end up in column order. For colList
    // [a,b,c], i=2 gives [c], i=1 gives [b,c] and i=0 gives [a,b,c].
    val newGroupReport = getGroupReportStats(summary, columnName)::groupReport
    val newOutputTable = row :: outputTable
    // Index 0 is the last column processed, so the recursion stops there and returns both lists.
    if (i == 0) {
      (newGroupReport, newOutputTable)
    } else {
      computeTTestOnMultipleColumns(summary, i - 1, newGroupReport, newOutputTable)
    }
  }

  def computeT(summary: MultivariateOnlineSummarizer): (List[Row], List[Row]) = {
     // The recursion starts at the last column index with empty accumulators.
     computeTTestOnMultipleColumns(summary, colList.length - 1, Nil, Nil)
  }

}
