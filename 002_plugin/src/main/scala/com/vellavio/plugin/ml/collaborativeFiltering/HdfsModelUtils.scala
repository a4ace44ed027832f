/*
 * Moves collaborative-filtering factor matrices between Spark's MatrixFactorizationModel and
 * delimited HDFS datasets, and maps raw identifiers to integer keys before scoring. Saving writes
 * each factor vector as one row: the id, then its factor values. Loading reads both datasets back,
 * parsing the first column as an Int id and the rest as Doubles, and rebuilds the model with the
 * stored rank. When key datasets exist, joinWithKeys swaps string identifiers for integer ids, and
 * getUserProductRDD chains the user and product lookups to key rows by (user, product).
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.TSVAttributes
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.SparkContext
import org.apache.spark.mllib.recommendation.MatrixFactorizationModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

import scala.reflect.ClassTag
import scala.util.Try

object HdfsModelUtils {

  val DEFAULT_OVERWRITE = true

  def saveUserFactors(sparkContext: SparkContext,
                      utils: SparkRuntimeUtils,
                      modelData: MatrixFactorizationModel,
                      hdfsModel: HdfsCollaborativeFilteringModel,
                      operatorParameters: OperatorParameters): HdfsDelimitedTabularDatasetDefault = {
    // Clears any earlier output at userPath before saveAsCSV writes there.
    utils.deleteFilePathIfExists(hdfsModel.userPath)

    val sqlSchemaUsers = utils.convertTabularSchemaToSparkSQLSchema(hdfsModel.userSchema)
    // Flattens the id and its factors into one row, e.g. (7, [0.1, 0.2]) becomes Row(7, 0.1, 0.2),
    // so userSchema must list the id column and then one column per factor, in that order.
    val userRows = modelData.userFeatures.map { line => Row.fromSeq(line._1 :: line._2.toList) }
    val userDataframe = new SQLContext(sparkContext).createDataFrame(userRows, sqlSchemaUsers)
    utils.saveAsCSV(hdfsModel.userPath, userDataframe, TSVAttributes.defaultCSV,
      Some(operatorParameters.operatorInfo), hdfsModel.addendum)
  }

  def saveProductFactors(sparkContext: SparkContext,
                         utils: SparkRuntimeUtils,
                         modelData: MatrixFactorizationModel,
                         hdfsModel: HdfsCollaborativeFilteringModel,
                         operatorParameters: OperatorParameters): HdfsDelimitedTabularDatasetDefault = {
    // Same delete-then-write order as the user factors, applied to productPath.
    utils.deleteFilePathIfExists(hdfsModel.productPath)

    val sqlSchemaProduct = utils.convertTabularSchemaToSparkSQLSchema(hdfsModel.productSchema)
    val productRows = modelData.productFeatures.map { line => Row.fromSeq(line._1 :: line._2.toList) }
    val productDataFrame = new SQLContext(sparkContext).createDataFrame(productRows, sqlSchemaProduct)
    utils.saveAsCSV(hdfsModel.productPath, productDataFrame, TSVAttributes.defaultCSV,
      Some(operatorParameters.operatorInfo), hdfsModel.addendum)
  }

  def getALSModelFromDataset(sparkUtils: SparkRuntimeUtils,
                             hdfsCollaborativeFilteringModel: HdfsCollaborativeFilteringModel): MatrixFactorizationModel = {
    val userRDD: RDD[(Int, Array[Double])] = mapDataFrameToArrayRDD(
      sparkUtils.getDataFrame(hdfsCollaborativeFilteringModel.userFactorsDataset))

    val productRDD: RDD[(Int, Array[Double])] = mapDataFrameToArrayRDD(
      sparkUtils.getDataFrame(hdfsCollaborativeFilteringModel.productFactorsDataset))

    // The rank is passed as stored and is not checked against the length of the loaded factor
    // arrays.
    new MatrixFactorizationModel(hdfsCollaborativeFilteringModel.rank, userRDD, productRDD)
  }

  def mapDataFrameToArrayRDD(dataFrame: DataFrame): RDD[(Int, Array[Double])] = {
    // The id column must hold an integer, since toInt throws on any other text and fails the task.
    dataFrame.map { r =>
      val seq = r.toSeq
      // factor values that cannot be parsed become NaN
      (seq.head.toString.toInt, seq.tail.map(x => Try(x.toString.toDouble).getOrElse(Double.NaN)).toArray)
    }
  }

  def joinWithKeys[T: ClassTag](sparkUtils: SparkRuntimeUtils,
                                keyDataSet: HdfsDelimitedTabularDatasetDefault,
                                data: RDD[(String, T)]): RDD[(Int, T)] = {
    val keyRDD = sparkUtils.getDataFrame(keyDataSet).map { row =>
      (row.get(0).toString, row.get(1).toString.toInt)
    }
    // leftOuterJoin keeps unmatched rows with None, and the filter below drops them, so the result
    // works like an inner join: "alice" mapped to 3 gives (3, value), and an unknown id is lost. A
    // key listed twice yields two output rows.
    val joined = data.leftOuterJoin(keyRDD)

    joined.mapPartitions{ it =>
      it.filter{ case(id, (value, hashCode)) =>
        hashCode.isDefined
      }.map{ case (id, (value, hashCode)) =>
        (hashCode.get, value)
      }
    }
  }

  def joinWithKeysDataFrame(sparkRuntimeUtils: SparkRuntimeUtils,
                            keyDataSet: HdfsDelimitedTabularDatasetDefault,
                            data: DataFrame): DataFrame = {
    val keyDF = sparkRuntimeUtils.getDataFrame(keyDataSet)
    // Joins on the first column of each frame and keeps only data's columns, with the join column
    // first; dataCols comes from a Set, so the other columns' order is not kept. Broadcasting the
    // key table avoids shuffling data.
    val joinColumnName = data.schema(0).name
    val keyColName = keyDF.schema(0).name
    val dataCols = (data.schema.fieldNames.toSet - joinColumnName).toSeq
    data.join(org.apache.spark.sql.functions.broadcast(keyDF),
      data(joinColumnName) === keyDF(keyColName)).select(joinColumnName, dataCols: _*)
  }

  def getUserProductRDD(sparkUtils: SparkRuntimeUtils,
                        model: HdfsCollaborativeFilteringModel,
                        data: DataFrame,
                        userColumnIndex: Int,
                        productColumnIndex: Int): RDD[((Int, Int), Row)] = {
    val userJoin: RDD[(Int, Row)] = model.userKeys match {
      case Some(userKeyData) =>
        HdfsModelUtils.joinWithKeys(sparkUtils, userKeyData,
          data.map(row => (row.get(userColumnIndex).toString, row)))
      case None =>
        // Without user keys, the user column must already hold integer ids.
        data.map(row => (row.get(userColumnIndex).toString.toInt, row))
    }

    val productJoin: RDD[((Int, Int), Row)] = model.productKeys match {
      case Some(productKeyData) =>
        val joined = HdfsModelUtils.joinWithKeys(sparkUtils, productKeyData,
          userJoin.map { case (user, row) => (row.get(productColumnIndex).toString, (user, row)) })
        joined.map { case (product, (user, row)) => ((user, product), row)}
      case None =>
        userJoin.map { case (user, row) => ((user, row.get(productColumnIndex).toString.toInt), row)}
    }

    // Removes repeated (key, row) pairs, such as those from duplicate input rows or repeated key
    // entries.
    productJoin.distinct()
  }

}
