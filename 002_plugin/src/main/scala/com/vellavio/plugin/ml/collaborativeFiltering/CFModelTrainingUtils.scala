package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.AddendumWriter
import org.apache.spark.HashPartitioner
import org.apache.spark.mllib.recommendation.{ALS, MatrixFactorizationModel, Rating}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable.MutableList
import scala.util.Random

object CFModelTrainingUtils {

  /**
    * Converts the a Dataframe into an RDD[Rating] for Collaborative Filtering.
    *
    * @param sparkUtils Used to delete old key files and to save the indexed keys as CSV
    * @param dataFrame  Input data to be converted into RDD[Rating]
    * @param userId     Column name for the userID or the userName
    * @param productId  Column name for the productID or the productName
    * @param rating     Column for the rating
    * @param userKeysPath If defined, user names are indexed and the keys are saved here to be used
    *                 during scoring later.
    * @param productKeysPath If defined, product names are indexed and the keys are saved here to be used
    *                 during scoring later.
    * @return rating data as RDD[Rating]
    */
  def getRatingDataFast(sparkUtils: SparkRuntimeUtils,
                        dataFrame: DataFrame,
                        userId: String,
                        productId: String,
                        rating: String,
                        userKeysPath: Option[String],
                        productKeysPath: Option[String],
                        operatorParameters: OperatorParameters
                       ): RDD[Rating] = {
    val LEFT_OUTER = "LeftOuter"
    val USER_ID_NAME = "uId"
    val PRODUCT_ID_NAME = "pId"

    val sqlContext = dataFrame.sqlContext
    val selectedDf: DataFrame = dataFrame.select(userId, productId, rating)
    // Every field is read through toString, so a null user, product or rating throws
    // NullPointerException once the RDD is evaluated.
    val selected = selectedDf.map(row => (row.get(0).toString, row.get(1).toString, row.get(2).toString))
    // Keys left by an earlier run are removed before the new keys are written to the same path.
    if (userKeysPath.isDefined) {
      sparkUtils.deleteFilePathIfExists(userKeysPath.get)
    }
    if (productKeysPath.isDefined) {
      sparkUtils.deleteFilePathIfExists(productKeysPath.get)
    }

    (userKeysPath, productKeysPath) match {
      case (None, None) =>
        // Without key files, ids must already be numeric text. Non-numeric ids or ratings throw
        // NumberFormatException only when the RDD is evaluated.
        selectedDf map (row => new Rating(row.get(0).toString.toInt, row.get(1).toString.toInt, row.get(2).toString.toDouble))

      case (Some(keysPath: String), None) =>
        // zipWithIndex gives each distinct name a Long index from 0 to count - 1. The order
        // follows the partition layout, so the saved keys file is the only record of the mapping.
        // Indexes are later parsed with toInt, so every index must fit in an Int.
        val userNames = selected.map(_._1).distinct().zipWithIndex()
        val userNamesDataFrame = sqlContext.createDataFrame(userNames.map(Row.fromTuple), keysSchemaSQL)
        sparkUtils.saveAsCSV(keysPath, userNamesDataFrame, TSVAttributes.defaultCSV, Some(operatorParameters.operatorInfo))

        val keyColumnName = keysSchemaSQL(0).name
        val hashCodeColumnName = keysSchemaSQL(1).name

        // The broadcast hint ships the small key table to every executor so the large input is not
        // shuffled for the join.
        val joined = selectedDf.join(broadcast(userNamesDataFrame), selectedDf(userId) === userNamesDataFrame(keyColumnName), LEFT_OUTER)
          .selectExpr(s"$hashCodeColumnName as ${CFParamUtils.userColParam}", productId, rating)
        joined map (row => new Rating(row.get(0).toString.toInt, row.get(1).toString.toInt, row.get(2).toString.toDouble))

      case (None, Some(keysPath: String)) =>
        val keyColumnName = keysSchemaSQL(0).name
        val hashCodeColumnName = keysSchemaSQL(1).name

        val productNames = selected.map(_._2).distinct().zipWithIndex()
        val productNamesDataFrame = sqlContext.createDataFrame(productNames.map(Row.fromTuple), keysSchemaSQL)
        sparkUtils.saveAsCSV(productKeysPath.get, productNamesDataFrame, TSVAttributes.defaultCSV, Some(operatorParameters.operatorInfo))
        val joined = selectedDf.join(broadcast(productNamesDataFrame), selectedDf(productId) === productNamesDataFrame(keyColumnName), LEFT_OUTER)
          .selectExpr(userId, s"$hashCodeColumnName as $PRODUCT_ID_NAME", rating)
        joined map (row => new Rating(row.get(0).toString.toInt, row.get(1).toString.toInt, row.get(2).toString.toDouble))

      case (Some(userKeyPath: String), Some(productKeyPath: String)) =>
        val userNames = selected.map(_._1).distinct().zipWithIndex()
        val userNamesDataFrame = sqlContext.createDataFrame(userNames.map(Row.fromTuple), keysSchemaSQL)
        val keyColumnName = keysSchemaSQL(0).name
        val hashCodeColumnName = keysSchemaSQL(1).name

        sparkUtils.saveAsCSV(userKeyPath, userNamesDataFrame, TSVAttributes.defaultCSV, Some(operatorParameters.operatorInfo))

        val productNames = selected.map(_._2).distinct().zipWithIndex()
        val productNamesDataFrame = sqlContext.createDataFrame(productNames.map(Row.fromTuple), keysSchemaSQL)

        sparkUtils.saveAsCSV(productKeyPath, productNamesDataFrame, TSVAttributes.defaultCSV, Some(operatorParameters.operatorInfo))

        val userJoin: DataFrame = selectedDf
          .join(broadcast(userNamesDataFrame), selectedDf(userId) === userNamesDataFrame(keyColumnName), LEFT_OUTER)
          .selectExpr(s"$hashCodeColumnName as $USER_ID_NAME", productId, rating)

        val productJoin = userJoin
          .join(broadcast(productNamesDataFrame), selectedDf(productId) === productNamesDataFrame(keyColumnName), LEFT_OUTER)
          .selectExpr(USER_ID_NAME, s"$hashCodeColumnName as $PRODUCT_ID_NAME", rating)
        productJoin map (row => new Rating(row.get(0).toString.toInt, row.get(1).toString.toInt, row.get(2).toString.toDouble))
    }
  }

