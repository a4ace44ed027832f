/*
 * Builds a Spark operator that recommends products for users or users for products, using a
 * trained collaborative filtering model. The GUI node collects the target column, direction, count
 * and output options, and predicts the output schema from the input's first schema. The job loads
 * the ALS model and takes the distinct target values. Where the model has key files, it maps those
 * values to integer ids, asks RecommenderUtils for the top-N recommendations, and joins the
 * results back to their text keys. It then coerces each row to a schema built by the same
 * tabularSchema helper the GUI node uses, and saves the result to HDFS with a summary addendum.
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.icon.{OperatorIcon, Square}
import com.vellavio.plugin.core.utils.{HdfsStorageFormatType, AddendumWriter, HdfsParameterUtils, SparkParameterUtils}
import com.vellavio.plugin.core.spark.SparkIOTypedPluginJob
import com.vellavio.plugin.core.spark.SparkRuntimeWithIOTypedJob
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HtmlTabulator
import com.vellavio.plugin.core.visualization.{VisualModelFactory, VisualModel}
import com.vellavio.plugin.core._
import org.apache.spark.SparkContext
import org.apache.spark.mllib.recommendation.RecommenderUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructType}
import org.apache.spark.sql.{Row, SQLContext, DataFrame}
import org.apache.spark.storage.StorageLevel

/**
 * Parameter names and dropdown values shared by the GUI node and the job, so both read the same
 * keys.
 */
object RecommenderParamConstants {
  val addendumKey = "key"
  val numberParam = "num"
  val userOrProductParam = "userOrProduct"
  val productsValue = "Products"
  val usersValue = "Users "
  val targetColParam = "target"
  /**
   * Builds one source column followed by n pairs of id and rating columns, 1 + 2n in all; for
   * example, n = 2 with names S and R gives S, R0, R0_rating, R1, R1_rating.
   */
  def tabularSchema(n : Int, sourceColName : String, recColName : String,
                    sourceColumnType : ColumnType.TypeValue, recColumnType : ColumnType.TypeValue) =
    TabularSchema(Seq(new ColumnDef(sourceColName, sourceColumnType)) ++
      Range(0, n).flatMap { i =>
        // Each recommended id column takes recColumnType, and every rating column is Double.
        Seq(new ColumnDef(recColName + i, recColumnType), new ColumnDef(recColName + i + "_rating",
          ColumnType.Double))
      })
}

/**
 * Pairs the GUI node type with the runtime type through its type parameters.
 */
class CollaborativeFilterRecSignature
  extends OperatorSignature[CollaborativeFilteringRecGUINode, CollaborativeFilterRecRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Collaborative Filter Recommender",
      OperatorCategories.PREDICTOR,
      None,
      1,
      Some("https://docs.example/wiki/display/V6/Collaborative+Filtering"),
      Some(OperatorIcon("cfRec", Square)),
      Some("A <b>Prediction Operator</b> that takes product IDs as input. Using the model trained" +
        " by the Collaborative Filter Trainer, this operator outputs users likely to enjoy the product."))
  }
}

/**
 * Takes a tabular dataset and a collaborative filtering model as inputs and produces a tabular
 * dataset.
 */
