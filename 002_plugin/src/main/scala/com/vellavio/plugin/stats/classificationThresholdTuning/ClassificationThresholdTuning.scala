/*
 * Computes per-threshold classification metrics for one chosen class from a label column and a
 * sparse confidences column, running as a Spark operator. The signature ties the dialog node to
 * the runtime, the dialog node collects parameters and checks that a numeric label column is
 * paired with a numeric class, and the job does the computation. The job drops nulls and checks
 * that every label value is a confidences key. It then turns each row into a (confidence, 0/1
 * label) pair, computes the metrics, and joins them by threshold onto the recall rows. Both node
 * and job take the output columns from defineColumnsOutput, so the job's row tuple order must
 * follow that column order.
 */
package com.vellavio.plugin.stats.classificationThresholdTuning

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnType, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.icon.{Square, OperatorIcon}
import com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, SparkParameterUtils, HtmlTabulator}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, VisualModelFactory}
import org.apache.spark.mllib.evaluation.BinaryClassificationMetricsAlpine
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, DataFrame}

import scala.collection.JavaConverters._

/**
 * Binds the dialog node and runtime types together and supplies the operator's display metadata.
 */
class ClassificationThresholdTuningSignature
  extends OperatorSignature[ClassificationThresholdTuningGUINode, ClassificationThresholdTuningRuntime] {

  override def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Classification Threshold Metrics",
      category = OperatorCategories.PREDICTOR,
      authorOption = Some("Jordan Sample"),
      helpURLOption = Some(HelpLinks.ClassificationThresholdTuning),
      iconNameOption = Some(OperatorIcon("classificationTune", Square)),
      shortDescriptionOption = Some("A <b>Prediction Operator</b> that outputs metrics for different confidence thresholds associated with " +
        "a class specified by the user (also called 'Quantile table')."+
        " This operator computes metrics such as cumulative count, accuracy, recall, precision, F-score, lift, false positive rate and KS."),
      versionOption = 1)

  }
}