  /**
   * Column 0 holds the name and column 1 the Long index, matching the (String, Long) tuples from
   * zipWithIndex.
   */
  val keysSchemaSQL = StructType(Array(StructField("StringValue", StringType), StructField("hashcode", LongType)))
  /**
   * The column order must match the rows built with Row.fromTuple, which hold model number, rank,
   * iterations, lambda and RMSE.
   */
  val modelTrainingSchemaAlpine = TabularSchema(Seq(
    ColumnDef("Model Number", ColumnType.Int),
    ColumnDef("Rank", ColumnType.Int),
    ColumnDef("Number of Iterators", ColumnType.Int),
    ColumnDef("Lambda", ColumnType.Double),
    ColumnDef("RMSE", ColumnType.Double)))


  def generateCFModelParams(numberOfPermutations: Int,
                            ranksSeed: Int,
                            lambdasSeed: Double,
                            numItersSeed: Int): CFModelParams = {
    val ranksRandom = new Random(ranksSeed)
    // Ranks are drawn from 1 to 99 and numIters from 1 to 19, both from generators seeded with
    // ranksSeed, so they repeat across runs. Lambdas come from an unseeded generator and differ on
    // every run. Each list starts with the value the user supplied, so head is always the user's
    // choice.
    val ranks = ranksSeed :: List.tabulate(numberOfPermutations - 1)(n => 1 + ranksRandom.nextInt(99)) // 1 to 99
    val lambdasRandom = new Random()
    val lambdas = lambdasSeed :: List.tabulate(numberOfPermutations - 1)(n => lambdasRandom.nextDouble()) //0 to 1
    val numItersRandom = new Random(ranksSeed)
    // The numIters list holds at most 21 entries no matter how large numberOfPermutations is. With
    // numberOfPermutations = 1, every list holds only its seed value.
    val numIters = numItersSeed :: List.tabulate(math.min(numberOfPermutations - 1, 20))(n => 1 + numItersRandom.nextInt(19)) //1 to 19

    new CFModelParams(ranks, lambdas, numIters, numberOfPermutations)

  }

  def getNumberOfAdditionalModels(operatorParameters: OperatorParameters): Int = {
    // The comparison ignores case. Any other answer trains exactly one model.
    val trainMultiple = operatorParameters.getStringValue(CFParamUtils.additionalModelsParam)
      .equalsIgnoreCase(CFParamUtils.addiontalModelsYES)
    if (trainMultiple) {
      operatorParameters.getIntValue(CFParamUtils.numModelsParam)
    } else {
      1
    }
  }

