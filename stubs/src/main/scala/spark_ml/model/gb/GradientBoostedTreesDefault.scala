// Stand-in for the platform maker's spark_ml library (spark_ml.model.gb), which no registry serves:
// gradient-boosted trees trained and applied through Spark MLlib's GradientBoostedTrees. String
// features are categorical (indexed by their distinct values); a classifier's two labels become 0 and 1.
package spark_ml.model.gb

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.GradientBoostedTrees
import org.apache.spark.mllib.tree.configuration.{Algo, BoostingStrategy}
import org.apache.spark.mllib.tree.loss.{Loss, TruncatedHingeLoss}
import org.apache.spark.mllib.tree.model.GradientBoostedTreesModel
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Row}

/** Maps each distinct label of a classifier to its class index; None for a regression. */
class LabelTransformer(val distinctValToInt: Option[Map[String, Int]]) extends Serializable

class GradientBoostedTreesDefault(val model: GradientBoostedTreesModel,
                                  val loss: Loss,
                                  val labelName: String,
                                  val featureNames: Seq[String],
                                  val categories: Seq[Option[Map[String, Int]]],
                                  val labelTransformer: LabelTransformer,
                                  val optimalTreeCount: Int,
                                  val validationErrors: Seq[Double]) extends Serializable {

  def featureIsCat: Seq[Boolean] = categories.map(_.isDefined)

  /**
   * The row holds the features' values in the order of featureNames. A null or unseen value goes to
   * the right of every split on it. A classifier answers the probability of class index 1.
   */
  def predict(row: Row, useOptimalTreeCount: Boolean): Double = {
    val features = Vectors.dense(featureNames.indices.map { i =>
      if (row.isNullAt(i)) Double.NaN else categories(i) match {
        case Some(index) => index.get(row.get(i).toString).map(_.toDouble).getOrElse(Double.NaN)
        case None => row.get(i).asInstanceOf[Number].doubleValue()
      }
    }.toArray)
    val treeCount = if (useOptimalTreeCount) optimalTreeCount else model.trees.length
    val margin = model.trees.take(treeCount).zip(model.treeWeights)
      .map { case (tree, weight) => weight * tree.predict(features) }.sum
    if (model.algo == Algo.Regression) margin
    else if (loss == TruncatedHingeLoss) math.min(1.0, math.max(0.0, (1 + margin) / 2))
    else 1 / (1 + math.exp(-2 * margin))
  }
}

object GradientBoostedTreesDefault {

  /**
   * Trains on the label and feature columns of rows without nulls. With a validation fraction, that
   * share of the rows is held out and the optimal tree count is the one with the least loss on it.
   */
  def train(data: DataFrame,
            labelName: String,
            featureNames: Seq[String],
            strategy: BoostingStrategy,
            validationFraction: Option[Double]): GradientBoostedTreesDefault = {
    val categories = featureNames.map { name =>
      if (data.schema(name).dataType != StringType) None
      else Some(data.select(name).rdd.map(_.getString(0)).distinct().collect().sorted.zipWithIndex.toMap)
    }
    val classification = strategy.treeStrategy.algo == Algo.Classification
    val labels = if (!classification) None else {
      val distinct = data.select(labelName).rdd.map(_.get(0).toString).distinct().collect().sorted
      require(distinct.length == 2, s"Classification needs exactly two distinct values in $labelName; found " +
        s"${distinct.length}: ${distinct.take(10).mkString(", ")}")
      Some(distinct.zipWithIndex.toMap)
    }
    val treeStrategy = strategy.treeStrategy
    treeStrategy.categoricalFeaturesInfo = categories.zipWithIndex.collect { case (Some(c), i) => i -> c.size }.toMap
    treeStrategy.maxBins = (treeStrategy.maxBins +: categories.flatten.map(_.size)).max

    val columns = (labelName +: featureNames).map(data.col)
    val points = data.select(columns: _*).map { row =>
      val label = labels.map(_(row.get(0).toString).toDouble).getOrElse(row.get(0).asInstanceOf[Number].doubleValue())
      LabeledPoint(label, Vectors.dense(categories.indices.map { i =>
        categories(i).map(_(row.getString(i + 1)).toDouble).getOrElse(row.get(i + 1).asInstanceOf[Number].doubleValue())
      }.toArray))
    }.cache()
    val (training, validation) = validationFraction match {
      case Some(fraction) =>
        val Array(t, v) = points.randomSplit(Array(1 - fraction, fraction), seed = 42L)
        (t, Some(v).filter(!_.isEmpty()))
      case None => (points, None)
    }
    val model = GradientBoostedTrees.train(training, strategy)
    val errors = validation.map(model.evaluateEachIteration(_, strategy.loss).toSeq).getOrElse(Nil)
    points.unpersist()
    new GradientBoostedTreesDefault(model, strategy.loss, labelName, featureNames, categories,
      new LabelTransformer(labels), if (errors.isEmpty) model.trees.length else errors.indexOf(errors.min) + 1, errors)
  }
}
