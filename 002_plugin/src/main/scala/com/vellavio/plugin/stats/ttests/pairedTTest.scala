/*
 * Runs a paired-samples t-test on two numeric columns as a Spark operator. The signature supplies
 * metadata, and the GUI node builds the dialog and declares the fixed output schema. The runtime
 * runs the job through its template. The job drops rows with nulls and turns each row into a
 * three-value vector: both samples and their difference. It summarizes those vectors in one Spark
 * pass and computes the test on the difference. It returns a one-row result DataFrame plus an
 * addendum that points to a separate per-sample statistics dataset.
 */
package com.vellavio.plugin.stats.ttests

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.ColumnFilter
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{OperatorIcon, Square}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.templates.SparkDataFrameRuntime
import com.vellavio.plugin.core.spark.utils.BadDataReportingUtils
import com.vellavio.plugin.core.utils.HdfsParameterUtils.addNullDataReportParameter
import com.vellavio.plugin.core.utils.HdfsParameterUtils.getHdfsStorageFormatType
import com.vellavio.plugin.core.visualization.VisualModel
import com.vellavio.plugin.core.visualization.VisualModelFactory
import com.vellavio.plugin.stats.statsCommon.StatsUtils
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.sql.{DataFrame, Row}
import com.vellavio.plugin.core.utils.SparkParameterUtils.addStandardSparkOptions

/**
 * Operator to do a paired samples T-Test.
 */
class PairedTTestSignature extends OperatorSignature[PairedTTestGUINode, PairedTTestRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "T-Test, Paired Samples",
      category = OperatorCategories.PREDICTOR,
      authorOption = Some("Sample Author"),
      versionOption = 1,
      helpURLOption = Some(com.vellavio.plugin.common.HelpLinks.PairedTTest),
      iconNameOption = Some(OperatorIcon("ttest-pairedSample", Square)),
      shortDescriptionOption = Some("A <b>Prediction Operator</b> that tests whether two responses measured on the same" +
        " statistical unit are significantly different. Mathematically, it is the same as running a single sample" +
        " t-test on the delta of the two samples for each row against an assumed mean of 0.0." +
        ""))
  }
}
/**
 * Parameter keys shared by the dialog and the job; renaming one side breaks the job's column
 * lookup.
 */
object PairedTTestConstants {
   val column1ParamId = "col1"
   val column2ParamId = "col2"
}

class PairedTTestGUINode extends SparkDataFrameGUINode[PairedTTestJob] {
  import PairedTTestConstants._
  override def onPlacement(operatorDialog: OperatorDialog, operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // The job subtracts the second column from the first, so both dropdowns accept only numeric
    // columns.
    operatorDialog.addTabularDatasetColumnDropdownBox(column1ParamId, "First Column", ColumnFilter.NumericOnly, "main")
    operatorDialog.addTabularDatasetColumnDropdownBox(column2ParamId, "Second Column", ColumnFilter.NumericOnly, "main")

    addNullDataReportParameter(operatorDialog)
    addStandardSparkOptions(operatorDialog, defaultNumExecutors = 4, defaultExecutorMemoryMb = 2048,
      defaultDriverMemoryMb = 2048, defaultAMMemoryMB = 1)
    // Called after the operator-specific parameters are added, so the template's own setup follows
    // them.
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
  }

  /**
   * The input schema is ignored: the result shape depends only on the storage format. The job
   * builds its DataFrame from this same call, so the declared and actual schemas match.
   */
  override def defineEntireOutputSchema(inputSchema: TabularSchema, params: OperatorParameters): TabularSchema = {
    TTestOperatorUtils.alpineOutputColumnsPairedTest(getHdfsStorageFormatType(params))
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    TTestOperatorUtils.createCompositeVisualModel(output, visualFactory)
  }
}

class PairedTTestRuntime extends SparkDataFrameRuntime[PairedTTestJob]

/**
 * Job to do a paired samples T-Test.
 */
class PairedTTestJob extends SparkDataFrameJob {
  import PairedTTestConstants._