class ClassificationThresholdTuningGUINode extends SparkDataFrameGUINode[ClassificationThresholdTuningJob] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    import ClassificationThresholdTuningUtils._

    // Accepts string and numeric labels; the job compares labels with the class as strings
    // formatted from the column's type.
    operatorDialog.addTabularDatasetColumnDropdownBox(
      columnLabelID, "Dependent Column",
      ColumnFilter(
        Set(
          ColumnType.String,
          ColumnType.Double,
          ColumnType.Long,
          ColumnType.Float,
          ColumnType.Int)),
      "a",
      true
    )

    // Only sparse columns are offered, because the job parses each value as a string-to-double map
    // of class confidences.
    operatorDialog.addTabularDatasetColumnDropdownBox(
      columnPredictionsID, "Confidences Column",
      ColumnFilter(
        Set(ColumnType.Sparse)),
      "a",
      true
    )
    // The ".*" pattern accepts any text, so numeric validity is checked later in
    // onInputOrParameterChange against the chosen label column's type.
    operatorDialog.addStringBox(
      classToPredictID, "Class to Predict", "", ".*", required = true
    )

    // Range 0 to 500, default 20; a value of 0 is reported in the addendum as "All".
    operatorDialog.addIntegerBox(
      numThresholdsBinsID, "Number of Bins (approx.)", 0, 500, 20
    )

    operatorDialog.addDoubleBox(
      betaID, "Beta Value for F-measure (β)", 0.0, 20.0, true, true, 1.0
    )

    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    val defaultStorageLevel = "NONE"
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 3, 2048, 2048, 1, defaultStorageLevel)


  }

  /**
   * The output columns are fixed and do not depend on the input schema or parameters.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] = {
    ClassificationThresholdTuningUtils.defineColumnsOutput()
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    import ClassificationThresholdTuningUtils._

    val colLabelInput: String = getLabelColumn(params)
    val classToPredictInput: String = getClassToPredict(params)

    // Lazy so that inputSchemas.head is never evaluated on an empty map; the isEmpty test below
    // short-circuits before colLabel is forced.
    lazy val colLabel = inputSchemas.head._2.getDefinedColumns.find(col => col.columnName == colLabelInput)
    if (inputSchemas.isEmpty || !colLabel.isDefined) {
      return OperatorStatus(isValid = false, msg = None)
    }

    var colLabelType = colLabel.get.columnType

    // With a string label, any class text can match, so the schema is updated and the status is
    // valid without parsing.
    if (colLabelType == ColumnType.String){
      super.updateOutputSchema(inputSchemas, params, operatorSchemaManager) // If the dependent column is a String, then no special input validation is required.
      return OperatorStatus(true)
    }

    // Numeric dependent column: the class to predict must parse as a number
    try{
      // The parsed value is discarded and only the parse result matters: "1" or "1.0" pass, while
      // "yes" throws and yields the invalid status below.
      classToPredictInput.toDouble
      super.updateOutputSchema(inputSchemas, params, operatorSchemaManager)
      OperatorStatus(true)
    } catch {
      case e:Exception =>
        OperatorStatus(false, "Dependent column is numeric, but class to predict (" + classToPredictInput + ") is not a number")
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): CompositeVisualModel = {

    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }

}

class ClassificationThresholdTuningRuntime extends SparkDataFrameRuntime[ClassificationThresholdTuningJob]

class ClassificationThresholdTuningJob extends SparkDataFrameJob {

  override def transformWithAddendum(operatorParameters: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    import ClassificationThresholdTuningUtils._

    val sc = dataFrame.sqlContext.sparkContext

    val colLabel = getLabelColumn(operatorParameters)
    val colPredictions = getPredictionsColumnAsStrings(operatorParameters)
    val classToPredict = getClassToPredict(operatorParameters)
    val numThresholdsBins = getNumBins(operatorParameters)
    val betaValue = getBeta(operatorParameters)
    val betaValueString = betaValue.toString

    val storageLevel = getStorageLevel(operatorParameters)

    // Keeping only these two columns limits null filtering to them and fixes the positions used
    // below: label at index 0, confidences at index 1.
    val DFFiltered = dataFrame.select(colLabel, colPredictions)

    //FILTER ANY NULL
    val (dataFrameNew, nullDataMessage) = BadDataReportingUtils.filterNullDataAndReport(DFFiltered, operatorParameters, sparkUtils)
    // Persisted because this frame is read three times: for distinct labels, for the first row,
    // and for the confidence/label pairs.
    dataFrameNew.persist(storageLevel)
    checkNonEmptyDF(dataFrameNew)
    val inputNewSQLSchema = dataFrameNew.schema
    // The type is read from the filtered schema and passed to every toStringWithCheck call, so
    // labels and the class are formatted the same way.
    val colLabelType = inputNewSQLSchema.fields.find(_.name == colLabel).getOrElse(throw new NoSuchElementException(s"Cannot find column $colLabel in the input schema")).dataType

    //get output schema
    val outputTabSchema = TabularSchema(defineColumnsOutput())
    val outputSQLSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(outputTabSchema)

    // All distinct label strings are collected to the driver, so driver memory grows with the
    // number of distinct labels.
    val distinctLabelsString = dataFrameNew.select(colLabel).distinct().map(row => toStringWithCheck(row(0), colLabelType)).collect().toSet

    // Model classes are taken only from the first row's keys; take(1)(0) needs at least one row,
    // and a later row lacking the class fails inside the mapping below.
    val firstPredStringMap = dataFrameNew.select(colPredictions).take(1)(0).getAs[String](0)
    val distinctPredictionsString: Set[String] = try {
      val sparsifier: Sparsifier = new Sparsifier
      sparsifier.sparseToStringDoubleMap(firstPredStringMap).asScala.keys.toSet
    } catch {
      case e:Exception => throw new OperatorFailedException(" Could not parse " +  firstPredStringMap +
        " to [String, Double] map: Make sure the Confidences column selected is the INFO sparse column from Alpine Classifier or Predictor output "+e.toString)
    }
    // Formatted with the label type so it compares equal to label strings when the labels are
    // numeric.
    val classToPredictCorrectString = toStringWithCheck(classToPredict, colLabelType)

    // Example: labels {yes, no} with keys {yes, no, maybe} pass, while labels {yes, unknown} fail
    // here.
    if (!distinctLabelsString.subsetOf(distinctPredictionsString)){
      throw new OperatorFailedException(s"Distinct values in Dependent column ($colLabel) are not a subset of the keys in the Confidences column ($colPredictions)")
    }

    if (!distinctPredictionsString.contains(classToPredictCorrectString)){
      throw new OperatorFailedException(s"Class to predict $classToPredict was not found in the keys of the Confidences column ($colPredictions)")
    }

    //Get the confidence (for class to predict) as RDD[(ConfPositiveClass,LabelPositiveClass)]
    val rddConfLabel: RDD[(Double, Double)] = dataFrameNew.mapPartitions {
      // One Sparsifier per partition, reused for every row in it instead of built per row.
      rows =>
        val sparsifier = new Sparsifier
        rows.map { row =>
          val label = row(0)
          val predictionsMapString = row.getAs[String](1)
          val mapPredictions = sparsifier.sparseToStringDoubleMap(predictionsMapString).asScala
          // Throws on the executor, failing the job, when a row's map lacks the class.
          val confidenceClassToPredict: Double = mapPredictions.getOrElse(classToPredictCorrectString,
            throw new OperatorFailedException(s"Could not find class $classToPredictCorrectString in the Confidences column"))
          val labelString = toStringWithCheck(label, colLabelType)
          // Labels become binary for the chosen class: with class "yes", a row labelled "no" with
          // {yes:0.8, no:0.2} yields (0.8, 0.0).
          if (labelString == classToPredictCorrectString)
            (confidenceClassToPredict, 1.0)
          else
            (confidenceClassToPredict, 0.0)
        }
    }
    // The bin count goes to the metrics class unchanged, including 0.
    val metrics: BinaryClassificationMetricsAlpine = new BinaryClassificationMetricsAlpine(rddConfLabel, numThresholdsBins)

    val cumCountRDD = metrics.cumCountByThreshold()
    val cumCountPercRDD = metrics.cumCountPercByThreshold()
    val accuracyRDD = metrics.accuracyByThreshold()
    val recallRDD = metrics.recallByThreshold()
    val fScoreRDD = metrics.fMeasureByThreshold(beta = betaValue)
    val precisionRDD = metrics.precisionByThreshold()
    val liftRDD = metrics.liftByThreshold()
    val falsePositiveRateRDD = metrics.falsePositiveRateByThreshold()

    // Each metric is collected to the driver as a threshold-to-value map and broadcast, so the
    // join below needs no shuffle; driver memory grows with the number of thresholds.
    val cumCountMapBroadcast = sc.broadcast(cumCountRDD.collectAsMap())
    val cumCountPercMapBroadcast = sc.broadcast(cumCountPercRDD.collectAsMap())
    val accuracyMapBroadcast = sc.broadcast(accuracyRDD.collectAsMap())
    val precisionMapBroadcast = sc.broadcast(precisionRDD.collectAsMap())
    val liftMapBroadcast = sc.broadcast(liftRDD.collectAsMap())
    val fScoreMapBroadcast = sc.broadcast(fScoreRDD.collectAsMap())
    val falsePositiveRateMapBroadcast = sc.broadcast(falsePositiveRateRDD.collectAsMap())

    // joining all the metrics (in RDD : no ordering)
    // col "recall" (as labeled by user) is the truePositiveRate = recallRDD
    val joinedRDD: RDD[(Double, Double, Double, Double, Double, Double, Double, Double, Double)] =
      // Recall drives the join: every recall threshold yields one row, and a threshold missing
      // from another metric's map gives NaN for that metric.
      recallRDD.mapPartitions(iter => {
        iter.map {
          case recall =>
            val t = recall._1
            (t,
              cumCountMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              cumCountPercMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              accuracyMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              recall._2,
              precisionMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              liftMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              fScoreMapBroadcast.value.getOrElse[Double](t, Double.NaN),
              falsePositiveRateMapBroadcast.value.getOrElse[Double](t, Double.NaN)
            )
        }
      }, preservesPartitioning = true)

    // attach KS to output
    val joinedRDDWithKS :RDD[Row] = joinedRDD.map{
      // The tuple order must match defineColumnsOutput; cumCount becomes Long, and KS is recall
      // minus false positive rate, so recall 0.8 and rate 0.3 give 0.5.
      case (t, cumCount, cumCountPerc, accuracy, recall, precision, lift, fScore, fPosRate) => Row.fromTuple(
        (t, cumCount.toLong, cumCountPerc, accuracy, recall, precision, lift, fScore, fPosRate,recall-fPosRate ))
    }

    // Rows follow recallRDD's partition order and are not sorted by threshold.
    val finalDF = dataFrame.sqlContext.createDataFrame(joinedRDDWithKS, outputSQLSchema)

    // Class and label lists are sorted so the addendum reads the same on every run.
    val message: List[List[String]] = List(
      List("<b>Parameters</b>", ""),
      List("Dependent Column:", s"$colLabel"),
      List("Confidences Column:", s"$colPredictions"),
      List("Class to Predict:", s"$classToPredictCorrectString"),
      List("Beta (for F-measure):", s"$betaValueString"),
      List("Number of Bins (approx. number)", s"${if(numThresholdsBins==0) "All " else numThresholdsBins.toString}"),
      AddendumWriter.emptyRow,
      List("<b>Output</b>", ""),
      List("Model Classes:", s"${distinctPredictionsString.toSeq.sorted.mkString(", ")}"),
      List("Distinct Values in Dependent Column:", s"${distinctLabelsString.toSeq.sorted.mkString(", ")}"),
      AddendumWriter.emptyRow
    )

    // The null-filtering report is placed between the parameter table and the output location.
    val addendum = HtmlTabulator.format(message) + nullDataMessage + AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))

    (finalDF, AddendumWriter.createStandardAddendum(addendum))

  }

}
