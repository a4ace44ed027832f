package org.apache.spark.mllib.evaluation

import org.apache.spark.mllib.evaluation.binary._
import org.apache.spark.rdd.RDD

/**
 * Metrics of a binary classifier per confidence threshold, built from (confidence, label) pairs (label 1.0
 * for the positive class) and an approximate number of bins as Spark's BinaryClassificationMetrics: one
 * threshold per distinct confidence, highest first, or, with numBins > 0, about numBins bins of consecutive
 * confidences, each named by its highest one. A row counts as predicted positive down to its threshold.
 * Placed in Spark's package for its binary confusion matrix and its metric computers.
 */
class BinaryClassificationMetricsAlpine(scoreAndLabels: RDD[(Double, Double)], numBins: Int) {
  import BinaryClassificationMetricsAlpine._

  private lazy val confusions: RDD[(Double, BinaryConfusionMatrix)] = {
    val counts = scoreAndLabels.combineByKey(
      (label: Double) => new BinaryLabelCounter() += label,
      (counter: BinaryLabelCounter, label: Double) => counter += label,
      (counter1: BinaryLabelCounter, counter2: BinaryLabelCounter) => counter1 += counter2
    ).sortByKey(ascending = false)
    val grouping = if (numBins == 0) 0L else counts.count() / numBins
    val binned = if (grouping < 2) counts else counts.mapPartitions(_.grouped(grouping.toInt).map(bin =>
      (bin.head._1, bin.foldLeft(new BinaryLabelCounter())(_ += _._2))))
    // The counts of the partitions before each one, to carry the running sums across partitions.
    val before = binned.values.mapPartitions(bins => Iterator(bins.foldLeft(new BinaryLabelCounter())(_ += _)))
      .collect().scanLeft(new BinaryLabelCounter())(_.clone() += _)
    val total = before.last
    binned.mapPartitionsWithIndex((index, bins) => {
      val cumulative = before(index).clone()
      bins.map { case (threshold, counter) =>
        (threshold, BinaryConfusionMatrixImpl((cumulative += counter).clone(), total): BinaryConfusionMatrix)
      }
    }, preservesPartitioning = true).cache()
  }

  private def byThreshold(metric: BinaryConfusionMatrix => Double): RDD[(Double, Double)] =
    confusions.map { case (threshold, confusion) => (threshold, metric(confusion)) }

  def cumCountByThreshold(): RDD[(Double, Double)] = byThreshold(c => predictedPositives(c).toDouble)

  def cumCountPercByThreshold(): RDD[(Double, Double)] =
    byThreshold(c => 100.0 * predictedPositives(c) / rows(c))

  def accuracyByThreshold(): RDD[(Double, Double)] =
    byThreshold(c => (c.numTruePositives + c.numTrueNegatives).toDouble / rows(c))

  def recallByThreshold(): RDD[(Double, Double)] = byThreshold(Recall.apply)

  def precisionByThreshold(): RDD[(Double, Double)] = byThreshold(Precision.apply)

  def fMeasureByThreshold(beta: Double): RDD[(Double, Double)] = byThreshold(FMeasure(beta).apply)

  /** Precision over the share of positives in the data. */
  def liftByThreshold(): RDD[(Double, Double)] =
    byThreshold(c => Precision(c) * rows(c) / c.numPositives)

  def falsePositiveRateByThreshold(): RDD[(Double, Double)] = byThreshold(FalsePositiveRate.apply)
}

private object BinaryClassificationMetricsAlpine {
  def predictedPositives(c: BinaryConfusionMatrix): Long = c.numTruePositives + c.numFalsePositives

  def rows(c: BinaryConfusionMatrix): Long = c.numPositives + c.numNegatives
}