  override def transformWithAddendum(operatorParameters: OperatorParameters, dataFrame: DataFrame,
                                     sparkUtils: com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    // Only the column name is used; the first tuple element is discarded.
    val (_, col1) = operatorParameters.getTabularDatasetSelectedColumn(column1ParamId)
    val (_, col2) = operatorParameters.getTabularDatasetSelectedColumn(column2ParamId)

    // Selecting the two columns first means null checks apply only to them. A row missing either
    // value is dropped whole, so the pairs stay aligned.
    val (selectDF, badDataReport) = BadDataReportingUtils.filterNullDataAndReport(dataFrame.select(col1, col2),
      operatorParameters, sparkUtils)

    // Positions in each three-element vector; they must match the order of the array built below.
    val sample1Key = 0
    val sample2Key = 1
    val deltaColumn = 2

    // Create Summary Statistics for each sample and the deltas.
    val dfAsVectors = StatsUtils.mapToVectors(selectDF, Array[String](col1, col2))
    // Example: a row (5.0, 3.0) becomes [5.0, 3.0, 2.0], so the third slot holds the per-row
    // difference.
    val deltas = dfAsVectors.map(v => {
      val v1 = v(sample1Key)
      val v2 = v(sample2Key)
      val values = Array(v1, v2, v1 - v2)
      Vectors.dense(values)
    })
    // Each partition folds its vectors into its own summarizer, and the partial summarizers are
    // merged. All statistics come from this single pass.
    val statSummary = deltas.aggregate(new MultivariateOnlineSummarizer())(
      (aggregator, data) => aggregator.add(data),
      (aggregator1, aggregator2) => aggregator1.merge(aggregator2))

    // Extract relevant statistics from summaries. Mean and variance are indexed by the key.
    val count = statSummary.count
    // Every vector fills all three slots, so one count serves both samples and the delta.
    val meanCol1 = statSummary.mean(sample1Key)
    val meanCol2 = statSummary.mean(sample2Key)
    // MLlib's summarizer reports the unbiased sample variance, dividing by count minus one.
    val varianceCol1 = statSummary.variance(sample1Key)
    val varianceCol2 = statSummary.variance(sample2Key)
    val meanDelta = statSummary.mean(deltaColumn)
    val varDelta = statSummary.variance(deltaColumn)

    // The t-test is run only on the delta slot, which makes it a one-sample test on the
    // differences.
    val (tStat, pValue) = TTestCalculator.pairedSample(statSummary, deltaColumn)

    // Field order must follow the schema from alpineOutputColumnsPairedTest: label, statistic,
    // then the two-tailed, lower and upper one-tailed p-values.
    val row = Row("Paired T-Test", tStat, pValue.twoTailed, pValue.lowerOneTailed, pValue.upperOneTailed)
    val col1Row = Row(col1, count, meanCol1, varianceCol1)
    val col2Row = Row(col2, count, meanCol2, varianceCol2)
    val deltaRow = Row("Delta of samples", count, meanDelta, varDelta)

    val sampleInfoRows = Seq(col1Row, col2Row, deltaRow)

    // Count, mean and variance for each sample and the delta are written as their own dataset, and
    // its path is returned for the addendum.
    val sampleDataPath = TTestOperatorUtils.createSampleDataSet(operatorParameters, sparkUtils, sampleInfoRows,
      dataFrame.sqlContext)
    // The result holds exactly one row, so it is parallelized from a local sequence.
    val rowRDD = dataFrame.sqlContext.sparkContext.parallelize(Seq(row))

    val outputSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(
      TTestOperatorUtils.alpineOutputColumnsPairedTest(getHdfsStorageFormatType(operatorParameters)))
    val outputDF = dataFrame.sqlContext.createDataFrame(rowRDD, outputSchema)

    // The null-row report from filtering is appended to the addendum's heading text.
    val addendum = TTestOperatorUtils.createAddendum(sampleDataPath, "Paired T-Test <br>" + badDataReport,
      operatorParameters)
    (outputDF, addendum)
  }
}
