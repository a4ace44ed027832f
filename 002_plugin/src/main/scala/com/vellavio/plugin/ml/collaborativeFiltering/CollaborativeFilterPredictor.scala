/*
 * Scores a tabular dataset against a trained Collaborative Filtering (ALS) model and appends a
 * Predicted_Rating column to each row. The GUI node collects the user and product columns, the
 * HDFS output settings and the Spark options, and it publishes the output schema from the input
 * schema. At run time the job loads the model and keys the input rows by their (user, product)
 * pair. It predicts each distinct pair once and joins the predictions back onto the rows. It then
 * saves the result with an addendum that compares the row counts of the input and the output.
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{Square, OperatorIcon}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsStorageFormatType, HdfsParameterUtils, HtmlTabulator, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import org.apache.spark.SparkContext
import org.apache.spark.mllib.recommendation._
import org.apache.spark.sql.{SQLContext, Row, DataFrame}
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable

object CFPredictor{
  val addendumKey = "key"

  /**
   * Appends the Double column after all of the input's defined columns. Row.merge in
   * dataFrameTransformation puts the prediction last, so the two orders must stay the same.
   */
  def tabularSchema(inputSchema: TabularSchema): TabularSchema = {
    TabularSchema(
      inputSchema.getDefinedColumns ++
        Seq(
          ColumnDef("Predicted_Rating", ColumnType.Double)
        ))
  }
}

/**
 * SignatureFunction of Alternating Least Squares (ALS) Predictor
 */
class CollaborativeFilterPredictorSignature
  extends OperatorSignature[
    CollaborativeFilterPredictorGUINode,
    CollaborativeFilterPredictorRuntime] {

  /**
   * Holds the operator's static catalogue entry: its name, category, icon and help text.
   */
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Collaborative Filter Predictor",
      OperatorCategories.PREDICTOR,
      None,
      1,
      Some("https://wiki.example/display/V6/Collaborative+Filtering"),
      iconNameOption = Some(OperatorIcon("cfPredict",Square)),
      shortDescriptionOption = Some("A <b>Prediction Operator</b> that uses both the model trained by the Collaborative " +
        "Filter Trainer and a dataset. It outputs predicted ratings for products using the Collaborative " +
        "Filtering model created by the "))
  }
}

class CollaborativeFilterPredictorGUINode
  extends OperatorGUINode[
    Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel],
    HdfsTabularDataset] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    operatorDialog.addTabularDatasetColumnDropdownBox(
      CFParamUtils.userColParam,
      CFParamUtils.USER_COL_DISPLAY,
      CFParamUtils.intAndStringColumnFilter,
      "a"
    )

    operatorDialog.addTabularDatasetColumnDropdownBox(
      CFParamUtils.productColParam,
      CFParamUtils.PRODUCT_COL_DISPLAY,
      CFParamUtils.intAndStringColumnFilter,
      "a"
    )

    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)

    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.CSV)

    // The storage level chosen here defaults to MEMORY_AND_DISK, and dataFrameTransformation reads
    // it back to persist the keyed rows.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 2, 1024, 1024, 5, "MEMORY_AND_DISK")
  }

  /**
   * Invoked when the operator is required to provide the automatically generated metadata about
   * its output under the current set of parameters and input schemas.
   */
  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // Takes the schema from the first entry of the map only. With no inputs, no output schema is
    // set and the operator is reported as invalid.
    if (inputSchemas.nonEmpty) {
      val inputSchema = inputSchemas.head._2
      // update the output schema.
      operatorSchemaManager.setOutputSchema(CFPredictor.tabularSchema(inputSchema))
      OperatorStatus(isValid = true)
    }
    else {
      OperatorStatus(isValid = false)
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }
}

/**
 * Binds the job class to the same input pair and output type as the GUI node. It has no logic of
 * its own.
 */
class CollaborativeFilterPredictorRuntime
  extends SparkRuntimeWithIOTypedJob[CollaborativeFilterPredictorJob,
    Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel], HdfsTabularDataset]