class CollaborativeFilteringRecGUINode
  extends OperatorGUINode[Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel], HdfsTabularDataset] {
  override def onPlacement(operatorDialog: OperatorDialog, operatorDataSourceManager:
  OperatorDataSourceManager, operatorSchemaManager: OperatorSchemaManager): Unit = {
    // Only columns passing the int-and-string filter can be chosen; the job later reads this
    // column by name from the input DataFrame.
    operatorDialog.addTabularDatasetColumnDropdownBox(RecommenderParamConstants.targetColParam,
      "Generate Recommendations for", CFParamUtils.intAndStringColumnFilter, "main")

    // The selection is later compared with usersValue exactly, so the option text and that check
    // must stay the same string.
    operatorDialog.addDropdownBox(
      RecommenderParamConstants.userOrProductParam,
      "This Column Represents",
      Seq(RecommenderParamConstants.usersValue, RecommenderParamConstants.productsValue),
      RecommenderParamConstants.productsValue)

    // This value is n, the number of id and rating column pairs in the output schema.
    operatorDialog.addIntegerBox(RecommenderParamConstants.numberParam,
      "Number to Recommend", 1, 100, 5)
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog,
      HdfsStorageFormatType.CSV)
    // The "MEMORY_AND_DISK" default matches the fallback the job uses when no storage level is
    // set.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog,
      2, 1024, 1024,
      1, "MEMORY_AND_DISK")
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // With no input schema connected, no output schema is set and the operator is marked invalid.
    if (inputSchemas.nonEmpty) {
      val n = params.getIntValue(RecommenderParamConstants.numberParam)
      val (_, sourceColName) = params.getTabularDatasetSelectedColumn(RecommenderParamConstants.targetColParam)
      val generateRecommendationsForUsers = params.getStringValue(RecommenderParamConstants.userOrProductParam)
        .equals(RecommenderParamConstants.usersValue)
      val (sourceDisplayName, destinationDisplayName)
      = if (generateRecommendationsForUsers)
      (CFParamUtils.USER_DISPLAY_NAME, CFParamUtils.PRODUCT_DISPLAY_NAME)
      else (CFParamUtils.PRODUCT_DISPLAY_NAME, CFParamUtils.USER_DISPLAY_NAME)

      // Looks up the target column in the first input schema to reuse its type for the output
      // columns.
      val sourceColumn: Option[ColumnDef] = inputSchemas.head._2.getDefinedColumns.find(_.columnName.equals(sourceColName))
      val sourceColumnType: ColumnType.TypeValue = sourceColumn match {
        case None => ColumnType.String //If source col is not defined do best guess that it is a string for output recommendations
        case Some(colDef) => colDef.columnType
      }
      // The model's key files are not known here, so the recommended ids are shown with the
      // source column's type.
      operatorSchemaManager.setOutputSchema(
        RecommenderParamConstants.tabularSchema(n,
          sourceDisplayName, destinationDisplayName, sourceColumnType, sourceColumnType))
      OperatorStatus(isValid = true)
    }
    else {
      OperatorStatus(isValid = false)
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset, visualFactory: VisualModelFactory): VisualModel = {
    // The visualization is built from the saved output and its addendum.
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }
}

/**
 * Binds the job class to this operator's input and output types so the Spark runtime can run it.
 */
class CollaborativeFilterRecRuntime
  extends SparkRuntimeWithIOTypedJob[CollaborativeFilterRecJob, Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel], HdfsTabularDataset]

/**
  * This takes DataFrame input and makes recommendations for each user or product in the target column.
  */
