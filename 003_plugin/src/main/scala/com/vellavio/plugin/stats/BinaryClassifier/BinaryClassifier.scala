/*
 * Runs a prediction step that turns one or more sparse confidence columns (class name to
 * confidence) into one predicted label per column, based on a user threshold for a single chosen
 * class. The signature pairs the GUI node with the runtime. The GUI node builds the dialog,
 * rejects identical "class to predict" and "other classes" values, and derives the output schema
 * through BinaryClassifierUtils.createOutputColumns. The job reads the same parameters and
 * projects the needed columns. It drops rows with null confidences and learns the class set from
 * the first remaining row. It then emits the kept values plus one new prediction per confidence
 * column, with an HTML addendum.
 */
package com.vellavio.plugin.stats.BinaryClassifier

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnType, HdfsTabularDataset, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.VisualModelFactory
import com.vellavio.plugin.core.{io, _}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

import scala.collection.JavaConverters._

import com.vellavio.plugin.core.utils.{AddendumWriter, HtmlTabulator}
import com.vellavio.plugin.common.HelpLinks


class BinaryClassifierSignature  extends OperatorSignature[
  BinaryClassifierGUINode, BinaryClassifierRuntime] {
  /**
    * @return metadata describing the operator
    */
  override def getMetadata(): OperatorMetadata = new OperatorMetadata(
    name = "Binary Classifier",
    category = OperatorCategories.PREDICTOR,
    authorOption = Some("Alex Sample"),
    versionOption = 1,
    helpURLOption = Some(HelpLinks.BinaryClassifier),
    iconNameOption = None,
    shortDescriptionOption = Some(
      "A <b>Prediction Operator</b> for binary or multi-class classification. " +
        "It enables the user to make new binary predictions based on a confidence threshold " +
        " associated with a class specified by the user (compared to prediction of the class with highest confidence). " +
        "The optimal confidence threshold can be determined using the Classification Threshold Tuning operator."
    )
  )
}

class BinaryClassifierGUINode extends SparkDataFrameGUINode[BinaryClassifierJob]{
  /**
    * Define the dialog that the operator will use: the confidences column(s), the class to predict,
    * the value for the other classes, the confidence threshold, the columns to keep,
    * the null data report option and the standard Spark options.
    *
    * @param operatorDialog        Allows access to Operator Dialog elements so they can be altered.
    * @param operatorDataSourceManager     Allows access to data sources.
    * @param operatorSchemaManager Allows access to the input schemas.
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // Only sparse columns can be chosen, and all of them are ticked by default; the job reads each
    // one as a string and parses it into a class-to-confidence map.
    operatorDialog.addTabularDatasetColumnCheckboxes(BinaryClassifierUtils.columnPredictionsID,
      "Confidences Column(s)", new ColumnFilter(Set(ColumnType.Sparse)), "a", selectAllByDefault = true)

    operatorDialog.addStringBox(BinaryClassifierUtils.classToPredictID, "Class to Predict", "", ".*", true)
    // Optional: when left empty, the job falls back to the remaining class for binary input, or to
    // an empty string when there are more than two classes.
    operatorDialog.addStringBox(BinaryClassifierUtils.otherClassesID,
      "New Value for Other Classes (if multi-class)", "", ".*", false)
    // Accepts values from 0 to 1 with a default of 0.5; the job hands this value unchanged to
    // mkNewPrediction for every confidence column.
    operatorDialog.addDoubleBox(BinaryClassifierUtils.confidenceThresholdID, "Confidence Threshold (inclusive)",
      0, 1, true, true, 0.5)

    operatorDialog.addTabularDatasetColumnCheckboxes(BinaryClassifierUtils.passthroughID, "Columns to Keep",
      ColumnFilter.All, "b", selectAllByDefault = false)

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    // The default storage level "NONE" makes the job's persist call a no-op unless the user picks
    // a level.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog,
      defaultNumExecutors = 3, defaultExecutorMemoryMB = 2048, defaultDriverMemoryMB = 2048,
      defaultAdditionalOverheadMemoryMB = 1, defaultStorageLevel = "NONE")
  }

  /**
    * Define the schema of the final output table
    *
    * @param inputSchema input Tabular Schema
    * @param params      Operator parameters
    * @return Sequence of Column Definitions
    */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         params: OperatorParameters): Seq[io.ColumnDef] =
    // Uses the same helper as the job's runtime schema, so the design-time schema and the runtime
    // rows agree as long as both see the same input schema.
    BinaryClassifierUtils.createOutputColumns(params, inputSchema)

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    val classToPredictInput: String = params.getStringValue(BinaryClassifierUtils.classToPredictID)
    val otherClassesValueInput: String = params.getStringValue(BinaryClassifierUtils.otherClassesID)

    if (inputSchemas.nonEmpty) {
      // A plain string comparison, so leaving both fields empty also counts as equal and fails
      // validation.
      if (classToPredictInput != otherClassesValueInput) {
        super.updateOutputSchema(inputSchemas, params, operatorSchemaManager)
        OperatorStatus(isValid = true)
      } else {
        OperatorStatus(isValid = false, Some("'New Value for Other Classes' must be different from 'Class to Predict'"))
      }
    } else {
      // With no connected input there is no schema to update, so the operator stays invalid
      // without a message.
      OperatorStatus(isValid = false)
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory) = {
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }
}

