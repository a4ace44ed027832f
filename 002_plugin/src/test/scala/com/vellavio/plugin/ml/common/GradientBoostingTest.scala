/*
 * Trains gradient-boosted classification and regression models through Host.run on synthetic data,
 * then checks fit, loss choice, rejected settings and the optimal tree count. Both data sets come
 * from one seeded Random, churn drawn first, so each run sees the same rows. run writes the rows
 * as CSV into a fresh temporary directory and always asks for six trees. classifier and regression
 * add their column choices and unwrap the trained model.
 */
package com.vellavio.plugin.ml.common

import java.nio.file.Files

import com.vellavio.host.{Host, HostError, RunResult}
import com.vellavio.plugin.ml.classification.GradientBoostingClassifierSignature
import com.vellavio.plugin.ml.model.{GradientBoostingClassifierModel, GradientBoostingRegressionModel}
import com.vellavio.plugin.ml.regression.GradientBoostingRegressionSignature
import com.vellavio.plugin.model.{ClassificationModelWrapper, RegressionModelWrapper}
import org.apache.spark.mllib.tree.loss.{ExponentialLoss, PoissonLoss}
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

import scala.util.Random

/** A churn label set by usage and plan; a price set by rooms, area and town; both with noise. */
class GradientBoostingTest {
  /**
   * Seed 3 fixes the data. churn and houses draw from this one generator in declaration order, so
   * reordering them changes both data sets.
   */
  private val random = new Random(3)
  private val churn = Seq.fill(200) {
    val (usage, age, plan) = (random.nextDouble() * 10, 18 + random.nextInt(60), Seq("basic", "plus", "pro")(random.nextInt(3)))
    // The label is yes when usage minus 5, plus 2 on the basic plan, plus noise, is below zero.
    // For example, usage 4 on basic gives 1 before noise, so the label is usually no.
    val label = if (usage - 5 + (if (plan == "basic") 2 else 0) + random.nextGaussian() * 0.5 < 0) "yes" else "no"
    (label, usage, age, plan)
  }
  private val houses = Seq.fill(200) {
    // For example, 3 rooms, area 100 and town north give 50 + 60 + 150 + 60 = 320 before noise.
    val (rooms, area, town) = (1 + random.nextInt(6), 30 + random.nextDouble() * 170, Seq("north", "south")(random.nextInt(2)))
    (50 + 20 * rooms + 1.5 * area + (if (town == "north") 60 else 0) + random.nextGaussian() * 10, rooms, area, town)
  }

  private def run(signature: Class[_], header: String, rows: Seq[Product], values: (String, String)*): RunResult = {
    val csv = Files.createTempDirectory("gb").resolve("in.csv")
    Files.write(csv, (header +: rows.map(_.productIterator.mkString(","))).mkString("\n").getBytes)
    // values are added after numTrees, so a test passing numTrees would override the six.
    Host.run(signature.getName, Seq(csv.toString), Map("numTrees" -> "6") ++ values)
  }

  private def classifier(values: (String, String)*) = {
    val result = run(classOf[GradientBoostingClassifierSignature], "churn:String,usage:Double,age:Int,plan:String",
      churn, Seq("dependentColumn" -> "churn", "independentColumns" -> "usage,age,plan") ++ values: _*)
    (result, result.output.asInstanceOf[ClassificationModelWrapper].model.asInstanceOf[GradientBoostingClassifierModel])
  }

  private def regression(values: (String, String)*) = run(classOf[GradientBoostingRegressionSignature],
    "price:Double,rooms:Int,area:Double,town:String", houses,
    Seq("dependentColumn" -> "price", "independentColumns" -> "rooms,area,town") ++ values: _*)
    .output.asInstanceOf[RegressionModelWrapper].model.asInstanceOf[GradientBoostingRegressionModel]

  @Test def classifierPutsTrainingRowsOnTheirLabel(): Unit = {
    val (result, model) = classifier()
    assertEquals(Seq("no", "yes"), model.classLabels)
    assertEquals(Seq("usage", "age", "plan"), model.inputFeatures.map(_.columnName))
    val transformer = model.transformer
    val right = churn.count { case (label, usage, age, plan) =>
      val confidences = transformer.scoreConfidences(Row(usage, age, plan))
      // The class confidences of every row must sum to 1.
      assertEquals(1.0, confidences.sum, 1e-9)
      model.classLabels(confidences.indexOf(confidences.max)) == label
    }
    // More than 180 of the 200 training rows must get their own label back.
    assertTrue(s"$right of 200", right > 180)
    assertTrue(result.visualization.toString, result.visualization.toString.contains("Root split"))
    // Without validation no errors are recorded, and the optimal count is all six trees.
    assertTrue(model.gbTrees.validationErrors.isEmpty)
    assertEquals(6, model.gbTrees.optimalTreeCount)
  }

  @Test def regressionFollowsTheTarget(): Unit = {
    val model = regression()
    val errors = houses.map { case (price, rooms, area, town) => model.transformer.predict(Row(rooms, area, town)) - price }
    val rmse = math.sqrt(errors.map(e => e * e).sum / errors.size)
    val mean = houses.map(_._1).sum / houses.size
    // spread is the population standard deviation of price. Requiring rmse below a third of it
    // means the squared error is under a ninth of the variance.
    val spread = math.sqrt(houses.map(h => (h._1 - mean) * (h._1 - mean)).sum / houses.size)
    assertTrue(s"rmse $rmse, spread $spread", rmse < spread / 3)
  }

  @Test def eachVariantOffersItsLossesAndDependentTypes(): Unit = {
    // The AdaBoost label must map to ExponentialLoss for the classifier, and the Poisson label to
    // PoissonLoss for regression.
    val (_, model) = classifier("lossType" -> GradientBoostingCommon.adaBoostLossLabel)
    assertSame(ExponentialLoss, model.gbTrees.loss)
    assertSame(PoissonLoss, regression("lossType" -> GradientBoostingCommon.poissonLossLabel).gbTrees.loss)
    // Given to regression, log loss must fail as not one of its losses, and the text column town
    // must fail as a dependent column. Both failures arrive as HostError.
    for ((mistake, expected) <- Seq(Seq("lossType" -> GradientBoostingCommon.logLossLabel) -> "is not one of",
                                    Seq("dependentColumn" -> "town") -> "is not accepted"))
      try { regression(mistake: _*); fail(s"$mistake was taken") } catch {
        case HostError(message) => assertTrue(message, message.contains(expected))
      }
  }

  @Test def optimalTreeCountIsTheLeastValidationLossAndOnlyUsedWhenAsked(): Unit = {
    val row = Row(4.0, 30, "plus")
    // With useOptimalNumTrees and a validation fraction, one validation error is recorded per
    // tree.
    val (_, model) = classifier("useOptimalNumTrees" -> "yes", "validationFraction" -> "0.3", "learningRate" -> "1")
    val trees = model.gbTrees
    val errors = trees.validationErrors
    assertEquals(6, errors.size)
    // The optimal count is the 1-based position of the smallest validation error.
    assertEquals(errors.indexOf(errors.min) + 1, trees.optimalTreeCount)
    assertTrue(model.useOptimalTreeCnt)
    // Confidence index 1 is the label yes, and it must equal the ensemble's prediction cut at the
    // optimal tree count.
    assertEquals(trees.predict(row, useOptimalTreeCount = true), model.transformer.scoreConfidences(row)(1), 1e-12)
  }
}
