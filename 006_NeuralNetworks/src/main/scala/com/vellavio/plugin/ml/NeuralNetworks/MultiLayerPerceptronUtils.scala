package com.vellavio.plugin.ml.NeuralNetworks

import java.util

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.ColumnFilter
import com.vellavio.plugin.core.io.ColumnType
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, HdfsStorageFormatType}
import org.apache.spark.sql.{DataFrame, Row}
import scala.collection.mutable.ListBuffer
import scala.collection.JavaConversions._
import scala.util.Try
import org.apache.spark.mllib.linalg.Vector

object MultiLayerPerceptronUtils {

  // Param IDs
  val depColumnID = "depColumnID"
  val indepColumnsID = "indepColsID"
  val hiddenLayersID = "hiddenLayersID"
  val maxIterID = "maxIterID"
  val toleranceID = "tolID"
  val blockSizeID = "Block Size"
  val seedID = "seedID"
  val weightsAddendumID = "weights"

  /**
    * Column filter accepting Int, Long, Float, Double and String Columns
    **/
  val intStringColumnFilter = new ColumnFilter(Set(ColumnType.Int, ColumnType.Long, ColumnType.Float, ColumnType.Double, ColumnType.String))

  def filterNullDataAndReportGeneral(removeRow: Row => Boolean, inputDataFrame: DataFrame,
                                     operatorParameters: OperatorParameters, sparkRuntimeUtils: SparkRuntimeUtils, dataRemovedDueTo: String): (DataFrame, String) = {
    val operatorInfo = Some(operatorParameters.operatorInfo)
    val dataToWriteParam = HdfsParameterUtils.getAmountOfBadDataToWrite(operatorParameters)
    val badDataPath = "@default_tempdir/alpine_out/@user_name/@flow_name/@operator_name_uuid/bad_data"
    // If the storage format cannot be read from the parameters, bad data is written as CSV.
    val hdfsStorageFormat = Try(HdfsParameterUtils.getHdfsStorageFormatType(operatorParameters)).getOrElse(HdfsStorageFormatType.CSV)
    val overwrite = true
    val (goodDataFrame, badDataFrame) = BadDataReportingUtils.removeDataFromDataFrame(removeRow, inputDataFrame, dataToWriteParam)
    // Counting costs an extra pass over the input. When the parameter disables it, only a generic
    // message is returned, without row counts.
    val message = if (HdfsParameterUtils.countRowsRemovedDueToNullData(operatorParameters)) {
      // Counts kept rows in slot 0 and removed rows in slot 1 in a single pass. Mutating the
      // arrays is allowed because Spark gives each partition its own copy of the zero value.
      val counts = inputDataFrame.rdd.treeAggregate[Array[Int]](Array(0, 0))(
        seqOp = (counts: Array[Int], row: Row) => {
          if (removeRow(row)) {
            counts(1) += 1; counts
          } else {
            counts(0) += 1; counts
          }
        },
        combOp = (v1: Array[Int], v2: Array[Int]) => {
          v1(0) += v2(0)
          v1(1) += v2(1)
          v1
        })
      val badDataCount = counts(1)
      val outputCount = counts(0)
      val inputCount = badDataCount + outputCount

      BadDataReportingUtils.handleNullDataAsDataFrame(dataToWriteParam, badDataPath, inputCount,
        outputCount, badDataFrame, sparkRuntimeUtils, hdfsStorageFormat, overwrite, operatorInfo, dataRemovedDueTo)
    }
    else {
      s"Some rows of data may have been removed $dataRemovedDueTo." +
        s"You have selected not to count the number of rows removed to speed up the computation of the operator."
    }
    (goodDataFrame, message)
  }

  /**
    * Check if an independent column has only one label (which means it is an useless column) or too many labels
    * @param indepCategFeaturesLabels Array of labels for all categorical columns
    * @param categIndepFeatures Categorical column names
    * @param maxCategories Max nb of labels/categories allowed
    * @throws com.vellavio.plugin.core.spark.OperatorFailedException
    */
  @throws[OperatorFailedException]
  def checkUniqueOrHighNumberCategories(indepCategFeaturesLabels: Array[Array[String]],
                                        categIndepFeatures: Seq[String], maxCategories: Int): Unit = {
    indepCategFeaturesLabels.foreach { labelsArray =>
      val nbCateg = labelsArray.length
      // This is lazy so the name lookup runs only when an error is thrown. indexOf compares arrays
      // by reference, so it finds this exact array even if another column has the same labels.
      lazy val catColumn = categIndepFeatures(indepCategFeaturesLabels.indexOf(labelsArray))
      // Check if each categ. indep. column has at least 2 labels/categories
      if (nbCateg == 1) {
        throw new OperatorFailedException(s"Categorical column '$catColumn' must have at least two distinct values")
      }
      // Check if each categ. indep. column does not have more categories than allowed
      if (nbCateg > maxCategories) {
        throw new OperatorFailedException(s"Categorical column '$catColumn' contains " +
          s"too many categories, limit is $maxCategories")
      }
    }
  }

