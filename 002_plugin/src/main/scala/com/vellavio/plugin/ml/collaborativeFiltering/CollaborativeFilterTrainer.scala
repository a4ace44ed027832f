/*
 * Defines a Spark operator that trains an ALS collaborative-filtering model from a table of user,
 * product and rating columns. The GUI node builds a dialog whose parameter keys come from
 * CFParamUtils, and CF_TrainerJob reads the same keys back at execution. The job turns rows into
 * ratings, trains one or more parameter sets through CFModelTrainingUtils, writes a CSV of
 * per-model results and saves the returned model's user and product factors under the output
 * directory. It stores an HTML summary and the CSV path in the model's addendum, and
 * onOutputVisualization reads those two entries back to render the results.
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core.dialog.ColumnFilter
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HdfsStorageFormatType, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{Hexagon, OperatorIcon}
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.utils.HtmlTabulator
import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext
import org.apache.spark.storage.StorageLevel

/**
 * Shared parameter keys and labels. Each key string must be the same where the dialog registers it
 * and where the job reads it.
 */
object CFParamUtils {
  val PRODUCT_DISPLAY_NAME = "product"
  val USER_DISPLAY_NAME = "user"

  val userColParam = "userIdCol"
  val productColParam = "productIdCol"
  val ratingColParam = "Rating_Col"

  val USER_COL_DISPLAY = s"Users Column"
  val PRODUCT_COL_DISPLAY = s"Products Column"
  val RATING_COL_DISPLAY = "Ratings Column"

  val numModelsParam  = "numModels"
  val lambdasSeedParam = "ranksSeed"
  val numItersSeedParam = "numIters"
  val ranksSeedParam = "ranksSeedParam"
  val alphaSeedParam = "alpha"

  val additionalModelsParam = "addModels"
  val addiontalModelsYES = "yes"
  val additionalModelsNO = "no"

  val userPathKey = "userPath"
  val productPathKey = "productPath"
  val trainingInfo = "trainingInfo"
  val trainingTableKey = "tableKey"

  /**
   * Accepts Int, Long and String id columns, and the pattern .+ matches any non-empty column name.
   * String ids are the case that later gets a key path in the job.
   */
  val intAndStringColumnFilter = new ColumnFilter(Set(ColumnType.Int,
    ColumnType.Long, ColumnType.String), ".+")

  val RANK_DISPLAY = "Number of Latent Factors (Rank)"
  val NUMBER_ITERATIONS_DISPLAY = "Number of Iterations"
  val LAMBDA_DISPLAY = "Regularization Parameter (λ)"

  /* Above this number of iterations, checkpointing is enabled. */
  val CHECKPOINT_THRESHOLD = 50
}

import com.vellavio.plugin.ml.collaborativeFiltering.CFParamUtils._

class CollaborativeFilterTrainerSignature extends OperatorSignature[CollaborativeFilterTrainerGUINode,
  CollaborativeFilterTrainerRuntime] {
  override def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Collaborative Filter Trainer",
      OperatorCategories.MODEL,
      authorOption = Some("Jordan Reyes"),
      versionOption = 1,
      helpURLOption = Some("https://docs.example/wiki/display/V6/Collaborative+Filtering"),
      iconNameOption = Some(OperatorIcon("cfTrainer", Hexagon)),
      shortDescriptionOption = Some("A <b>Modeling Operator</b> used commonly for recommender systems." +
        " Given input data for users, products, and ratings, the Collaborative Filtering Trainer " +
        "uses an ALS method in which users and products are described by a small set of latent factors" +
        " that can be used to predict unknown or empty entries in the sparse matrix."))
  }
}

/**
 * Binds the tabular input and the model output to CF_TrainerJob, which does the Spark work.
 */
class CollaborativeFilterTrainerRuntime extends SparkRuntimeWithIOTypedJob[
  CF_TrainerJob,
  HdfsTabularDataset,
  HdfsCollaborativeFilteringModel]

