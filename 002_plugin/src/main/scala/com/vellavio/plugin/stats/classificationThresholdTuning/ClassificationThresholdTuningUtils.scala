/*
 * Holds the parameter ids and getters of the classification threshold tuning operator, the order
 * of its output columns, and a normaliser. The normaliser rewrites labels, the class to predict
 * and confidence keys into one canonical text so they can be compared as strings. Sparsifier and
 * checkNonEmptyDF pass straight through to BinaryClassifierUtils.
 */
package com.vellavio.plugin.stats.classificationThresholdTuning

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.utils.SparkParameterUtils
import com.vellavio.plugin.stats.BinaryClassifier.BinaryClassifierUtils
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.storage.StorageLevel

object ClassificationThresholdTuningUtils {

  /**
   * These ids must match those the operator's dialog registers, or the getters read nothing.
   */
  val columnLabelID = "dependentColumn"
  val columnPredictionsID = "confidencesColumn"
  val classToPredictID = "classToPredict"
  val numThresholdsBinsID = "numBins"
  val betaID = "beta"

  /** Parses a confidences value ({"class": confidence, ...}) into a map. */
  type Sparsifier = BinaryClassifierUtils.Sparsifier

  def getLabelColumn(params: OperatorParameters): String = params.getTabularDatasetSelectedColumnName(columnLabelID)

  def getPredictionsColumnAsStrings(params: OperatorParameters): String =
    params.getTabularDatasetSelectedColumnName(columnPredictionsID)

  def getClassToPredict(params: OperatorParameters): String = params.getStringValue(classToPredictID)

  def getNumBins(params: OperatorParameters): Int = params.getIntValue(numThresholdsBinsID)

  def getBeta(params: OperatorParameters): Double = params.getDoubleValue(betaID)

  def getStorageLevel(params: OperatorParameters): StorageLevel =
    // With no storage level set, "NONE" is parsed, giving StorageLevel.NONE.
    StorageLevel.fromString(SparkParameterUtils.getStorageLevel(params).getOrElse("NONE"))

  /** In the order the job builds its rows. */
  def defineColumnsOutput(): Seq[ColumnDef] = Seq(
    ColumnDef("Threshold", ColumnType.Double),
    ColumnDef("Cumulative_Count", ColumnType.Long),
    ColumnDef("Cumulative_Count_Percent", ColumnType.Double),
    ColumnDef("Accuracy", ColumnType.Double),
    ColumnDef("Recall", ColumnType.Double),
    ColumnDef("Precision", ColumnType.Double),
    ColumnDef("Lift", ColumnType.Double),
    ColumnDef("F_Score", ColumnType.Double),
    ColumnDef("False_Positive_Rate", ColumnType.Double),
    ColumnDef("KS", ColumnType.Double))

  def checkNonEmptyDF(dataFrame: DataFrame): Row = BinaryClassifierUtils.checkNonEmptyDF(dataFrame)

  /**
   * The value as text in the canonical form of the label column's type (1, "1" and "1.0" give "1" for an
   * integer column, "1.0" for a double one), so labels, the class to predict and the confidence keys compare.
   */
  def toStringWithCheck(value: Any, dataType: DataType): String = try {
    dataType match {
      // Values are trimmed, then read through BigDecimal and toLongExact. " 2 " gives "2" and
      // "1.0" gives "1", while "1.5" or a value outside the Long range throws ArithmeticException.
      case ByteType | ShortType | IntegerType | LongType => BigDecimal(value.toString.trim).toLongExact.toString
      // Values are trimmed and parsed as a Double, so "1" gives "1.0" and "1e2" gives "100.0".
      case FloatType | DoubleType | _: DecimalType => value.toString.trim.toDouble.toString
      // Any other type is kept as its own text, untrimmed.
      case _ => value.toString
    }
  } catch {
    // Both kinds of parse failure become an OperatorFailedException that names the value and the
    // column type.
    case _: NumberFormatException | _: ArithmeticException =>
      throw new OperatorFailedException(s"'$value' is not a value of the Dependent column's type ($dataType)")
  }
}