  /**
    * Check if number of classes is 1 (which is not enough for classification) or greater than maxClasses
    * @param labels Array of class labels
    * @param maxClasses Max nb of labels/classes allowed
    * @throws com.vellavio.plugin.core.spark.OperatorFailedException
    */
  @throws[OperatorFailedException]
  def checkHighNumberClasses(labels: Array[String], maxClasses: Int): Unit = {
    if (labels.length > maxClasses) {
      throw new OperatorFailedException(s"Dependent column cannot contain more than $maxClasses distinct values")
    }
    // Zero labels passes both checks.
    if (labels.length == 1) {
      throw new OperatorFailedException(s"Dependent column must have at least 2 classes")
    }
  }

  // One row per neuron of each affine layer: its name and its rounded input weights followed by its bias
  def extractWeightsForAddendum(alpineModel: MultilayerPerceptronClassificationModelAlpine, finalWeights: Vector,
                                layers: Array[Int]): util.ArrayList[util.ArrayList[String]] = {

    val affineLayers = alpineModel.mlpModel.layerModels.filter(_.isInstanceOf[AffineLayerModelAlpine])
      .map(_.asInstanceOf[AffineLayerModelAlpine])
    var offset = 0
    val weightsMsg = new ListBuffer[List[String]]()
    for (i <- affineLayers.indices) {
      // layers(i) and layers(i+1) are the input and output sizes of affine layer i, so layers
      // needs one more entry than there are affine layers. The offset advances by each layer's
      // size, so the weights are read in layer order.
      val (weightsMatrix, biasVector) = AffineLayerModelAlpine.unroll(finalWeights, offset, layers(i), layers(i+1))
      val biasArray: Array[Double] = biasVector.toArray
      offset += affineLayers(i).size
      for ( j <- 0 until weightsMatrix.rows){
        // Inputs are numbered from 1, and the bias is not rounded. For example, weights (0.123,
        // -0.456) with bias 0.7 give "{(1,0.12), (2,-0.46), (Bias,0.7)}".
        val neuronInputWeights = (weightsMatrix(j, ::).inner.toArray.zipWithIndex
          .map{ case (value, nb) => (nb + 1, roundTo2Dec(value)) } ++ Array(("Bias", biasArray(j))))
          .mkString("{", ", ", "}")
        // Hidden neurons are numbered from 1 and hidden layers start at 2. Output neurons keep the
        // 0-based index j.
        weightsMsg.append(List(if (i != affineLayers.length - 1) s"hidden_layer_${i+2}_${j+1}" else s"output_layer_$j",
          neuronInputWeights))
      }
    }
    new util.ArrayList[util.ArrayList[String]](weightsMsg.result.map(elem =>
      new util.ArrayList[String](elem)))
  }

  def weightsInfoToScala(weightsInfo: util.ArrayList[util.ArrayList[String]]): Seq[Seq[String]] = {
    weightsInfo.toArray.toSeq
      .map(x => x.asInstanceOf[util.ArrayList[Any]]  // x is an ArrayList - originally a java List
        .toArray.toSeq                // Convert to Seq
        .map(_.toString))             // Every element of List should be a String
  }

  /**
   * Halves round up, so 0.125 gives 0.13 and -0.456 gives -0.46.
   */
  def roundTo2Dec(v: Double):Double = Math.round(v * 100.0) / 100.0

  val indexer = "indexer"
  val encoder = "encoder"

  val vectorAssemblerOutputCol = "vector_features_alpine_tmp"
  val predictionColName = "pred_col_alpine_tmp"

  /**
   * The backticks match the stored values instead of binding a new name. Any other transfo throws
   * a MatchError.
   */
  def mkName(colName: String, transfo: String): String = transfo match {
    case `indexer` => s"index_alp_tmp_$colName"
    case `encoder` => s"encod_alp_tmp_$colName"
  }

}
