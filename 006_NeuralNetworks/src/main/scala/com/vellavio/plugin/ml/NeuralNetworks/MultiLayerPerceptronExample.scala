/*
 * Command-line example that drops rows with nulls from a CSV, indexes and one-hot encodes its text
 * columns, and trains a multilayer perceptron on the non-label columns. It prints the removed
 * rows, the check results, the training accuracy and each neuron's weights. run works in order: it
 * reads the file, filters nulls, then fits StringIndexers with the label first and checks class
 * and category counts. Next it applies the indexers, encoders and assembler, fits the model and
 * unwraps its weights. main only parses arguments and turns OperatorFailedException into exit code
 * 1.
 */
package com.vellavio.plugin.ml.NeuralNetworks

import java.util.UUID

import com.vellavio.host.Host
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.OperatorInfo
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.ml.NeuralNetworks.MultiLayerPerceptronUtils._
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.classification.MultilayerPerceptronClassifier
import org.apache.spark.ml.feature.{OneHotEncoder, StringIndexer, VectorAssembler}
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.sql.types.StringType

/**
  * The library's short example: removes the rows with nulls from a CSV (a header line of column names;
  * empty fields are nulls), checks the classes of the label column and the categories of its text
  * columns, trains a perceptron on the other columns and prints the weights of each neuron.
  */
object MultiLayerPerceptronExample {
  val maxClasses = 10
  val maxCategories = 20

  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("usage: MultiLayerPerceptronExample FILE.csv LABEL_COLUMN [HIDDEN_LAYER_SIZES, e.g. 4 or 5,3]")
      sys.exit(2)
    }
    // padTo fills a missing third argument with "4", meaning one hidden layer of four neurons, and
    // take drops any arguments beyond three; "5,3" becomes hidden layers of 5 and 3.
    val Array(file, label, hidden) = args.padTo(3, "4").take(3)
    try run(file, label, hidden.split(",").map(_.trim.toInt)) catch {
      case e: OperatorFailedException => System.err.println("Error: " + e.getMessage); sys.exit(1)
    }
    sys.exit(0)
  }

  def run(file: String, label: String, hidden: Array[Int]): Unit = {
    val sparkUtils = new SparkRuntimeUtils(Host.sparkContext)
    val input = sparkUtils.sqlContext.read.format("com.databricks.spark.csv")
      .options(Map("header" -> "true", "inferSchema" -> "true", "treatEmptyValuesAsNulls" -> "true")).load(file)
    val params = new OperatorParameters(Map(HdfsParameterUtils.badDataReportParameterID -> HdfsParameterUtils.badDataWriteAll),
      OperatorInfo(UUID.randomUUID().toString, "MultiLayerPerceptronExample"), file)
    val (data, report) = filterNullDataAndReportGeneral(_.anyNull, input, params, sparkUtils, "due to null values")
    println("Removed rows:")
    // The removed rows are found again with the same anyNull test on the unfiltered input, because
    // the filter returns only the kept data and a report string.
    input.rdd.filter(_.anyNull).collect().foreach(row => println("  " + row.mkString(",")))
    println(report.split("<br>").mkString("  ", "\n  ", ""))

    val features = data.columns.filter(_ != label)
    val categorical = features.filter(data.schema(_).dataType == StringType)
    // The label's indexer comes first, so indexers.head holds the classes and the tail lines up
    // with categorical by position.
    val indexers = (label +: categorical).map(c =>
      new StringIndexer().setInputCol(c).setOutputCol(mkName(c, indexer)).fit(data))
    checkHighNumberClasses(indexers.head.labels, maxClasses)
    checkUniqueOrHighNumberCategories(indexers.tail.map(_.labels), categorical, maxCategories)
    println(s"Checks passed: classes ${indexers.head.labels.mkString(", ")}" +
      categorical.zip(indexers.tail).map { case (c, i) => s"; $c: ${i.labels.length} categories" }.mkString)

    val encoders = categorical.map(c => new OneHotEncoder().setInputCol(mkName(c, indexer)).setOutputCol(mkName(c, encoder)))
    val assembler = new VectorAssembler().setOutputCol(vectorAssemblerOutputCol)
      .setInputCols(features.map(c => if (categorical.contains(c)) mkName(c, encoder) else c))
    // Stages run in this order because each reads the previous one's output columns: indexers make
    // the index columns, encoders read them, and the assembler reads the encoded and numeric
    // columns.
    val prepared = (indexers ++ encoders :+ assembler).foldLeft(data)((df, stage: Transformer) => stage.transform(df))
    // Input width is read from the first prepared row's vector, so it counts the encoded columns
    // rather than the raw ones; output width is the number of label classes.
    val layers = prepared.first().getAs[Vector](vectorAssemblerOutputCol).size +: hidden :+ indexers.head.labels.length
    val model = new MultilayerPerceptronClassifier().setLayers(layers).setSeed(7L).setMaxIter(200)
      .setLabelCol(mkName(label, indexer)).setFeaturesCol(vectorAssemblerOutputCol).setPredictionCol(predictionColName)
      .fit(prepared)
    // Both columns hold class indexes as doubles, so equality counts the training rows predicted
    // right.
    val correct = model.transform(prepared).rdd
      .filter(row => row.getAs[Double](mkName(label, indexer)) == row.getAs[Double](predictionColName)).count()
    println(s"Layers ${layers.mkString(" -> ")}; $correct of ${prepared.count()} training rows predicted right")

    val alpineModel = new MultilayerPerceptronClassificationModelAlpine(model.layers, model.weights)
    println("Weights of each neuron (inputs from 1, then bias):")
    weightsInfoToScala(extractWeightsForAddendum(alpineModel, model.weights, model.layers))
      .foreach(row => println("  " + row.mkString("  ")))
  }
}