class BinaryClassifierRuntime extends SparkDataFrameRuntime[BinaryClassifierJob] {}

class BinaryClassifierJob extends SparkDataFrameJob {

  override def transformWithAddendum(operatorParameters: OperatorParameters,
                                     dataFrame: org.apache.spark.sql.DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (org.apache.spark.sql.DataFrame, Map[String, AnyRef]) = {

    // The same context builds the output DataFrame at the end of the job.
    implicit val sqlCtxt = dataFrame.sqlContext

    // Get operator parameters
    val colsPredictions: Array[String] = operatorParameters.getTabularDatasetSelectedColumns(
      BinaryClassifierUtils.columnPredictionsID)._2
    val colsToKeep: Array[String] = operatorParameters.getTabularDatasetSelectedColumns(
      BinaryClassifierUtils.passthroughID)._2
    val classToPredict: String = operatorParameters.getStringValue(BinaryClassifierUtils.classToPredictID)
    val confThreshold: Double = operatorParameters.getDoubleValue(
      BinaryClassifierUtils.confidenceThresholdID)
    val valueOtherClasses: Option[String] = {
      val userInput: String = operatorParameters.getStringValue(BinaryClassifierUtils.otherClassesID)
      // An empty field becomes None, which triggers the fallback rule applied below.
      if (userInput.isEmpty) { None } else { Some(userInput) }
    }
    // A missing storage parameter is treated as "NONE", so nothing is cached.
    val storageLevel: StorageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(
      operatorParameters).getOrElse("NONE"))

    // Captured before the projection because the output columns are derived from the full input
    // schema, not the projected one.
    val inputSQLSchema = dataFrame.schema

    // The toSet removes a column picked in both lists, so it is selected only once; set order is
    // not the user's order, which is why positions are looked up again by name.
    val dfFiltered = dataFrame.select( (colsToKeep ++ colsPredictions).toSet[String].toSeq.map(colName => col(colName)): _*)
    val colsToKeepNewIndices: Array[Int] = colsToKeep.map(col => dfFiltered.schema.fieldNames.indexOf(col))
    val colsPredictionsNewIndices: Array[Int] = colsPredictions.map(col => dfFiltered.schema.fieldNames.indexOf(col))

    //remove rows with NA in the Predictions columns
    val (dataFrameNew, nullDataMessage) = BadDataReportingUtils.filterNullDataAndReportGeneral(
      row => BinaryClassifierUtils.removeRowsWithNullPred(colsPredictionsNewIndices)(row),
      dfFiltered, operatorParameters, sparkUtils, "due to null values in Confidences Column(s)")

    // Persisted because this DataFrame is scanned several times: the emptiness check, take(1), and
    // the final mapPartitions.
    dataFrameNew.persist(storageLevel)
    // Must run before take(1)(0), which would otherwise fail on an empty result with an index
    // error.
    BinaryClassifierUtils.checkNonEmptyDF(dataFrameNew)

    // The class set is learned from the first row only; later rows are assumed to carry the same
    // keys.
    val firstRow = dataFrameNew.select(colsPredictions.map(colName => col(colName)): _*).take(1)(0)

    val predictionsStringMaps: Array[String] = colsPredictions.map(col => firstRow.getAs[String](col))

    import scala.collection.mutable
    val distinctPredictionsStringSets: List[Set[String]] = {
      val buffer: mutable.ListBuffer[Set[String]] = mutable.ListBuffer[Set[String]]()
      // Parses each confidence column of that first row. A parse failure becomes an
      // OperatorFailedException that quotes the raw string.
      for ( i <- predictionsStringMaps.indices) {
        buffer.append(try {
          val sparsifier = new BinaryClassifierUtils.Sparsifier
          sparsifier.sparseToStringDoubleMap(predictionsStringMaps(i)).asScala.keys.toSet
        } catch { case e: Exception =>
          throw new OperatorFailedException(" Could not parse " + predictionsStringMaps(i) + " to [String, Double] map: " +
            "Make sure the Confidences column selected is the INFO sparse column from Alpine Classifier or Predictor output " + e.toString)
        })
      }
      buffer.result()
    }

    // Every selected column must expose the same key set. For example, {yes, no} and {yes, no,
    // maybe} abort the run.
    if (!distinctPredictionsStringSets.forall(_ == distinctPredictionsStringSets.head))
      throw new OperatorFailedException("'Confidences Columns' selected do not have the same classes")

    val distinctPredictions = distinctPredictionsStringSets.head

    // Checked against the shared key set, so it holds for every selected column.
    if (!distinctPredictionsStringSets.head.contains(classToPredict))
      throw new OperatorFailedException("'Class to Predict' " + classToPredict +
        " was not found in the keys of the 'Confidences Column' (" + colsPredictions.head + ")")

    // Determine what the "other class" is.
    // If the user specified a non-empty "other class", use that. Otherwise,
    // if binary classification, use the other class.
    // Otherwise, leave it empty.
    val (valueOtherClassesFinal, msgValueOtherClasses) = valueOtherClasses match {
      case Some(value) => (value, "user-defined value")
      // Example: with classes {yes, no} and "yes" to predict, the other value is "no"; with {a, b,
      // c} and no user value it is "".
      case None => if (distinctPredictions.size == 2)
        ((distinctPredictions - classToPredict).head, "other class from binary classification")
      else {
        ("","empty string as not specified")
      }
    }

    // One Sparsifier is built per partition instead of per row. Each output row is the kept
    // values, in the user's order, followed by one mkNewPrediction result per confidence column.
    val finalRDD: RDD[Seq[Any]] = dataFrameNew.mapPartitions { rows =>
      val sparsifier = new BinaryClassifierUtils.Sparsifier
      rows.map { row =>
        colsToKeepNewIndices.map(i => row.get(i)).toSeq ++
          colsPredictions.map { col =>
            BinaryClassifierUtils.mkNewPrediction(row.getAs[String](col), classToPredict, valueOtherClassesFinal,
              confThreshold, sparsifier)
          }
      }
    }

    // The schema is rebuilt from the original input schema with the GUI's helper, so its column
    // count must match the length of the sequences produced above.
    val outputTabSchema = TabularSchema(BinaryClassifierUtils.createOutputColumns(operatorParameters,
      sparkUtils.convertSparkSQLSchemaToTabularSchema(inputSQLSchema)))
    val outputSQLSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(outputTabSchema)
    // Each Seq becomes a Row positionally, so value order must follow the schema's column order.
    val finalDF = sqlCtxt.createDataFrame(finalRDD.map(Row.fromSeq), outputSQLSchema)

    // A two-column table of parameters and results; the classes are sorted so the report is the
    // same across runs.
    val message: List[List[String]] = {
      List(
        List("<b>Parameters</b>", ""),
        List("Confidences Column(s):", colsPredictions.mkString(", ")),
        List("Class to Predict:", classToPredict),
        List("Confidence Threshold:", confThreshold.toString),
        AddendumWriter.emptyRow,

        List("<b>Output</b>", ""),
        List("Input Model Classes:", distinctPredictions.toSeq.sorted.mkString(", ")),
        List("Value Used for Other Classes:", valueOtherClassesFinal + " (" + msgValueOtherClasses + ")"),
        AddendumWriter.emptyRow
      )
    }

    // Joins the parameter table, the message about rows dropped for nulls, and the output path
    // into one HTML addendum.
    val addendum = HtmlTabulator.format(message) +
      nullDataMessage +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))

    (finalDF, AddendumWriter.createStandardAddendum(addendum))
  }
}
