// Stand-in for the platform SDK (com.vellavio.plugin.core): the operator's signature, metadata,
// status, listener, parameters and the GUI node / runtime base classes, written from their callers.
package com.vellavio.plugin.core

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.OperatorIcon
import com.vellavio.plugin.core.io.{IOBase, OperatorInfo, OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.io.{DBTable, HdfsTabularDataset}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.visualization.HtmlVisualModel

/** Names the operator's GUI node and runtime as type arguments; the host reads them by reflection. */
abstract class OperatorSignature[G <: OperatorGUINode[_, _], R <: OperatorRuntime[_, _, _]] {
  def getMetadata(): OperatorMetadata
}

class OperatorMetadata(val name: String,
                       val category: String,
                       val authorOption: Option[String],
                       val versionOption: Int,
                       val helpURLOption: Option[String],
                       val iconNameOption: Option[OperatorIcon],
                       val shortDescriptionOption: Option[String],
                       val isSparkOperator: Boolean = false) extends Serializable {
  /** The plain form Java callers use; null stands for none. */
  def this(name: String, category: String, author: String, version: Int, helpURL: String, icon: OperatorIcon,
           shortDescription: String) =
    this(name, category, Option(author), version, Option(helpURL), Option(icon), Option(shortDescription), false)
}

object OperatorCategories {
  val PREDICTOR = "Predict"
  val TRANSFORM = "Transform"
  val MODEL = "Model"
  val TOOLS = "Tools"
  val LOAD_DATA = "Load Data"
}

case class OperatorStatus(isValid: Boolean, msg: Option[String] = None)

object OperatorStatus {
  def apply(isValid: Boolean): OperatorStatus = OperatorStatus(isValid, None)
  def apply(isValid: Boolean, msg: String): OperatorStatus = OperatorStatus(isValid, Some(msg))
}

trait OperatorListener {
  def notifyMessage(message: String): Unit
  def notifyError(message: String): Unit
}

/** A value the dialog holds among the advanced Spark parameters. */
case class SparkParameterValue(value: String) {
  override def toString: String = value
}

/** The values of the dialog's elements, already checked and with workflow variables resolved. */
class OperatorParameters(values: Map[String, AnyRef], val operatorInfo: OperatorInfo, inputName: String)
  extends Serializable {

  def contains(id: String): Boolean = values.contains(id)

  def getStringValue(id: String): String = values.get(id).map(_.toString).getOrElse("")

  def getIntValue(id: String): Int = getStringValue(id).trim.toInt

  def getDoubleValue(id: String): Double = getStringValue(id).trim.toDouble

  /** The advanced Spark parameters (the standard Spark options and an operator's own) by id. */
  def getAdvancedSparkParameters(): Map[String, String] =
    values.filter(_._2.isInstanceOf[SparkParameterValue]).map { case (id, value) => id -> value.toString }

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

  /** By default the first rows of a tabular output, and nothing for another output. */
  def onOutputVisualization(params: OperatorParameters, output: O, visualFactory: VisualModelFactory): VisualModel =
    output match {
      case dataset: HdfsTabularDataset => visualFactory.createTabularDatasetVisualization(dataset)
      case table: DBTable => visualFactory.createDBTableVisualization(table)
      case _ => HtmlVisualModel("")
    }
}

/** CTX is the execution context the platform hands in: Spark or a database connection. */
abstract class OperatorRuntime[CTX, I <: IOBase, O <: IOBase] {
  @throws[Exception]
  def onExecution(context: CTX, input: I, params: OperatorParameters, listener: OperatorListener): O

  def onStop(context: CTX, listener: OperatorListener): Unit = ()
}