class CollaborativeFilterTrainerGUINode
  extends OperatorGUINode[HdfsTabularDataset, HdfsCollaborativeFilteringModel] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    operatorDialog.addTabularDatasetColumnDropdownBox(userColParam,
      USER_COL_DISPLAY, intAndStringColumnFilter, "a")

    operatorDialog.addTabularDatasetColumnDropdownBox(productColParam,
      PRODUCT_COL_DISPLAY, intAndStringColumnFilter, "a")

    operatorDialog.addTabularDatasetColumnDropdownBox(ratingColParam,
      RATING_COL_DISPLAY, ColumnFilter.NumericOnly, "a")

    // The integer boxes take id, label, minimum, maximum and default. Rank ranges 3 to 100 with
    // default 5, and iterations range 1 to 200 with default 10, so a default run stays under
    // CHECKPOINT_THRESHOLD.
    operatorDialog.addIntegerBox(ranksSeedParam, RANK_DISPLAY, 3, 100, 5)
    operatorDialog.addIntegerBox(numItersSeedParam, NUMBER_ITERATIONS_DISPLAY, 1, 200, 10)
    // Both ends are excluded, so lambda must lie strictly between 0 and 1, with default 0.01.
    operatorDialog.addDoubleBox(lambdasSeedParam, LAMBDA_DISPLAY + " per Model", 0.0, 1.0,
      inclusiveMin = false, inclusiveMax = false, 0.01)

    operatorDialog.addRadioButtons(additionalModelsParam, "Vary Parameters and Pick Model with Lowest Error (slower)",
      Seq(addiontalModelsYES, additionalModelsNO), additionalModelsNO)
    operatorDialog.addIntegerBox(numModelsParam, "Number of Additional Parameters to Try " +
      "(See Documentation)", 0, 100, defaultValue = 0)

    HdfsParameterUtils.addOutputDirectorySelector(operatorDialog)

    // The storage level chosen here defaults to MEMORY_AND_DISK, and the job reads it back through
    // SparkParameterUtils.getStorageLevel.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 5,
      defaultExecutorMemoryMB = 1024, defaultDriverMemoryMB = 1024, defaultAdditionalOverheadMemoryMB = 1, "MEMORY_AND_DISK")
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager):
  OperatorStatus = {

    // Always reports valid, so no column or parameter combination is rejected before execution.
    OperatorStatus(isValid = true)
  }

  override def onOutputVisualization(params: OperatorParameters, output: HdfsCollaborativeFilteringModel,
                                     visualFactory: VisualModelFactory): VisualModel = {
    val addendum = output.addendum
    // Falls back to literal text when the summary entry is absent, so the HTML pane still renders.
    val summary = new HtmlVisualModel(addendum.getOrElse(
      trainingInfo, "Cannot find key").toString)

    // Describes the five columns of the training-table CSV that the job saved at the path stored
    // under trainingTableKey.
    val modelTrainingSchemaAlpine = TabularSchema(Seq(ColumnDef("Model Number", ColumnType.Int),
      ColumnDef("Rank", ColumnType.Int), ColumnDef("Number of Iterators", ColumnType.Int),
      ColumnDef("Lambda", ColumnType.Double), ColumnDef("RMSE", ColumnType.Double)))
    // Unlike the summary lookup above, this calls get on the Option, so an addendum without
    // trainingTableKey throws NoSuchElementException.
    val table = addendum.get(trainingTableKey).get.toString

    // Wraps the saved CSV path as a dataset so the visual factory can draw it as a table.
    val tableAsHdfs = new HdfsDelimitedTabularDatasetDefault(table, modelTrainingSchemaAlpine,
      TSVAttributes.defaultCSV, addendum = Map())

    val visualization = new CompositeVisualModel

    visualization.addVisualModel("Model Training Summary", summary)
    visualization.addVisualModel("Training Table",
      visualFactory.createTabularDatasetVisualization(tableAsHdfs))

    visualization
  }
}
/**
  * Spark execution code for Collaborative Filter Trainer.
  */
