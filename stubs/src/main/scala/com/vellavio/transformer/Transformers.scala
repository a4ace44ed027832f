// Stand-in for the platform's transformer library (com.vellavio.transformer): scores one row, given as
// the values of the model's input features in their order.
package com.vellavio.transformer

import org.apache.spark.sql.Row

trait ClassificationTransformer {
  def classLabels: Seq[String]

  /** One confidence per class label, in the order of classLabels. */
  def scoreConfidences(row: Row): Array[Double]

  def allowNullValues: Boolean
}

trait RegressionTransformer {
  def predict(row: Row): Double

  def allowNullValues: Boolean
}
