/*
 * Provides the pieces shared by the t-test operators: output schemas, a side table of per-sample
 * statistics, addendum and visualization wiring, and the t-test arithmetic. createSampleDataSet
 * writes the sample rows next to the main output and returns their path. createAddendum stores
 * that path under sampleTableVisualKey, and createCompositeVisualModel reads it back from the
 * output's addendum to show the table beside the results. TTestCalculator converts Spark column
 * summaries into Apache Commons Math summaries, runs the chosen test, and expands the two-tailed p
 * value into both one-tailed values.
 */
package com.vellavio.plugin.stats.ttests

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsStorageFormatType, HdfsParameterUtils}
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.io.TSVAttributes
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, VisualModelFactory}
import com.vellavio.plugin.stats.statsCommon.ApacheCommonsUtils
import org.apache.commons.math3.stat.inference.TTest
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.sql.{Row, SQLContext}

/**
 * lowerOneTailed is the chance of a t at or below the observed one, and upperOneTailed the chance
 * of a t at or above it; getAllPValues derives both from twoTailed.
 */
case class PValues(twoTailed: Double, lowerOneTailed: Double, upperOneTailed: Double)

object TTestOperatorUtils{
  val twoTailedParamKey = "twoTailed"
  val twoTailedValue = "Two Tailed"
  val oneTailedValueUpper = "Upper One Tailed"
  val oneTailedValueLower = "Lower One Tailed"

  val sampleTableVisualKey = "sample"

  private val alpineOutputColumns = TabularSchema(Seq(
    ColumnDef("TTest Type", ColumnType.String),
    ColumnDef("Column Tested", ColumnType.String),
    ColumnDef("T Statistic", ColumnType.Double),
    ColumnDef("Two Tailed PValue", ColumnType.Double),
    ColumnDef("Lower One Tailed PValue", ColumnType.Double),
    ColumnDef("Upper One Tailed PValue", ColumnType.Double)
  ))

  /**
   * TSV and CSV outputs get headers with spaces, and any other storage format gets the same
   * columns without spaces. Order and types are identical, so one row layout fits both.
   */
  def alpineOutputColumns(storageFormat: HdfsStorageFormatType.Value): TabularSchema = {
    if (storageFormat == HdfsStorageFormatType.TSV || storageFormat == HdfsStorageFormatType.CSV) {
      alpineOutputColumns
    }
    else {
      TabularSchema(Seq(
        ColumnDef("TTestType", ColumnType.String),
        ColumnDef("ColumnTested", ColumnType.String),
        ColumnDef("TStatistic", ColumnType.Double),
        ColumnDef("TwoTailedPValue", ColumnType.Double),
        ColumnDef("LowerOneTailedPValue", ColumnType.Double),
        ColumnDef("UpperOneTailedPValue", ColumnType.Double)
      ))
    }
  }

  /**
   * Same layout as alpineOutputColumns without the "Column Tested" column, again with space-free
   * names for formats other than TSV and CSV.
   */
  private val alpineOutputColumnsPairedTest = TabularSchema(Seq(
    ColumnDef("TTest Type", ColumnType.String),
    ColumnDef("T Statistic", ColumnType.Double),
    ColumnDef("Two Tailed PValue", ColumnType.Double),
    ColumnDef("Lower One Tailed PValue", ColumnType.Double),
    ColumnDef("Upper One Tailed PValue", ColumnType.Double)
  ))

  def alpineOutputColumnsPairedTest(storageFormat: HdfsStorageFormatType.Value): TabularSchema = {
    if (storageFormat == HdfsStorageFormatType.TSV || storageFormat == HdfsStorageFormatType.CSV) {
      alpineOutputColumnsPairedTest
    }
    else {
      TabularSchema(Seq(
        ColumnDef("TTestType", ColumnType.String),
        ColumnDef("TStatistic", ColumnType.Double),
        ColumnDef("TwoTailedPValue", ColumnType.Double),
        ColumnDef("LowerOneTailedPValue", ColumnType.Double),
        ColumnDef("UpperOneTailedPValue", ColumnType.Double)
      ))
    }
  }

  /**
   * Rows given to createSampleDataSet must follow this order and these types: name as String,
   * count as Long, then mean and variance as Double.
   */
  val sampleTableHeader = TabularSchema(Seq(
    ColumnDef("Sample Name", ColumnType.String),
    ColumnDef("Sample Count", ColumnType.Long),
    ColumnDef("Sample Mean", ColumnType.Double),
    ColumnDef("Sample Variance", ColumnType.Double)
  ))

  def createSampleDataSet(operatorParameters: OperatorParameters, sparkUtils: SparkRuntimeUtils,
                          rows: Seq[Row], sqlContext: SQLContext): String = {
    // The suffix places the side table beside the main output, for example an output path of
    // /out/res becomes /out/res_SampleInfo.
    val path = HdfsParameterUtils.getOutputPath(operatorParameters) + "_SampleInfo"
    val df = sqlContext.createDataFrame(
      sqlContext.sparkContext.parallelize(rows),
      sparkUtils.convertTabularSchemaToSparkSQLSchema(sampleTableHeader))
    // The returned path is what the caller passes to createAddendum so the visualization can find
    // the table later.
    sparkUtils.saveDataFrameDefault(path, df, Some(operatorParameters.operatorInfo))
    path
  }

