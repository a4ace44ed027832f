/*
 * Checks the perceptron helpers: the example's printed report, how a flat Spark weight vector maps
 * onto neurons, and that the rebuilt network predicts as Spark does. It also checks the class and
 * category limits and the null-row filter under two bad-data settings. Spark runs through one
 * shared SparkRuntimeUtils on the host's context.
 */
package com.vellavio.plugin.ml.NeuralNetworks

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files
import java.util.UUID

import breeze.linalg.{argmax, DenseVector => BDV}
import breeze.numerics.sigmoid
import com.vellavio.host.Host
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.OperatorInfo
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HdfsParameterUtils._
import com.vellavio.plugin.ml.NeuralNetworks.MultiLayerPerceptronUtils._
import org.apache.spark.ml.classification.MultilayerPerceptronClassifier
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class MultiLayerPerceptronUtilsTest {
  private val sparkUtils = new SparkRuntimeUtils(Host.sparkContext)

  @Test def exampleReportsRemovedRowsAndOneWeightRowPerNeuron(): Unit = {
    val csv = Files.createTempFile("mlp", ".csv")
    Files.write(csv, "x,colour,kind\n1,red,a\n2,red,a\n8,blue,b\n9,blue,b\n,red,a\n7,,b\n".getBytes)
    val out = new ByteArrayOutputStream
    // Console.withOut sends the example's println output into the buffer. Two rows are dropped,
    // one with an empty x and one with an empty colour; hidden size 2 and the classes a and b give
    // two hidden and two output neurons, each named by the first token of its line.
    Console.withOut(new PrintStream(out))(MultiLayerPerceptronExample.run(csv.toString, "kind", Array(2)))
    val printed = out.toString
    assertTrue(printed, printed.contains("Rows removed due to null values: 2"))
    assertEquals(printed, Seq("hidden_layer_2_1", "hidden_layer_2_2", "output_layer_0", "output_layer_1"),
      printed.split("\n").map(_.trim.split("\\s+")(0)).filter(_.matches("(hidden|output)_layer.*")).toSeq)
  }

  @Test def weightsLandOnTheirNeurons(): Unit = {
    // 2 -> 3 -> 2 with weights 1..17 as Spark stores them: each layer's matrix column by column, then its biases
    val layers = Array(2, 3, 2)
    val weights = Vectors.dense((1 to 17).map(_.toDouble).toArray)
    val model = new MultilayerPerceptronClassificationModelAlpine(layers, weights)
    // Layer one is 3 x 2 stored by columns, so 1,2,3 are input 1's weights to hidden neurons 1 to
    // 3, 4,5,6 are input 2's, and 7,8,9 are the biases. Layer two starts at offset 9 with 10..15
    // as 2 x 3 by columns: output 0 gets 10,12,14 and output 1 gets 11,13,15, with biases 16 and
    // 17.
    assertEquals(Seq(
      Seq("hidden_layer_2_1", "{(1,1.0), (2,4.0), (Bias,7.0)}"),
      Seq("hidden_layer_2_2", "{(1,2.0), (2,5.0), (Bias,8.0)}"),
      Seq("hidden_layer_2_3", "{(1,3.0), (2,6.0), (Bias,9.0)}"),
      Seq("output_layer_0", "{(1,10.0), (2,12.0), (3,14.0), (Bias,16.0)}"),
      Seq("output_layer_1", "{(1,11.0), (2,13.0), (3,15.0), (Bias,17.0)}")),
      weightsInfoToScala(extractWeightsForAddendum(model, weights, layers)))
  }

  @Test def theNetworkGivesSparksPredictions(): Unit = {
    // (x + 2y) mod 3 over the 4 x 4 grid gives the three classes 0, 1 and 2, matching the three
    // outputs.
    val points = for (x <- 0 to 3; y <- 0 to 3) yield ((x + 2 * y) % 3.0, Vectors.dense(x, y))
    val data = sparkUtils.sqlContext.createDataFrame(points).toDF("label", "features")
    val model = new MultilayerPerceptronClassifier().setLayers(Array(2, 5, 3)).setSeed(1L).setMaxIter(30).fit(data)
    val network = new MultilayerPerceptronClassificationModelAlpine(model.layers, model.weights).mlpModel
    val predictions = model.transform(data).collect()
    // Requiring more than one predicted class keeps the argmax comparison below from passing on a
    // single constant class.
    assertTrue(predictions.map(_.getAs[Double]("prediction")).distinct.length > 1)
    predictions.foreach { row =>
      val output = network.layerModels.foldLeft(BDV(row.getAs[Vector]("features").toArray)) {
        case (x, AffineLayerModelAlpine(w, b)) => w * x + b
        case (x, ActivationLayerModelAlpine("sigmoid")) => sigmoid(x)
        case (x, _) => x // softmax keeps the largest output the largest
      }
      assertEquals(row.toString, row.getAs[Double]("prediction"), argmax(output).toDouble, 0)
    }
  }

  /**
   * fail throws AssertionError, which this catch does not take, so a check that passes fails the
   * test; the "" only gives the try its String type.
   */
  private def failure(check: => Unit): String =
    try { check; fail("no error"); "" } catch { case e: OperatorFailedException => e.getMessage }

  @Test def checksRefuseTooFewOrTooManyClassesAndCategories(): Unit = {
    // Limits are inclusive: two classes with a limit of 2 pass, while one class or three fail. For
    // categories, each column needs at least two values and at most the limit, and the message
    // names the offending column.
    checkHighNumberClasses(Array("a", "b"), 2)
    assertEquals("Dependent column must have at least 2 classes", failure(checkHighNumberClasses(Array("a"), 2)))
    assertEquals("Dependent column cannot contain more than 2 distinct values",
      failure(checkHighNumberClasses(Array("a", "b", "c"), 2)))
    val columns = Seq("colour", "size")
    checkUniqueOrHighNumberCategories(Array(Array("red", "blue"), Array("s", "m", "l")), columns, 3)
    assertEquals("Categorical column 'size' must have at least two distinct values",
      failure(checkUniqueOrHighNumberCategories(Array(Array("red", "blue"), Array("s")), columns, 3)))
    assertEquals("Categorical column 'size' contains too many categories, limit is 2",
      failure(checkUniqueOrHighNumberCategories(Array(Array("red", "blue"), Array("s", "m", "l")), columns, 2)))
  }

  private def params(badData: String) = new OperatorParameters(Map(badDataReportParameterID -> badData),
    OperatorInfo(UUID.randomUUID().toString, "MLP test"), "input")

  @Test def nullFilterRemovesTheChosenRowsAndReportsThem(): Unit = {
    val data = sparkUtils.sqlContext.createDataFrame(Seq(("a", Some(1)), ("b", None), (null, Some(3)))).toDF("name", "x")
    val nullX = (row: Row) => row.isNullAt(1)
    // The predicate looks only at column x, so the row with a null name stays and only b's row is
    // removed.
    val (kept, report) = filterNullDataAndReportGeneral(nullX, data, params(badDataWrite1000), sparkUtils, "due to nulls in x")
    assertEquals(Seq("a", null), kept.collect().map(_.getString(0)).toSeq)
    assertTrue(report, report.contains("Rows removed due to nulls in x: 1<br>"))
    // 11 is the length of "written to ", so this cuts the path of the written rows out of the
    // report.
    val written = report.substring(report.indexOf("written to ") + 11).stripSuffix("<br>")
    assertFalse(written, written.contains("@"))
    assertEquals(Seq("b"), sparkUtils.sqlContext.read.format("com.databricks.spark.csv").load(written)
      .collect().map(_.getString(0)).toSeq)
    // With badDataNoCount the rows are still removed, but the message gives no count.
    val (keptUncounted, message) = filterNullDataAndReportGeneral(nullX, data, params(badDataNoCount), sparkUtils, "due to x")
    assertEquals(2, keptUncounted.count())
    assertTrue(message, message.startsWith("Some rows of data may have been removed due to x."))
  }
}
