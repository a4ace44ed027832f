// Stand-in for the platform's model wrappers (com.vellavio.plugin.model): the output of a model
// trainer, holding the trained row model so that the host saves it and a later operator reads it.
package com.vellavio.plugin.model

import com.vellavio.model.{ClassificationRowModel, RegressionRowModel}
import com.vellavio.plugin.core.io.{IOBase, OperatorInfo}

class ClassificationModelWrapper(val model: ClassificationRowModel) extends IOBase {
  def addendum: Map[String, AnyRef] = Map()
}

case class RegressionModelWrapper(modelName: String,
                                  model: RegressionRowModel,
                                  sourceOperatorInfo: Option[OperatorInfo]) extends IOBase {
  def addendum: Map[String, AnyRef] = Map()
}