  def createAddendum(sampleTablePath: String, badDataReport: String,
                     operatorParameters: OperatorParameters): Map[String, AnyRef] = {
    // The bad-data report and the output location are joined with an HTML line break, and then the
    // sample table path is added under sampleTableVisualKey.
    AddendumWriter.createStandardAddendum(badDataReport + "<br>" +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters)))
      .updated(sampleTableVisualKey, sampleTablePath)
  }

  def createCompositeVisualModel(output: HdfsTabularDataset, visualModelFactory: VisualModelFactory): CompositeVisualModel = {
    // Reads back the path that createAddendum stored and falls back to a placeholder string when
    // the key is absent.
    val samplePath = output.addendum.getOrElse(sampleTableVisualKey, "No sample information").toString
    // The table is read with sampleTableHeader as its schema, so its columns must match the rows
    // that createSampleDataSet wrote.
    val sampleHdfsFile = new HdfsDelimitedTabularDatasetDefault(samplePath,
      sampleTableHeader, TSVAttributes.defaultCSV, None, Map())
    val sampleVisualModel = visualModelFactory.createTabularDatasetVisualization(sampleHdfsFile)
    AddendumWriter.createCompositeVisualModel(visualModelFactory,
      output, ("Sample Summary Stats", sampleVisualModel))
  }
}

object TTestCalculator {
  /**
   * Calculate t statistic, perform t-test, and then return the t-statistic and p values.
   * @param homoscedastic true for students t-test (assume equal variance) and false for welch t-test.
   */
  def IndependentSamples(group1SparkStat: MultivariateOnlineSummarizer,
                         group2SparkStat: MultivariateOnlineSummarizer,
                         variableIndex: Int,
                         homoscedastic: Boolean): (Double, PValues) = {
    // Only column variableIndex of each summarizer takes part in the test.
    val javaStat1 = ApacheCommonsUtils.toJavaStatisticalSummaryValues(group1SparkStat, variableIndex)
    val javaStat2 = ApacheCommonsUtils.toJavaStatisticalSummaryValues(group2SparkStat, variableIndex)
    val javaTTest = new TTest
    // homoscedastic selects the pooled-variance Student statistic, and otherwise Commons Math uses
    // the unequal-variance Welch form. The p value below follows the same choice.
    val tStat = if (homoscedastic) {
      javaTTest.homoscedasticT(javaStat1, javaStat2)
    }
    else {
      javaTTest.t(javaStat1, javaStat2)
    }
    val twoSidedP = if (homoscedastic) {
      javaTTest.homoscedasticTTest(javaStat1, javaStat2)
    }
    else {
      javaTTest.tTest(javaStat1, javaStat2)
    }
    val p = getAllPValues(twoSidedP, tStat)
    (tStat, p)
  }

  /**
   * Calculate t statistic, perform t-test, and then return the t-statistic and p values.
   */
  def singleSample(sparkStat: MultivariateOnlineSummarizer,
                   mu: Double,
                   variableIndex: Int): (Double, PValues) = {
    val javaStat = ApacheCommonsUtils.toJavaStatisticalSummaryValues(sparkStat, variableIndex)
    val javaTTest = new TTest
    // Tests whether the column mean differs from mu.
    val t = javaTTest.t(mu, javaStat)
    val twoSidedP = javaTTest.tTest(mu, javaStat)
    val p = getAllPValues(twoSidedP, t)
    (t, p)
  }

  /**
   * Calculate t statistic, perform t-test, and then return the t-statistic and p values.
   * @param differenceStat Summary statistics of the paired differences, tested against a mean of zero.
   */
  def pairedSample(differenceStat: MultivariateOnlineSummarizer,
                   variableIndex: Int): (Double, PValues) = {
    // A paired test is a one-sample test of the differences against a mean of zero.
    singleSample(differenceStat, 0, variableIndex)
  }

  // Derives both one-tailed p values from the two-tailed one and the sign of t.
  private def getAllPValues(twoSidedP: Double, t: Double): PValues = {
    // For example, with twoSidedP = 0.10 and t = -2, lower is 0.05 and upper is 0.95, and with t =
    // 2 the two swap. With t = 0, both become 1 - p/2, which is 0.5 when p = 1.
    val oneTailedLower = if (t < 0){
      twoSidedP * 0.5
    }
    else{
      1 - twoSidedP * 0.5
    }
    val oneTailedUpper = if (t > 0){
      twoSidedP * 0.5
    }
    else{
      1 - twoSidedP * 0.5
    }
    PValues(twoSidedP, oneTailedLower, oneTailedUpper)
  }
}