class CollaborativeFilterPredictorJob extends SparkIOTypedPluginJob[Tuple2[HdfsTabularDataset,
  HdfsCollaborativeFilteringModel], HdfsTabularDataset] {

  /**
   * Gets overridden by class extensions, but not called by users directly. This method
   * is where the actual work is done for the Spark job.
   *
   * @param sparkContext Spark Context
   * @param appConf scala.collection.mutable.Map[String, String]
   * @param input the input dataset and the trained model
   * @param operatorParameters com.vellavio.plugin.core.OperatorParameters
   * @return the saved dataset with the predicted ratings
   */
  override def onExecution(sparkContext: SparkContext,
                           appConf: mutable.Map[String, String],
                           input: Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel],
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {

    val sparkUtils = new SparkRuntimeUtils(sparkContext)
    val sqlContext = new SQLContext(sparkContext)
    // Transformation
    val (finalData, messageList) = dataFrameTransformation(input, operatorParameters, sparkUtils, sqlContext)

    // Write Data
    val outputPath = HdfsParameterUtils.getOutputPath(operatorParameters)
    // The report table is rendered as HTML, and the output location is appended below it in the
    // same addendum.
    val message = HtmlTabulator.format(messageList) + "<br><b>Output</b>" +
      AddendumWriter.reportOutputLocation(outputPath, "<br>The results of the predictor are stored at")
    val addendum = AddendumWriter.createStandardAddendum(message)
    val storageFormat = HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(operatorParameters)

    // The saved dataset is the operator's output, stored in the format and with the overwrite flag
    // chosen in the dialog.
    sparkUtils.saveDataFrame(outputPath, finalData, storageFormat, overwrite,
      Some(operatorParameters.operatorInfo), addendum, TSVAttributes.defaultCSV)
  }

  def dataFrameTransformation(input: Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel],
                              operatorParameters: OperatorParameters,
                              sparkUtils: SparkRuntimeUtils,
                              sqlContext: SQLContext): (DataFrame, List[List[String]]) = {
    // The storage level falls back to MEMORY_AND_DISK when the parameter is absent. Spark's
    // StorageLevel.fromString throws on a name it does not recognise.
    val storageLevel = StorageLevel.fromString(
      SparkParameterUtils.getStorageLevel(operatorParameters).getOrElse("MEMORY_AND_DISK"))

    // Load model
    val model = HdfsModelUtils.getALSModelFromDataset(sparkUtils, input._2)

    // Get input column info
    val (_, userColumn) = operatorParameters.getTabularDatasetSelectedColumn(CFParamUtils.userColParam)
    val (_, productColumn)
    = operatorParameters.getTabularDatasetSelectedColumn(CFParamUtils.productColParam)

    // Load DataFrame
    val inputDataFrame = sparkUtils.getDataFrame(input._1)
    // indexOf returns -1 when the selected column name is not among the DataFrame's columns.
    val userColumnIndex = inputDataFrame.columns.indexOf(userColumn)
    val productColumnIndex = inputDataFrame.columns.indexOf(productColumn)

    // Transform Data
    // get a list of user products to predict
    // key by a tuple of (user,product) for the join
    val userProducts = HdfsModelUtils.getUserProductRDD(sparkUtils,
      input._2, inputDataFrame, userColumnIndex, productColumnIndex)

    // Persisted because the keyed RDD is used twice, once for its keys in predict and once as the
    // left side of the join, so it is not recomputed from the input.
    userProducts.persist(storageLevel)

    // get the predictions and send to an RDD
    val ratingDataKeyed = model.predict(userProducts.keys.distinct())
      .map { case Rating(user, product, rating) => ((user, product), rating) }

    val finalSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(
      CFPredictor.tabularSchema(input._1.tabularSchema))

    // The left outer join keeps every keyed row even when the model returns no rating for its
    // pair. Such rows get NaN instead of being dropped. The join shuffles the data, so the output
    // row order is not the input order.
    val finalDataRDD = userProducts.leftOuterJoin(ratingDataKeyed).map {
      case ((user, product), (row, prediction)) => Row.merge(row, Row(prediction.getOrElse(Double.NaN)))
    }

    val finalData = sqlContext.createDataFrame(finalDataRDD, finalSchema)

    // Each count triggers a separate Spark job. The input and output counts are handed to
    // generateBadDataReport, which reports any difference between them.
    val dataFrameCount = inputDataFrame.count()
    val finalDataCount = finalData.count()

    // These rows become the HTML table in the addendum: operator identity first, then the count
    // report, then the chosen user and product columns.
    val messageList = List(
      List("Operator Type", "Collaborative Filter Predictor"),
      List("Operator Name", operatorParameters.operatorInfo.name),
      AddendumWriter.emptyRow
    ) ++ AddendumWriter.generateBadDataReport(dataFrameCount, finalDataCount) ++ List(
      AddendumWriter.emptyRow,
      List("<b>Input Parameters:</b> ", "  "),
      List(CFParamUtils.USER_COL_DISPLAY, userColumn),
      List(CFParamUtils.PRODUCT_COL_DISPLAY, productColumn)
    )

    (finalData, messageList)
  }
}
