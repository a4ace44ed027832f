// Stand-in for the platform's naive Bayes model library (com.vellavio.model.pack.ml.bayes): the trained
// model as a trainer builds it: per class label its count in the training data and one likelihood per
// input feature (a Gaussian for a numeric column, category counts for a text column).
package com.vellavio.model.pack.ml.bayes

import com.vellavio.common.serialization.json.TypeWrapper
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}

trait BayesLikelihood extends Serializable

case class GaussianLikelihood(mu: Double, sigma: Double) extends BayesLikelihood

case class CategoryCount(category: String, count: Long)

case class CategoricalLikelihood(counts: Seq[CategoryCount]) extends BayesLikelihood

/** priorProbability is the label's frequency: the number of training rows that have it. */
case class Distribution(classLabel: String, priorProbability: Double, likelihoods: Seq[TypeWrapper[BayesLikelihood]])

/** The likelihoods of each distribution follow the order of inputFeatures; threshold stands for unseen categories. */
case class NaiveBayesModel(inputFeatures: Seq[ColumnDef], dependentColumnName: String,
                           distributions: Seq[Distribution], threshold: Double) {
  /** The labels are read as text. */
  def dependentFeature: ColumnDef = ColumnDef(dependentColumnName, ColumnType.String)

  def classLabels: Seq[String] = distributions.map(_.classLabel)
}
