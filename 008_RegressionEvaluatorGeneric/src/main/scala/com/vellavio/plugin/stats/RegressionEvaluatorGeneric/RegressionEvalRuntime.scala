/*
 * Computes regression accuracy metrics on Spark: the job reads the chosen actual column and one or
 * more compared columns, drops rows with null data, and calls RegressionMetricUtil once per
 * compared column, in parallel from the driver. Each call yields one Row whose fields follow
 * RegressionEvaluatorCommon.outputColumns, and those rows become a small DataFrame returned with
 * an addendum holding the bad-data report and output location.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import com.vellavio.plugin.core.spark.templates.{SparkDataFrameRuntime, SparkDataFrameJob}
import com.vellavio.plugin.core.spark.utils.{MLlibUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{SparkParameterUtils, HdfsParameterUtils, AddendumWriter}
import com.vellavio.plugin.core.spark.utils.BadDataReportingUtils._
import com.vellavio.plugin.core.{OperatorParameters, OperatorListener}
import org.apache.spark.mllib.evaluation.RegressionMetrics
import org.apache.spark.sql.{Row, DataFrame}
import org.apache.spark.sql.types.StructType
import org.apache.spark.storage.StorageLevel

class RegressionEvalJob extends SparkDataFrameJob {
  override def transformWithAddendum(operatorParameters: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {
    // Falls back to NONE when no storage level parameter is set.
    val storageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(operatorParameters)
      .getOrElse("NONE"))

    val actualColumn  = operatorParameters.getTabularDatasetSelectedColumn(RegressionEvaluatorCommon.actualParamId)._2
    val expectedColumns = operatorParameters.getTabularDatasetSelectedColumns(RegressionEvaluatorCommon.expectedParamId)._2

    val (selectedData, badDataReport) = filterNullDataAndReport(
      dataFrame.select(actualColumn, expectedColumns: _*),
      operatorParameters,
      sparkUtils)

    // Persisted only when several compared columns will each reread the filtered data; a single
    // column is read once, and its pairs are cached inside computeRegressionMetrics.
    if(expectedColumns.length > 1) selectedData.persist(storageLevel)

    // The parallel collection launches the per-column Spark jobs concurrently, and map keeps the
    // order of expectedColumns, so output rows follow that order.
    val parallelList = expectedColumns.par.map {
      col =>
        RegressionMetricUtil.computeRegressionMetrics(selectedData, actualColumn, col)
    }
    if(expectedColumns.length > 1) selectedData.unpersist()

    // The metric rows are already gathered on the driver, so this RDD holds just one row per
    // compared column.
    val rddOutput = dataFrame.sqlContext.sparkContext.parallelize(parallelList.seq)

    val outputDF = dataFrame.sqlContext.createDataFrame(rddOutput,
      StructType(RegressionEvaluatorCommon.outputColumns.map(sparkUtils.toStructField(_, true)).toArray))

    val summaryText = badDataReport + "<br>" +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))

    val addendum = AddendumWriter.createStandardAddendum(summaryText)
    (outputDF, addendum)

  }
}

object RegressionMetricUtil extends Serializable {
  def computeRegressionMetrics(data: DataFrame, actualColumn: String, expectedColumn: String): Row = {
    // Tuples are (expected, actual), which is the (prediction, observation) order
    // RegressionMetrics expects. Cached because both RegressionMetrics and the aggregate below
    // read it, and released once the metrics are read.
    val predictionAndObservations = data.select(expectedColumn, actualColumn)
      .map { row => (MLlibUtils.anyToDouble(row.get(0)), MLlibUtils.anyToDouble(row.get(1))) }.cache()

    val metrics: RegressionMetrics = new RegressionMetrics(predictionAndObservations)

    // rows whose actual value is zero are left out of the percentage error
    val (sumAbsPercErrors, countRowsValueNoZero) = predictionAndObservations
      .map { case (pred, value) =>
      // Rows with an actual value of zero contribute 0 error and 0 count. Example: pairs (3,4),
      // (5,0), (2,2) give errors 0.25, 0, 0 and counts 1, 0, 1.
      var error = 0.0
      var countRowsValueNoZero = 0
      if (value != 0) {
        error = Math.abs((value - pred) / value)
        countRowsValueNoZero = 1
      }
      (error, countRowsValueNoZero)}
      .aggregate((0.0, 0))( (a, b) => (a._1 + b._1, a._2 + b._2), (a, b) => (a._1 + b._1, a._2 + b._2))

    // Continuing the example, 0.25 / 2 = 0.125; the result is a fraction, not a percent, and
    // becomes NaN when every actual value is zero.
    val MAPE = sumAbsPercErrors / countRowsValueNoZero

    // Field order must match RegressionEvaluatorCommon.outputColumns, or values land under the
    // wrong column names. The metrics are computed when first read, here.
    val row = Row.fromTuple(expectedColumn, metrics.meanAbsoluteError,
      metrics.meanSquaredError, metrics.r2, metrics.rootMeanSquaredError, MAPE)
    predictionAndObservations.unpersist()
    row
  }
}

class RegressionEvalRuntime extends SparkDataFrameRuntime[RegressionEvalJob]
