/*
 * Wraps a gradient-boosted tree ensemble as a two-class row model. The model case class holds the
 * trees and the label metadata. Its transformer scores each Spark Row by asking the ensemble for a
 * single probability and splitting it into per-label confidences.
 */
package com.vellavio.plugin.ml.model

import com.vellavio.model.ClassificationRowModel
import com.vellavio.plugin.core.io.ColumnDef
import com.vellavio.transformer.ClassificationTransformer
import spark_ml.model.gb.GradientBoostedTreesDefault
import org.apache.spark.sql.Row

case class GradientBoostingClassifierModel(gbTrees: GradientBoostedTreesDefault,
                                           useOptimalTreeCnt: Boolean,
                                           classLabels: Seq[String],
                                           inputFeatures: Seq[ColumnDef],
                                           dependentFeature: ColumnDef,
                                           override val identifier: String = "") extends ClassificationRowModel {
  override def transformer = GradientBoostingClassifierTransformer(this)
}

case class GradientBoostingClassifierTransformer(model: GradientBoostingClassifierModel)
  extends ClassificationTransformer {

  /**
   * Labels are returned as stored, so their order must match the two-entry array built in
   * scoreConfidences.
   */
  override def classLabels: Seq[String] = model.classLabels

  override def scoreConfidences(row: Row): Array[Double] = {
    // The flag goes to predict unchanged, so the ensemble itself decides how many trees to use.
    val predictedProbability = model.gbTrees.predict(row, model.useOptimalTreeCnt)
    // Two entries, aligned with classLabels: index 1 takes the predicted probability and index 0
    // its complement, so 0.8 gives [0.2, 0.8].
    Array(1.0d - predictedProbability, predictedProbability)
  }

  /**
   * Rows holding nulls are passed to gbTrees.predict as they are.
   */
  override def allowNullValues: Boolean = true
}
