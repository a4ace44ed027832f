// Stand-in for the losses of the platform maker's spark_ml library that Spark MLlib lacks, as MLlib
// Loss implementations (they sit in MLlib's package because Loss has a package-private member).
// A classifier's labels reach them as -1 and +1, as MLlib's gradient boosting remaps them.
package org.apache.spark.mllib.tree.loss

/** AdaBoost's exponential loss exp(-yF). */
object ExponentialLoss extends Loss {
  override def gradient(prediction: Double, label: Double): Double = -label * math.exp(-label * prediction)

  override private[spark] def computeError(prediction: Double, label: Double): Double =
    math.exp(-label * prediction)
}

/** The hinge loss max(0, 1 - yF) truncated at 2, so that rows far on the wrong side stop pulling. */
object TruncatedHingeLoss extends Loss {
  override def gradient(prediction: Double, label: Double): Double = {
    val margin = label * prediction
    if (margin > -1 && margin < 1) -label else 0.0
  }

  override private[spark] def computeError(prediction: Double, label: Double): Double =
    math.min(math.max(0.0, 1 - label * prediction), 2.0)
}

/** The Poisson deviance of a count, with the prediction as the mean (kept above zero). */
object PoissonLoss extends Loss {
  private def mean(prediction: Double): Double = math.max(prediction, 1e-6)

  override def gradient(prediction: Double, label: Double): Double = 2 * (1 - label / mean(prediction))

  override private[spark] def computeError(prediction: Double, label: Double): Double = {
    val mu = mean(prediction)
    2 * ((if (label > 0) label * math.log(label / mu) else 0.0) - (label - mu))
  }
}
