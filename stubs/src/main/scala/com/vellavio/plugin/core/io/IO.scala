// Stand-in for the platform SDK's I/O types (com.vellavio.plugin.core.io): column types, schemas and
// the datasets operators read and write. "HDFS" is the local file system through Hadoop's FileSystem.
package com.vellavio.plugin.core.io

import scala.collection.JavaConverters._

object ColumnType {
  case class TypeValue(name: String)

  val String = TypeValue("String")
  val Int = TypeValue("Int")
  val Long = TypeValue("Long")
  val Float = TypeValue("Float")
  val Double = TypeValue("Double")
  val DateTime = TypeValue("DateTime")
  /** Text holding a JSON map of class to confidence, as classifier outputs write it. */
  val Sparse = TypeValue("Sparse")
}

case class ColumnDef(columnName: String, columnType: ColumnType.TypeValue)

/** A partial schema lists only the first columns; the others are known when the operator runs. */
case class TabularSchema(definedColumns: Seq[ColumnDef], isPartial: Boolean = false, orderMatters: Boolean = true) {
  def getDefinedColumns: Seq[ColumnDef] = definedColumns
}

object TabularSchema {
  def apply(columns: java.util.List[ColumnDef]): TabularSchema = TabularSchema(columns.asScala.toList)
}

/** Receives the output schema a GUI node derives; the host prints it. */
class OperatorSchemaManager {
  var outputSchema: Option[TabularSchema] = None

  def setOutputSchema(schema: TabularSchema): Unit = outputSchema = Some(schema)
}

case class OperatorInfo(uuid: String, name: String)

/** How a delimited file is written and read. */
case class TSVAttributes(delimiter: Char, escapeStr: Char, quoteStr: Char, containsHeader: Boolean, nullString: String)

object TSVAttributes {
  val COMMA_DELIM = ','
  val DEFAULT_ESCAPE_CHAR = '\\'
  val DEFAULT_QUOTE_CHAR = '"'
  val defaultCSV = TSVAttributes(COMMA_DELIM, DEFAULT_ESCAPE_CHAR, DEFAULT_QUOTE_CHAR, containsHeader = false, "")
}

trait IOBase extends Serializable {
  def addendum: Map[String, AnyRef]
}

/** Several datasets handed on as one output. */
trait IOList[T <: IOBase] extends IOBase {
  def elements: Seq[T]
  def sources: Seq[OperatorInfo]
}

/** The input or output of an operator that has none. */
trait IONone extends IOBase

trait TabularDataset extends IOBase {
  def tabularSchema: TabularSchema
}

trait HdfsTabularDataset extends TabularDataset {
  def path: String
}

trait HdfsDelimitedTabularDataset extends HdfsTabularDataset {
  def tsvAttributes: TSVAttributes
}

trait HdfsParquetDataset extends HdfsTabularDataset

trait DBTable extends TabularDataset {
  def schemaName: String
  def tableName: String
  def isView: Boolean
  def dbName: String
  def dbURL: String
}