  /**
    * Train multiple models using the permutations of the given model parameters
    *
    * @param ratings               Ratings
    * @param regularizationParams Model Parameters
    *                              - Ranks, lambdas and numIters are used for training the models
    *                              - trainingSize, validation size and test fraction are used only used for RMSE calculation
    * @return Final model trained on all data with the best parameters, a table with the RMSE of all the models
    *         (RMSE is calculated on the validation set) and a summary to display
    */
  def trainMultipleModels(ratings: RDD[Rating],
                          regularizationParams: CFModelParams,
                          storageLevel: StorageLevel = StorageLevel.MEMORY_AND_DISK):
  (MatrixFactorizationModel, MutableList[Row], List[List[String]]) = {
    if (regularizationParams.permutations > 1) {
      // Split ratings into training, validation and test sets.
      val randomSplit = ratings.randomSplit(Array(regularizationParams.TRAINING_SIZE, regularizationParams.VALIDATION_SIZE,
        regularizationParams.TEST_SIZE), 1L)

      val training = randomSplit(0)
      // Training is persisted because every ALS.train call in the loop reads it again.
      training.persist(storageLevel)

      val validation = randomSplit(1)

      val test = randomSplit(2)
      test.persist(storageLevel)

      //Sizes can be used for estimating the train/test split.
      val numTraining = training.count()
      val numValidation = validation.count()
      val numTest = test.count()

      //Remove rows for userId and productIDs that are not in traing set, from validation
      //For these users RMSE cannot be calculated
      val trainingUserSet = training.map(r => r.user).distinct().map((_, 1)).collectAsMap()
      val trainProductSet = training.map(r => r.product).distinct().map((_, 1)).collectAsMap()
      val userBroadcast = training.sparkContext.broadcast(trainingUserSet)
      val productBrodcast = training.sparkContext.broadcast(trainProductSet)

      val validationSetFiltered = validation
        .mapPartitions({ iter: Iterator[Rating] =>
          val uMap = userBroadcast.value
          val pMap = productBrodcast.value
          iter.filter(r => (uMap.contains(r.user)
            && pMap.contains(r.product)))
        })

      // If no validation row has both a user and a product seen in training, no RMSE can be
      // measured. In that case a single model is trained on all ratings with the head parameters.
      if (validationSetFiltered.isEmpty()) {
        return trainOneModel(ratings, regularizationParams, storageLevel)
      }

      var bestModel: Option[MatrixFactorizationModel] = None

      var bestValidationRmse = Double.MaxValue
      var bestRank = regularizationParams.ranks.head
      var bestLambda = regularizationParams.lambdas.head
      var bestNumIter = regularizationParams.numIters.head

      val validationPairs: RDD[((Int, Int), Double)] = validationSetFiltered.map(r =>
        ((r.user, r.product), r.rating))

      //Partition the data on Hashed user:product pair. This will speed up prediction process.
      val hashPartitioner = new HashPartitioner(validationPairs.partitions.length)
      if (storageLevel != StorageLevel.NONE) {
        validationPairs.partitionBy(hashPartitioner)
      }

      validationPairs.persist(storageLevel)
      //Fromt the validation data we only need the keys (userID,productID) pair. Prediciton is based on the keys
      val validationKeys = validationPairs.keys
      validationKeys.persist(storageLevel)

      val modelTrainingTableList = new MutableList[Row]()
      var n = 0
      // One model is trained for every combination of the three lists. For example, 3 ranks, 3
      // lambdas and 3 numIters give 27 ALS runs, and n numbers them 0 to 26.
      for (rank <- regularizationParams.ranks; lambda <- regularizationParams.lambdas; numIter <- regularizationParams.numIters) {
        //Train the model on the training data with the current parameters
        val model = ALS.train(training, rank, numIter, lambda)

        //Calculate RMSE on the validation data. Save the model parameters that produce the best model.
        val validationRmse = computeRmseFaster(model, validationPairs, validationKeys)

        //Write RMSE on to the modelDiagostics Row
        modelTrainingTableList += Row.fromTuple((n, rank, numIter, lambda, validationRmse))
        // The comparison is strict, so on equal RMSE the earliest combination is kept.
        if (validationRmse < bestValidationRmse) {
          bestModel = Some(model)
          bestValidationRmse = validationRmse
          bestRank = rank
          bestLambda = lambda
          bestNumIter = numIter
        }
        n = n + 1
      }

      // The returned model is retrained on all ratings with the best parameters. testRmse measures
      // the model trained only on the training split against unseen test rows.
      val finalModel = ALS.train(ratings, bestRank, bestNumIter, bestLambda)
      //Find RMSE for the test data. This is a measure for how good the model generalizes to new data
      val testRmse = computeRmse(bestModel.get, test)
      val finalRMSE = computeRmse(finalModel, ratings)

      val messageList: List[List[String]] = List(
        AddendumWriter.emptyRow,
        List("<b>Training Data Statistics</b>", "    "),
        List("Distinct Users", finalModel.userFeatures.count().toString),
        List("Distinct Products", finalModel.productFeatures.count().toString),
        List("Training Set Size", numTraining.toString),
        List("Validation Set Size", numValidation.toString),
        List("Test Set Size", numTest.toString),
        AddendumWriter.emptyRow,
        List("<b>Best Model</b>", "   "),
        List("RMSE", testRmse.toString),
        List(CFParamUtils.RANK_DISPLAY, bestRank.toString),
        List(CFParamUtils.NUMBER_ITERATIONS_DISPLAY, bestNumIter.toString),
        List(CFParamUtils.LAMBDA_DISPLAY, bestLambda.toString),
        AddendumWriter.emptyRow,
        List("Final model trained on all of the input data."),
        List("RMSE of Final Model", finalRMSE.toString))
      (finalModel, modelTrainingTableList, messageList)
    }
    else //If there is only one permutation, train a model on full data with the given parameters
      trainOneModel(ratings, regularizationParams, storageLevel)

  }

