// Stand-in for the platform's model wrappers (com.vellavio.plugin.model): the output of a model
// trainer, holding the trained row model so that the host saves it and a later operator reads it.
package com.vellavio.plugin.model

import com.vellavio.plugin.core.io.IOBase

class ClassificationModelWrapper(val model: AnyRef) extends IOBase {
  def addendum: Map[String, AnyRef] = Map()
}
