/*
 * Wraps a trained GradientBoostedTreesDefault as a regression row model. Its transformer predicts
 * each row by passing the row and the model's useOptimalNumTrees flag to gbTrees.predict, so the
 * flag set at training time also applies at every prediction.
 */
package com.vellavio.plugin.ml.model

import com.vellavio.model.RegressionRowModel
import com.vellavio.plugin.core.io.ColumnDef
import com.vellavio.transformer.RegressionTransformer
import org.apache.spark.sql.Row
import spark_ml.model.gb.GradientBoostedTreesDefault

case class GradientBoostingRegressionModel(gbTrees: GradientBoostedTreesDefault,
                                           useOptimalNumTrees: Boolean,
                                           inputFeatures: Seq[ColumnDef],
                                           dependentFeature: ColumnDef,
                                           override val identifier: String = "") extends RegressionRowModel {
  /**
   * Each call builds a new transformer that reads this model's fields.
   */
  override def transformer = GradientBoostingRegressionTransformer(this)
}

case class GradientBoostingRegressionTransformer(model: GradientBoostingRegressionModel)
  extends RegressionTransformer {

  /**
   * The returned Double is the row's predicted value of the dependent column.
   */
  override def predict(row: Row): Double = model.gbTrees.predict(row, model.useOptimalNumTrees)

  /**
   * Rows holding nulls are passed to gbTrees.predict as they are.
   */
  override def allowNullValues: Boolean = true
}
