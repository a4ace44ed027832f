/*
 * Helpers for a binary-classifier operator that relabels rows from a confidence map.
 * createOutputColumns builds the output schema from the selected passthrough and confidence
 * columns, and removeRowsWithNullPred and checkNonEmptyDF screen the input for null confidences
 * and emptiness. mkNewPrediction parses one JSON confidence string through a Sparsifier and picks
 * a label by threshold.
 */
package com.vellavio.plugin.stats.BinaryClassifier

import java.util.{HashMap => JMap}

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.OperatorParameters
import com.google.gson._
import com.google.gson.reflect.TypeToken
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.JavaConverters._

object BinaryClassifierUtils {

  val columnPredictionsID = "predictionID"
  val classToPredictID = "classToPredictID"
  val otherClassesID = "otherClassesID"
  val confidenceThresholdID = "confidenceThresholdID"
  val passthroughID = "passthroughID"

  /**
    *
    * @param params      operator parameters, with the format specified by the UI-Json
    * @param inputSchema input table schema
    * @return Output columns from the prediction, given the parameters and input schema.
    */
  def createOutputColumns(params: OperatorParameters, inputSchema: TabularSchema): Seq[ColumnDef] = {
    val colsToKeep = params.getTabularDatasetSelectedColumns(passthroughID)._2
    val confidenceCols = params.getTabularDatasetSelectedColumns(columnPredictionsID)._2
    // Only the first "INFO" is dropped, so "scoreINFO" becomes "NEW_PREDscore".
    val newPredColNames: Array[String] = confidenceCols.map { col =>
      "NEW_PRED" +
        col.replaceFirst("INFO", "")
    }

    val newPredColDefs: Seq[ColumnDef] = newPredColNames.map(colName =>
      new ColumnDef(colName, ColumnType.String)).toSeq
    // Kept columns follow the input schema's order, not the selection order, and selected names
    // absent from the schema are skipped.
    val colsToKeepDefs: Seq[ColumnDef] = inputSchema.getDefinedColumns.filter(colDef =>
      colsToKeep.contains(colDef.columnName))
    // Passthrough columns come first, then the new String prediction columns.
    colsToKeepDefs ++ newPredColDefs
  }

  @throws[OperatorFailedException]
  def checkNonEmptyDF(dataFrame: DataFrame): Row = {
    try {
      dataFrame.head()
    } catch {
      // head() throws on an empty DataFrame; any exception here is reported as empty input.
      case e: Exception =>
        throw new OperatorFailedException(
          "Input is empty after removing rows with null values in the Confidences columns")
    }
  }

  // True when any of the given columns is null in the row.
  def removeRowsWithNullPred(colsPredictionsIndices: Array[Int])(row: Row): Boolean = {
    colsPredictionsIndices.exists(row.isNullAt)
  }


  def mkNewPrediction(confMapString: String, classToPredict: String,
                              otherValue: String, confThreshold: Double, sparsifier: Sparsifier): String = {
    val confMap = sparsifier.sparseToStringDoubleMap(confMapString).asScala
    // A confidence map without classToPredict fails the operator instead of defaulting.
    val conf: Any = confMap.getOrElse(classToPredict,
      throw new OperatorFailedException(s"'Class to Predict' $classToPredict" +
        s" was not found in the keys of the 'Confidences Column(s)'"))
    // The comparison is inclusive, so confidence 0.5 with threshold 0.5 yields classToPredict.
    if (conf.toString.toDouble >= confThreshold) {
      classToPredict
    } else {
      otherValue
    }
  }

  class Sparsifier() {
    /**
     * The anonymous subclass keeps the generic map type for Gson.
     */
    val typeMap = new TypeToken[JMap[String, Double]](){}.getType
    val gson: Gson = new GsonBuilder().serializeSpecialFloatingPointValues.create()

    def sparseToStringDoubleMap(sparse: String): JMap[String, Double] = {
      gson.fromJson(sparse, typeMap)
    }
  }

}
