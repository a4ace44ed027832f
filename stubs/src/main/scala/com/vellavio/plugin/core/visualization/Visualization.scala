// Stand-in for the platform SDK's visual models (com.vellavio.plugin.core.visualization). The host
// prints them as text; the tabular ones hold the first rows read from the written data.
package com.vellavio.plugin.core.visualization

import java.sql.Connection

import com.vellavio.plugin.core.io.{ColumnDef, DBTable, HdfsTabularDataset}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.sql.SQLGenerator

import scala.collection.mutable.ArrayBuffer

trait VisualModel

case class HtmlVisualModel(html: String) extends VisualModel

case class TextVisualModel(text: String) extends VisualModel

/** A call of the javascript function the platform's page defines, with its argument. */
case class JavascriptVisualModel(functionName: String, payload: Option[Any]) extends VisualModel

case class TabularVisualModel(columnDefs: Seq[ColumnDef], content: Seq[Seq[String]]) extends VisualModel

class CompositeVisualModel extends VisualModel {
  val subModels = ArrayBuffer[(String, VisualModel)]()

  def addVisualModel(name: String, model: VisualModel): Unit = subModels += (name -> model)
}

/** Reads the first rows of a result: a file dataset through Spark, a table through JDBC. */
class VisualModelFactory(sparkUtils: Option[SparkRuntimeUtils], connection: Option[Connection], maxRows: Int = 100) {

  def createTabularDatasetVisualization(dataset: HdfsTabularDataset): TabularVisualModel = {
    val rows = sparkUtils.get.getDataFrame(dataset).take(maxRows)
    TabularVisualModel(dataset.tabularSchema.getDefinedColumns, rows.map(_.toSeq.map(String.valueOf)))
  }

  def createHtmlTextVisualization(html: String): HtmlVisualModel = HtmlVisualModel(html)

  /** The platform's default view of a file dataset: its first rows. */
  def createDefaultVisualModel(dataset: HdfsTabularDataset): VisualModel = createTabularDatasetVisualization(dataset)

  def createDBTableVisualization(table: DBTable): TabularVisualModel = {
    val statement = connection.get.createStatement()
    try {
      statement.setMaxRows(maxRows)
      val result = statement.executeQuery(
        "SELECT * FROM " + new SQLGenerator().quoteObjectName(table.schemaName, table.tableName))
      val width = result.getMetaData.getColumnCount
      val rows = ArrayBuffer[Seq[String]]()
      while (result.next()) rows += (1 to width).map(i => String.valueOf(result.getObject(i)))
      TabularVisualModel(table.tabularSchema.getDefinedColumns, rows)
    } finally statement.close()
  }
}