  def trainOneModel(ratings: RDD[Rating], regularizationParams: CFModelParams,
                    storageLevel: StorageLevel = StorageLevel.MEMORY_AND_DISK):
  (MatrixFactorizationModel, MutableList[Row], List[List[String]]) = {
    val model = ALS.train(ratings, regularizationParams.ranks.head,
      regularizationParams.numIters.head, regularizationParams.lambdas.head)
    val rmse = computeRmse(model, ratings)
    val messageList: List[List[String]] = List(
      AddendumWriter.emptyRow,
      List("<b>Training Data statistics</b>", ""),
      List("Distinct Users", model.userFeatures.count().toString),
      List("Distinct Products", model.productFeatures.count().toString),
      AddendumWriter.emptyRow,
      List("<b>Best Model</b>", ""),
      List("RMSE", rmse.toString),
      List(CFParamUtils.RANK_DISPLAY, regularizationParams.ranks.head.toString),
      List(CFParamUtils.NUMBER_ITERATIONS_DISPLAY, regularizationParams.numIters.head.toString),
      List(CFParamUtils.LAMBDA_DISPLAY, regularizationParams.lambdas.head.toString))
    // The single row uses model number 0 and follows the same column order as the rows written in
    // trainMultipleModels.
    val modelTrainingTableList = MutableList[Row](Row.fromTuple(0, regularizationParams.ranks.head,
      regularizationParams.numIters.head, regularizationParams.lambdas.head, rmse))

    (model, modelTrainingTableList, messageList)
  }

  /*  Compute RMSE (Root Mean Squared Error).
    Not faster because recreates the the (user, product) pair there by
    doubling the size of the shuffle that is required*/
  def computeRmse(model: MatrixFactorizationModel,
                  data: RDD[Rating]): Double = {
    val predictions: RDD[Rating] = model.predict(data.map(x => (x.user, x.product)))
    val predictionsAndRatings = predictions.map(r => ((r.user, r.product), r.rating))
      .join(data.map(r => ((r.user, r.product), r.rating)))
      .values
    // RMSE is sqrt(sum of squared errors / number of scored pairs); pairs with a user or product
    // unseen in training drop out of the join. For example, errors of 1 and -1 give sqrt(2 / 2) = 1,
    // and no scored pair gives NaN.
    val squaredErrors = predictionsAndRatings.map(x => (x._1 - x._2) * (x._1 - x._2)).stats()
    math.sqrt(squaredErrors.sum / squaredErrors.count)
  }

  /** Compute RMSE (Root Mean Squared Error) smartly.
    *
    * @param model           trained model
    * @param validationData  validationData in the RDD(((user,product),rating)) format
    * @param validationKeys  validation keys RDD((user,product)) that will be used to for prediction
    * @return RMSE
    */
  def computeRmseFaster(model: MatrixFactorizationModel,
                        validationData: RDD[((Int, Int), Double)],
                        validationKeys: RDD[(Int, Int)]): Double = {
    val predictions: RDD[Rating] = model.predict(validationKeys)
    //If the validation data userIDs or ProductIDs were not seen during taining, the model wont be able to predict
    if (predictions.isEmpty()) {
      Double.MaxValue
    } else {
      val predictionsAndRatings = predictions.map(r => ((r.user, r.product), r.rating))
        .join(validationData)
        .values
      val squaredErrors = predictionsAndRatings.map(x => (x._1 - x._2) * (x._1 - x._2)).stats()
      math.sqrt(squaredErrors.sum / squaredErrors.count)
    }
  }
}