class CF_TrainerJob extends SparkIOTypedPluginJob[HdfsTabularDataset, HdfsCollaborativeFilteringModel] {

  override def onExecution(sparkContext: SparkContext,
                           appConf: scala.collection.mutable.Map[String, String],
                           input: HdfsTabularDataset,
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsCollaborativeFilteringModel = {

    // Factors, optional key maps and the training table are all written beneath this one
    // directory.
    val outputDirectory = operatorParameters.getStringValue(HdfsParameterUtils.outputDirectoryParameterID)
    val userPath = outputDirectory + "/userFactors"
    val productPath = outputDirectory + "/productFactors"

    //Get Input Parameters
    val inputSchema = input.tabularSchema
    val userIdCol = operatorParameters.getTabularDatasetSelectedColumn(userColParam)._2
    val productIdCol = operatorParameters.getTabularDatasetSelectedColumn(productColParam)._2

    // The find result is unwrapped with get, which throws if the selected column name is absent
    // from the input schema.
    val userIdType = inputSchema.getDefinedColumns.find(columnDef =>
      columnDef.columnName == userIdCol).get.columnType

    val productIdType = inputSchema.getDefinedColumns.find(columnDef =>
      columnDef.columnName == productIdCol).get.columnType

    // A key path is set only for id types other than Int and Long. For example, a String user
    // column yields Some(outputDirectory + "/userKeys"), while an Int column yields None.
    val needToConvertUserIds = userIdType != ColumnType.Int && userIdType != ColumnType.Long
    val userKeysPath = if (needToConvertUserIds) {
      Some(outputDirectory + "/userKeys")
    } else None

    val needToConvertProductIds = productIdType != ColumnType.Int && productIdType != ColumnType.Long
    val productKeysPath = if (needToConvertProductIds) {
      Some(outputDirectory + "/productKeys")
    } else None

    val ratingCol = operatorParameters.getTabularDatasetSelectedColumn(ratingColParam)._2
    val numberModels = CFModelTrainingUtils.getNumberOfAdditionalModels(operatorParameters)

    // Get model parameters and Spark settings
    val ranksSeed = operatorParameters.getIntValue(ranksSeedParam)
    val lambdaSeed = operatorParameters.getDoubleValue(lambdasSeedParam)
    val numItersSeed = operatorParameters.getIntValue(numItersSeedParam)
    // A missing storage level becomes "NONE", which StorageLevel.fromString maps to no
    // persistence.
    val storageLevel = StorageLevel.fromString(
      SparkParameterUtils.getStorageLevel(operatorParameters).getOrElse("NONE"))

    val sparkUtils = new SparkRuntimeUtils(sparkContext)

    //Obtain input as a Data Frame and convert to an RDD of Ratings
    val dataFrame = sparkUtils.getDataFrame(input)

    // Receives both optional key paths, so id conversion is decided per column by the types
    // checked above.
    val ratingData = CFModelTrainingUtils.getRatingDataFast(sparkUtils, dataFrame, userIdCol, productIdCol, ratingCol,
      userKeysPath, productKeysPath, operatorParameters)

    //Sets the CheckPointing directory if need too
    val regularizationParams = CFModelTrainingUtils.generateCFModelParams(numberModels,
      ranksSeed, lambdaSeed, numItersSeed)

    // Uses the largest iteration count across all generated parameter sets, not only the seed. For
    // example, a seed of 10 plus a generated set of 60 exceeds 50 and turns checkpointing on,
    // which cuts the RDD lineage that grows with each ALS iteration.
    val maxNumberIterations = regularizationParams.numIters.max
    if (maxNumberIterations > CHECKPOINT_THRESHOLD) {
      // The checkpoint directory sits beside the output path with a _checkpoint suffix.
      val checkPointDir = HdfsParameterUtils.getOutputPath(operatorParameters) + "_checkpoint"
      sparkContext.setCheckpointDir(checkPointDir)
      listener.notifyMessage("Setting Check-pointing directory to" + sparkContext.getCheckpointDir.getOrElse("None Set"))
    }

    //Train the collaborative filtering model
    val (model, tableList, trainingMessage) = CFModelTrainingUtils
      .trainMultipleModels(ratingData, regularizationParams, storageLevel)

    //Produce the training result summary
    val tableRDD = sparkContext.parallelize(tableList.toList)

    val trainingTableSchema = sparkUtils
      .convertTabularSchemaToSparkSQLSchema(CFModelTrainingUtils.modelTrainingSchemaAlpine)

    // Sorting by RMSE ascending puts the lowest-error parameter set in the first row of the saved
    // CSV and of the displayed table.
    val trainingTableDataFrame = new SQLContext(sparkContext).createDataFrame(tableRDD,
      trainingTableSchema).sort("RMSE")

    // Overwrite lets a rerun into the same directory replace the old table, and the returned
    // object's path goes into the addendum.
    val traingTableIoObject = sparkUtils.saveDataFrame(outputDirectory + "/modelTrainingResults",
      trainingTableDataFrame, HdfsStorageFormatType.CSV, overwrite = true, None, Map(), TSVAttributes.defaultCSV)

    //Generate result summary
    val badDataReport = AddendumWriter.generateBadDataReport(originalCount = dataFrame.count(),
      cleanedCount = ratingData.count())

    val opInfo = operatorParameters.operatorInfo

    // Rows are lists for HtmlTabulator, with emptyRow separating sections. The bad-data report
    // compares the input count with the cleaned rating count, and trainingMessage from training
    // comes last.
    val summery = List(List("Operator Type", "Collaborative Filter Trainer"), List("Operator Name",
      opInfo.name), AddendumWriter.emptyRow) ++
      badDataReport ++ List(AddendumWriter.emptyRow, List("<b>Input Parameters</b>", "   "),
      List(USER_COL_DISPLAY, userIdCol),
      List(PRODUCT_COL_DISPLAY, productIdCol)) ++ trainingMessage

    // If extra models were requested but fewer than two result rows came back, a warning block is
    // placed first. For example, numberModels 3 with one row yields the warning.
    val newList = if (numberModels > 1 && tableList.length < 2) {
      val warning = List(List("Warning: Could not train multiple models."),
        List("Validation set had no overlap with test set."), AddendumWriter.emptyRow)
      warning ++ summery
    } else {
      // Otherwise the heading counts rows of the training table, which runs another Spark job.
      List(List(trainingTableDataFrame.count() + " Models Trained.", ""), AddendumWriter.emptyRow) ++ summery
    }

    // HTML table first, then the two factor locations that the model carries as userPath and
    // productPath.
    val summaryString = HtmlTabulator.format(newList) + "<br>Output<br>" +
      AddendumWriter.reportOutputLocation(userPath,
        "The latent factors for the UserIds (" + userIdCol + ") are stored at:") +
      AddendumWriter.reportOutputLocation(productPath,
        "The latent factors for the ProductIds (" + productIdCol + ") are stored at:")

    // These two keys are exactly what onOutputVisualization looks up.
    val addendum = Map(trainingInfo -> summaryString,
      trainingTableKey -> traingTableIoObject.path)

    // Save the Model
    val hdfsModel = new HdfsCollaborativeFilteringModel(userPath, productPath,
      model.rank, addendum = addendum, userKeysPath = userKeysPath, productKeyPath = productKeysPath)

    // hdfsModel is built before the saves because both helpers receive it along with the trained
    // model.
    HdfsModelUtils.saveUserFactors(sparkContext, sparkUtils, model, hdfsModel, operatorParameters)
    HdfsModelUtils.saveProductFactors(sparkContext, sparkUtils, model, hdfsModel, operatorParameters)
    hdfsModel
  }
}
