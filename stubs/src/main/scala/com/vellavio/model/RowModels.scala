// Stand-in for the platform's row-model library (com.vellavio.model): a trained model that scores one
// row at a time through its transformer.
package com.vellavio.model

import com.vellavio.transformer.{ClassificationTransformer, RegressionTransformer}

trait ClassificationRowModel extends Serializable {
  def identifier: String
  def transformer: ClassificationTransformer
}

trait RegressionRowModel extends Serializable {
  def identifier: String
  def transformer: RegressionTransformer
}