class CollaborativeFilterRecJob
  extends SparkIOTypedPluginJob[Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel], HdfsTabularDataset] {
  /**
    * Computes the recommendations and writes them to HDFS.
    *
    * @param sparkContext      Spark Context
    * @param appConf           application configuration
    * @param input             collaborative filtering input (an HdfsTabularDataSet and model)
    * @param operatorParameters params with column name and number of items to recommend
    * @param listener          operator listener
    */
  override def onExecution(sparkContext: SparkContext,
                           appConf: scala.collection.mutable.Map[String, String],
                           input: Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel],
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {
    // Transforms first, then builds the HTML summary from the returned message rows, then saves;
    // saveDataFrame's result is the operator's output dataset.
    val sparkUtils = new SparkRuntimeUtils(sparkContext)
    val (finalData, messageList) =
      dataFrameTransformation(input, operatorParameters, sparkUtils, sparkContext)
    val outputPath = HdfsParameterUtils.getOutputPath(operatorParameters)
    val message = HtmlTabulator.format(messageList) + "<br>Output<br>" +
      AddendumWriter.reportOutputLocation(outputPath, "The recommendations are stored at")
    val addendum = AddendumWriter.createStandardAddendum(message)
    //write dataframe to hdfs
    val storageFormat = HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(operatorParameters)
    sparkUtils.saveDataFrame(
      outputPath, finalData, storageFormat, overwrite,
      Some(operatorParameters.operatorInfo),
      addendum,
      TSVAttributes.defaultCSV
    )
  }

  def dataFrameTransformation(input: Tuple2[HdfsTabularDataset, HdfsCollaborativeFilteringModel],
                              operatorParameters: OperatorParameters,
                              sparkUtils: SparkRuntimeUtils,
                              sparkContext: SparkContext): (DataFrame, List[List[String]]) = {

    // The ALS model is read from the model input's files and serves every recommendation call
    // below.
    val matrixModel = HdfsModelUtils.getALSModelFromDataset(sparkUtils, input._2)
    //get the column name and value of number of recommendations to give
    val (_, targetColumn) =
      operatorParameters.getTabularDatasetSelectedColumn(RecommenderParamConstants.targetColParam)
    val number: Int = operatorParameters.getIntValue(RecommenderParamConstants.numberParam)
    val inputDataFrame: DataFrame = sparkUtils.getDataFrame(input._1)
    // Index of the target column, used to read each row positionally.
    val targetIndex = inputDataFrame.columns.indexOf(targetColumn)

    // Chooses the direction: true recommends products for users, false recommends users for
    // products.
    val generateRecsForUsers: Boolean = operatorParameters.getStringValue(RecommenderParamConstants.userOrProductParam).equals(RecommenderParamConstants.usersValue)
    val (sourceName, destinationName) = if (generateRecsForUsers) {
      (CFParamUtils.USER_DISPLAY_NAME, CFParamUtils.PRODUCT_DISPLAY_NAME)
    } else {
      (CFParamUtils.PRODUCT_DISPLAY_NAME, CFParamUtils.USER_DISPLAY_NAME)
    }

    // Falls back to MEMORY_AND_DISK when the storage level parameter is empty; fromString throws
    // on an unknown name.
    val storageLevel: StorageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(operatorParameters).getOrElse("MEMORY_AND_DISK"))

    // Row count for the summary, taken before any transformation.
    val dataFrameCount = inputDataFrame.count()
    val targetRDD: RDD[String] =
      // Distinct values as strings, so each id gets one recommendation row even if it repeats in
      // the input.
      inputDataFrame.map { row => row.get(targetIndex).toString }.distinct()

    val recommendations: RDD[Row] = {
      if (generateRecsForUsers) {
        // Filled inside the match below so the later join can restore the original user keys.
        var userIdKeys: Option[RDD[(Int, String)]] = None
        val userIdAsInt: RDD[Int] = input._2.userKeys match {
          case Some(keys) => {
            //join the rdd with the user key file to get an integer id
            val userDict: RDD[(Int, String)] =
              // Produces (integer id, original key) pairs whose integer ids are fed to the model.
              HdfsModelUtils.joinWithKeys(sparkUtils, keys, targetRDD.map(x => (x, x)))
            // Persisted because it is read twice: for its keys here and for the join back below.
            userDict.persist(storageLevel)
            userIdKeys = Some(userDict)
            userDict.keys
          }
          // Without a user key file, every target value must parse as an integer, or toInt throws
          // NumberFormatException.
          case None => targetRDD.map(x => x.toInt)
        }
        val recWithIntId: RDD[(Int, List[Any])] = input._2.productKeys match {
          case Some(productKeys) => {
            // The product key file holds the key in column 0 and an integer id, stored as text, in
            // column 1.
            val productDict: DataFrame =
              sparkUtils.getDataFrame(productKeys)
            productDict.persist(storageLevel)
            // Each user's ratings are flattened into alternating product key and rating, for
            // example List("p7", 4.1, "p3", 3.8).
            RecommenderUtils.recommendProductsForSomeUsersWithString(userIdAsInt, matrixModel, number,
              productDict.map { row => (row.get(1).toString.toInt, row.get(0).toString) })
              .map { case (userId, ratings) => {
                (userId, ratings.flatMap { case (r, key) => Seq(key, r.rating) }.toList)
              }
              }
          }
          // Product ids become Doubles so the list carries id, rating pairs such as 12.0, 4.5;
          // mapRowToCorrectType rounds them back to Int.
          case None => RecommenderUtils.recommendProductsForSomeUsers(userIdAsInt, matrixModel, number)
            .map {
              case (id, ratings) =>
                (id, ratings.flatMap { r => Seq(r.product.toDouble, r.rating) }.toList)
            }
        }
        // Joins on the integer user id; every id here came from userDict's keys, and only the Some
        // case is matched.
        if (userIdKeys.isDefined) {
          //join back to the usernames before converting to a dataframe
          recWithIntId.leftOuterJoin(userIdKeys.get).map {
            case (_, (list, Some(userKey))) => {
              // The original key goes first, for example Row("alice", "p7", 4.1, "p3", 3.8).
              Row.fromSeq(userKey :: list)
            }
          }
        } else {
          // With no key file the integer id leads, for example Row(5, 12.0, 4.5).
          recWithIntId.map { case (id, list) =>
            Row.fromSeq(id :: list)
          }
        }
      } else {
        // Filled inside the match so the join at the end can restore the original product keys.
        var productIdKeys: Option[RDD[(Int, String)]] = None
        val targetAsInt: RDD[Int] = input._2.productKeys match {
          case Some(keys) =>
            //join the rdd with the product key file to get an integer id
            val productDict = HdfsModelUtils.joinWithKeys(sparkUtils, keys, targetRDD.map(x => (x, x)))
            // Persisted because it is used for its keys and again for the join back.
            productDict.persist(storageLevel)
            productIdKeys = Some(productDict)
            productDict.keys
          // Without a product key file, target values must parse as integers.
          case None => targetRDD.map {
            _.toInt
          }
        }
        val recWithIntId: RDD[(Int, List[Any])] = input._2.userKeys match {
          // Unlike the product side, this reads column 1 with getInt, so the user key file's id
          // column must already be integer typed.
          case Some(userKeys) => RecommenderUtils.recommendUsersForSomeProductsWithString(targetAsInt, matrixModel, number,
            sparkUtils.getDataFrame(userKeys).map { r =>
              (r.getInt(1), r.getString(0))
            }).map {
            case (productId, ratings) => {
              (productId, ratings.flatMap { case (r, userKey) => Seq(userKey, r.rating) }.toList)
            }
          }
          // User ids are carried as Doubles beside ratings and rounded back by
          // mapRowToCorrectType.
          case None => RecommenderUtils.recommendUsersForSomeProducts(targetAsInt, matrixModel, number)
            .map {
              case (id, ratings) =>
                (id, ratings.flatMap { r => Seq(r.user.toDouble, r.rating) }.toList)
            }
        }
        // Only the Some case is matched; ids here came from productDict's keys.
        if (productIdKeys.isDefined) {
          //join back to the product names before converting to a dataframe
          recWithIntId.leftOuterJoin(productIdKeys.get).map {
            case (_, (list, Some(productKey))) => {
              Row.fromSeq(productKey :: list)
            }
          }
        } else {
          recWithIntId.map { case (id, list) =>
            Row.fromSeq(id :: list)
          }
        }
      }
    }

    // The source column type comes from the input column, matching the schema the GUI node
    // derives. Recommended ids are the original keys (String) when their side has a key file,
    // else the model's integer ids.
    val sourceColumnType = sparkUtils.convertSparkSQLDataTypeToColumnType(
      inputDataFrame.schema(targetColumn)).columnType
    // The key file used is the one for the side being recommended, not the source side.
    val recKeys = if (generateRecsForUsers) input._2.productKeys else input._2.userKeys
    val recColumnType = if (recKeys.isDefined) ColumnType.String else ColumnType.Int
    val finalSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(
      RecommenderParamConstants.tabularSchema(number,
        sourceName, destinationName, sourceColumnType, recColumnType))
    // Row values are coerced to the schema's field types before createDataFrame, which checks them
    // against that schema.
    val rowsWithCorrectColumnType: RDD[Row] =
      mapRowToCorrectType(recommendations, finalSchema)
    val finalData: DataFrame = new SQLContext(sparkContext)
      .createDataFrame(rowsWithCorrectColumnType, finalSchema)

    // These rows become the HTML table in the addendum; targetRDD.count() runs another Spark job
    // to count distinct ids.
    val summaryList: List[List[String]] = List(List("Operator Type", "Collaborative Filter Recommender"), List("Operator Name", operatorParameters.operatorInfo.name),
      AddendumWriter.emptyRow) ++ List(
      AddendumWriter.emptyRow, List("Input Data Size", dataFrameCount.toString), List("Unique Ids in Input", targetRDD.count().toString), AddendumWriter.emptyRow,
      List("<b>Parameters</b>", ""), List("Recommendation Target Column", targetColumn))
    (finalData, summaryList)
  }

  // Ids come back from the model as doubles; round them to the integer types of the schema
  def mapRowToCorrectType(rowRDD: RDD[Row], schema: StructType): RDD[Row] = {
    // Field types are read by position, so value i of each row is converted to the type of schema
    // field i.
    val typeArray = schema.fields.map(field => field.dataType)
    rowRDD.map { row =>
      Row.fromSeq(row.toSeq.zipWithIndex.map {
        case (v, index) =>
          typeArray(index) match {
            // Example: an id carried as 42.0 becomes 42, and a string "17" becomes 17; an integer
            // id in a text column becomes its text; rating columns are Double and fall through
            // unchanged.
            case IntegerType => v.toString.toDouble.round.toInt
            // Rounding a Double gives a Long, which matches LongType.
            case LongType => v.toString.toDouble.round
            case StringType => v.toString
            case _ => v
          }
      })
    }
  }
}
