// Stand-in for the platform SDK (com.vellavio.plugin.core): the operator's signature, metadata,
// status, listener, parameters and the GUI node / runtime base classes, written from their callers.
package com.vellavio.plugin.core

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.OperatorIcon
import com.vellavio.plugin.core.io.{IOBase, OperatorInfo, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}

/** Names the operator's GUI node and runtime as type arguments; the host reads them by reflection. */
abstract class OperatorSignature[G <: OperatorGUINode[_, _], R <: OperatorRuntime[_, _, _]] {
  def getMetadata(): OperatorMetadata
}

case class OperatorMetadata(val name: String,
                       val category: String,
                       val authorOption: Option[String],
                       val versionOption: Int,
                       val helpURLOption: Option[String],
                       val iconNameOption: Option[OperatorIcon],
                       val shortDescriptionOption: Option[String]) extends Serializable

object OperatorCategories {
  val PREDICTOR = "Predict"
  val MODEL = "Model"
}

case class OperatorStatus(isValid: Boolean, msg: Option[String] = None)

object OperatorStatus {
  def apply(isValid: Boolean, msg: String): OperatorStatus = OperatorStatus(isValid, Some(msg))
}

trait OperatorListener {
  def notifyMessage(message: String): Unit
  def notifyError(message: String): Unit
}

/** The values of the dialog's elements, already checked and with workflow variables resolved. */
class OperatorParameters(values: Map[String, AnyRef], val operatorInfo: OperatorInfo, inputName: String)
  extends Serializable {

  def contains(id: String): Boolean = values.contains(id)

  def getStringValue(id: String): String = values.get(id).map(_.toString).getOrElse("")

  def getIntValue(id: String): Int = getStringValue(id).trim.toInt

  /** (input dataset name, column name); the column is "" when none is chosen. */
  def getTabularDatasetSelectedColumn(id: String): (String, String) = (inputName, getStringValue(id))

  def getTabularDatasetSelectedColumnName(id: String): String = getTabularDatasetSelectedColumn(id)._2

  def getTabularDatasetSelectedColumns(id: String): (String, Array[String]) = values.get(id) match {
    case Some(columns: Array[String]) => (inputName, columns)
    case _ => (inputName, Array[String]())
  }

  def getTabularDatasetSelectedColumnNames(id: String): Array[String] = getTabularDatasetSelectedColumns(id)._2
}

abstract class OperatorGUINode[I <: IOBase, O <: IOBase] {
  def onPlacement(operatorDialog: OperatorDialog,
                  operatorDataSourceManager: OperatorDataSourceManager,
                  operatorSchemaManager: OperatorSchemaManager): Unit

  def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                               params: OperatorParameters,
                               operatorSchemaManager: OperatorSchemaManager): OperatorStatus =
    OperatorStatus(isValid = true, None)

  def onOutputVisualization(params: OperatorParameters, output: O, visualFactory: VisualModelFactory): VisualModel
}

/** CTX is the execution context the platform hands in: Spark or a database connection. */
abstract class OperatorRuntime[CTX, I <: IOBase, O <: IOBase] {
  def onExecution(context: CTX, input: I, params: OperatorParameters, listener: OperatorListener): O

  def onStop(context: CTX, listener: OperatorListener): Unit = ()
}
