// Stand-in for the platform's naive Bayes model library (com.vellavio.model.pack.ml.bayes): the trained
// model as a trainer builds it: per class label its count in the training data and one likelihood per
// input feature (a Gaussian for a numeric column, category counts for a text column). As a row model it
// scores a row by Bayes' rule.
package com.vellavio.model.pack.ml.bayes

import com.vellavio.common.serialization.json.TypeWrapper
import com.vellavio.model.ClassificationRowModel
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}
import com.vellavio.plugin.core.spark.utils.MLlibUtils
import com.vellavio.transformer.ClassificationTransformer
import org.apache.spark.sql.Row

trait BayesLikelihood extends Serializable

case class GaussianLikelihood(mu: Double, sigma: Double) extends BayesLikelihood

case class CategoryCount(category: String, count: Long)

case class CategoricalLikelihood(counts: Seq[CategoryCount]) extends BayesLikelihood

/** priorProbability is the label's frequency: the number of training rows that have it. */
case class Distribution(classLabel: String, priorProbability: Double, likelihoods: Seq[TypeWrapper[BayesLikelihood]])

/** The likelihoods of each distribution follow the order of inputFeatures; threshold stands for unseen categories. */
case class NaiveBayesModel(inputFeatures: Seq[ColumnDef], dependentColumnName: String,
                           distributions: Seq[Distribution], threshold: Double,
                           override val identifier: String = "") extends ClassificationRowModel {
  /** The labels are read as text. */
  def dependentFeature: ColumnDef = ColumnDef(dependentColumnName, ColumnType.String)

  def classLabels: Seq[String] = distributions.map(_.classLabel)

  override def transformer: ClassificationTransformer = NaiveBayesTransformer(this)
}

/** A row holds the input features in the model's order; a null feature is left out of the product. */
case class NaiveBayesTransformer(model: NaiveBayesModel) extends ClassificationTransformer {
  override def classLabels: Seq[String] = model.classLabels

  override def scoreConfidences(row: Row): Array[Double] = {
    val logScores = model.distributions.map(d => math.log(d.priorProbability) +
      d.likelihoods.indices.filterNot(row.isNullAt).map(i => d.likelihoods(i).value match {
        case GaussianLikelihood(mu, sigma) =>
          val z = (MLlibUtils.anyToDouble(row.get(i)) - mu) / sigma
          -z * z / 2 - math.log(sigma * math.sqrt(2 * math.Pi))
        case CategoricalLikelihood(counts) =>
          val seen = counts.find(_.category == row.get(i).toString).map(_.count.toDouble / counts.map(_.count).sum)
          math.log(seen.getOrElse(model.threshold))
      }).sum)
    val scores = logScores.map(s => math.exp(s - logScores.max))
    scores.map(_ / scores.sum).toArray
  }

  override def allowNullValues: Boolean = true
}
