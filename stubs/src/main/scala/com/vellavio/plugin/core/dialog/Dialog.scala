// Stand-in for the platform SDK's dialog (com.vellavio.plugin.core.dialog): it records every element
// an operator places, and checks a value against an element as the platform's dialog would.
package com.vellavio.plugin.core.dialog

import com.vellavio.plugin.core.SparkParameterValue
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/** The column types an element accepts (an empty set accepts every type, and "*dates" every date type) and the
  * column names it accepts. */
case class ColumnFilter(acceptedTypes: Set[ColumnType.TypeValue], nameRegex: String = ".*") {
  def accepts(columnType: ColumnType.TypeValue): Boolean = acceptedTypes.isEmpty || acceptedTypes(columnType) ||
    columnType == ColumnType.DateTime && acceptedTypes(ColumnType.TypeValue("*dates"))
}

object ColumnFilter {
  val All = ColumnFilter(Set())
  val NumericOnly = ColumnFilter(Set(ColumnType.Int, ColumnType.Long, ColumnType.Float, ColumnType.Double))
  val CategoricalOnly = ColumnFilter(Set(ColumnType.String))
}

/** An operator's own advanced Spark parameter, shown beside the standard Spark options. */
class SparkParameter(val name: String, val label: String, val value: String, val isRequired: Boolean, val isLarge: Boolean)

case class DialogElement(id: String,
                         label: String,
                         kind: String,
                         default: String = "",
                         options: Seq[String] = Nil,
                         bounds: Option[(Double, Double)] = None,
                         regex: Option[String] = None,
                         required: Boolean = true,
                         columnFilter: Option[ColumnFilter] = None,
                         inclusiveBounds: (Boolean, Boolean) = (true, true),
                         selectAllByDefault: Boolean = false) {

  def isColumnList: Boolean = kind == "columns"

  /** The bounds as the dialog shows them: [ or ] where an end is included, ( or ) where it is not. */
  def describeBounds(format: Double => String): Option[String] = bounds.map { case (min, max) =>
    s"${if (inclusiveBounds._1) "[" else "("}${format(min)}, ${format(max)}${if (inclusiveBounds._2) "]" else ")"}"
  }

  /** The default, or every input column the filter accepts when all are selected by default. */
  def defaultFor(columns: Seq[ColumnDef]): String =
    if (!selectAllByDefault) default
    else columns.filter(c => columnFilter.forall(_.accepts(c.columnType))).map(_.columnName).mkString(",")

  /** A comma-separated list for column checkboxes, the text itself otherwise. */
  def parse(raw: String): AnyRef =
    if (isColumnList) raw.split(",").map(_.trim).filter(_.nonEmpty)
    else if (kind == "spark") SparkParameterValue(raw) else raw

  /** The message the dialog would show for this value, if any. */
  def check(raw: String, columns: Seq[ColumnDef]): Option[String] = {
    val picked = if (isColumnList) parse(raw).asInstanceOf[Array[String]].toSeq else Seq(raw.trim).filter(_.nonEmpty)
    if (picked.isEmpty) {
      if (required && !options.contains(raw)) Some(s"$label ($id) is required") else None
    } else kind match {
      case "integer" | "double" =>
        val number = Try(if (kind == "integer") raw.trim.toInt.toDouble else raw.trim.toDouble).toOption
        (number, bounds) match {
          case (None, _) => Some(s"$label ($id): '$raw' is not a valid $kind")
          case (Some(v), Some((min, max))) if v < min || v > max || (v == min && !inclusiveBounds._1) ||
            (v == max && !inclusiveBounds._2) =>
            Some(s"$label ($id): $raw is outside ${describeBounds(_.toString).get}")
          case _ => None
        }
      case "dropdown" | "radio" if !options.contains(raw) => Some(s"$label ($id): '$raw' is not one of ${options.mkString(", ")}")
      case "string" | "password" if !regex.forall(raw.matches) => Some(s"$label ($id): '$raw' does not match ${regex.get}")
      case "column" | "columns" =>
        picked.map { name =>
          columns.find(_.columnName == name) match {
            case None => Some(s"$label ($id): the input has no column '$name'")
            case Some(c) if !columnFilter.forall(f => f.accepts(c.columnType) && name.matches(f.nameRegex)) =>
              Some(s"$label ($id): column '$name' of type ${c.columnType.name} is not accepted")
            case _ => None
          }
        }.collectFirst { case Some(message) => message }
      case _ => None
    }
  }
}

class OperatorDialog {
  val elements = ArrayBuffer[DialogElement]()

  private def add(element: DialogElement): DialogElement = {
    require(!elements.exists(_.id == element.id), s"dialog element id ${element.id} is used twice")
    elements += element
    element
  }

  def addTabularDatasetColumnCheckboxes(id: String, label: String, columnFilter: ColumnFilter,
                                        selectionGroupId: String, required: Boolean = true,
                                        selectAllByDefault: Boolean = false): DialogElement =
    add(DialogElement(id, label, "columns", required = required, columnFilter = Some(columnFilter),
      selectAllByDefault = selectAllByDefault))

  def addTabularDatasetColumnDropdownBox(id: String, label: String, columnFilter: ColumnFilter,
                                         selectionGroupId: String, required: Boolean = true): DialogElement =
    add(DialogElement(id, label, "column", required = required, columnFilter = Some(columnFilter)))

  def addIntegerBox(id: String, label: String, lowerBound: Int, upperBound: Int, defaultValue: Int): DialogElement =
    add(DialogElement(id, label, "integer", defaultValue.toString, bounds = Some((lowerBound.toDouble, upperBound.toDouble))))

  def addDoubleBox(id: String, label: String, min: Double, max: Double, inclusiveMin: Boolean, inclusiveMax: Boolean,
                   defaultValue: Double): DialogElement =
    add(DialogElement(id, label, "double", defaultValue.toString, bounds = Some((min, max)),
      inclusiveBounds = (inclusiveMin, inclusiveMax)))

  def addStringBox(id: String, label: String, defaultValue: String, regex: String, required: Boolean): DialogElement =
    add(DialogElement(id, label, "string", defaultValue, regex = Some(regex).filter(_.nonEmpty), required = required))

  def addDropdownBox(id: String, label: String, values: Seq[String], defaultSelection: String): DialogElement =
    add(DialogElement(id, label, "dropdown", defaultSelection, options = values))

  def addRadioButtons(id: String, label: String, options: Seq[String], defaultSelection: String): DialogElement =
    add(DialogElement(id, label, "radio", defaultSelection, options = options))

  def addPasswordBox(id: String, label: String, regex: String, required: Boolean): DialogElement =
    add(DialogElement(id, label, "password", regex = Some(regex), required = required))

  def addSparkParameter(parameter: SparkParameter): DialogElement =
    add(DialogElement(parameter.name, parameter.label, "spark", parameter.value, required = parameter.isRequired))
}
