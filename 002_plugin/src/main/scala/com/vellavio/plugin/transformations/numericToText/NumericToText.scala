/*
 * Builds a Spark operator that turns the values of chosen numeric columns into text while passing
 * every other column through unchanged. The signature ties the dialog node to the runtime, and
 * both the node and the job read the chosen column names under the same parameter key. The node
 * asks for those columns, then computes the output schema with the same schema function the job
 * uses, so the schema shown at design time matches the one produced at run time. At run time the
 * job builds that schema, rewrites each row against it, attaches an HTML summary, and then
 * saveResults writes the data.
 */
package com.vellavio.plugin.transformations.numericToText

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{DownTrapezium, OperatorIcon}
import com.vellavio.plugin.core.io.ColumnType._
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, HdfsTabularDataset, OperatorInfo, OperatorSchemaManager, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.{SparkRuntimeUtils, SparkSchemaUtils}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HdfsStorageFormatType, HtmlTabulator, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, VisualModelFactory}
import org.apache.spark.sql.types.{StringType, StructType}
import org.apache.spark.sql.{DataFrame, Row}

class NumericToTextSignature extends OperatorSignature[NumericToTextGUINode, NumericToTextRuntime]{
  def getMetadata(): OperatorMetadata ={
    new OperatorMetadata(
      "Numeric to Text (HD)",
      OperatorCategories.TRANSFORM,
      Some("Alex Sample"),
      1,
      Some(HelpLinks.NumericToTextHD),
      Some(OperatorIcon("integerToText", DownTrapezium)),
      Some("A <b>Transformation Operator</b> " +
        "that converts numeric column types into text columns.")
    )
  }
}

/**
  * Utility functions for the Numeric to text operator
  */
object NumericToTextUtil {
  val COLUMNS_ID = "columns_selected"

  /**
   * Takes the second element of the tuple the parameters return, which is the array of selected
   * column names.
   */
  def getColumnsToCast(params: OperatorParameters): Array[String] = {
    params.
      getTabularDatasetSelectedColumns(COLUMNS_ID)._2
  }
}

object NumericToTextSchema{

  import NumericToTextUtil._

  /**
   * Keeps every input column in its original order and position and changes only its type. For
   * example, (id Int, price Double) with price chosen becomes (id Int, price String).
   * mapSeqToCastType depends on this positional match.
   */
  def defineColumnDefs(params: OperatorParameters, inputSchema: TabularSchema): Seq[ColumnDef] = {
    val columnsToCast = getColumnsToCast(params)
    inputSchema.getDefinedColumns.map(colDef => new ColumnDef(colDef.columnName, newColType(colDef, columnsToCast)))
  }

  def newColType(colDef: ColumnDef, chosenCols: Array[String]): TypeValue = {
    // Matching is by exact name, so a chosen name that is not in the schema has no effect.
    if (chosenCols.contains(colDef.columnName )) ColumnType.String else colDef.columnType
  }
}

/**
  * GUI Node for the Numeric to Text operator
  */
class NumericToTextGUINode extends SparkDataFrameGUINode[NumericToTextJob ]{

  import NumericToTextUtil._

  override def onPlacement(operatorDialog: OperatorDialog, operatorDataSourceManager: OperatorDataSourceManager, operatorSchemaManager: OperatorSchemaManager): Unit = {

    // Stores the selection under COLUMNS_ID, the key getColumnsToCast reads. Only numeric columns
    // are offered, and all of them start checked.
    operatorDialog.addTabularDatasetColumnCheckboxes(COLUMNS_ID, "Columns",
      ColumnFilter.NumericOnly, "main", selectAllByDefault = true)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    SparkParameterUtils.addStandardSparkOptions(operatorDialog, defaultNumExecutors = 3, defaultExecutorMemoryMb = 2048, defaultDriverMemoryMb = 2048, defaultAMMemoryMB = 1)
  }

  /**
   * Delegates to the same function the job calls, so the output schema shown before a run matches
   * the data produced.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] = {
    NumericToTextSchema.defineColumnDefs(params, inputSchema)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: io.HdfsTabularDataset,
                                     visualFactory: VisualModelFactory):
  CompositeVisualModel ={
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }

}

class NumericToTextRuntime extends SparkDataFrameRuntime[NumericToTextJob]

/**
  * Spark job that runs the Numeric to Text operator
  */
class NumericToTextJob extends SparkDataFrameJob with Serializable {

  import NumericToTextUtil._

  override def transformWithAddendum(parameters: OperatorParameters,
                     dataFrame: DataFrame,
                     sparkUtils: SparkRuntimeUtils,
                     listener: OperatorListener):
  (DataFrame, Map[String,AnyRef]) = {

    // Used here only for the addendum text, since defineColumnDefs reads the parameters itself.
    val columnsToCast = getColumnsToCast(parameters)

    val inputSchema = dataFrame.schema
    // Converts to the operator's schema form, applies the type change, and converts back, so Spark
    // gets a schema whose chosen columns are StringType.
    val inputTabularSchema = SparkSchemaUtils.convertSparkSQLSchemaToTabularSchema(inputSchema)

    val finalTabularSchema = TabularSchema(NumericToTextSchema.defineColumnDefs(parameters, inputTabularSchema))
    val finalSQLSchema = SparkSchemaUtils.convertTabularSchemaToSparkSQLSchema(finalTabularSchema)

    // convert to RDD[Seq[Any]]
    val rowRDD = dataFrame.rdd
    // Each row is turned into a plain sequence so its values can be matched by position against
    // finalSQLSchema.
    val finalRowRDD = mapSeqToCastType(rowRDD.map(_.toSeq), finalSQLSchema)
    val finalDF = dataFrame.sqlContext.createDataFrame(finalRowRDD,finalSQLSchema )

    // Create an addendum
    val message = List(List("<b>Parameters</b>", ""),
      List("Columns Selected (first 15):", "<b>" + columnsToCast.take(15).mkString(" ," ) + "</b>"),
      AddendumWriter.emptyRow,

      List("<b>Output</b>", "")
    )

    val addendum = HtmlTabulator.format(message) +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(parameters))

    (finalDF, AddendumWriter.createStandardAddendum(addendum))
  }

  override def saveResults(transformedDataFrame: DataFrame, sparkUtils: SparkRuntimeUtils,
                           storageFormat: String, outputPath: String,
                           overwrite: Boolean,
                           sourceOperatorInfo: Option[OperatorInfo],
                           addendum: Map[String, AnyRef] = Map[String, AnyRef](),
                           tSVAttributes: TSVAttributes): HdfsTabularDataset = {
    // The file is written with the attributes the caller passes; by default comma-delimited, with
    // nulls, including failed conversions, written as empty text.
    sparkUtils.saveDataFrame(outputPath, transformedDataFrame,
      HdfsStorageFormatType.withName(storageFormat), overwrite, sourceOperatorInfo, addendum, tSVAttributes)
  }

  def mapSeqToCastType[T <: Seq[Any]](rowRDD: org.apache.spark.rdd.RDD[T],
                                      schema: StructType,
                                      nullable: Boolean = true) = {
    // Holds the column count and the per-position types, read on every row.
    val schemaLength = schema.length
    val typeArray = schema.fields.map(_.dataType)
    rowRDD.map { rowSeq =>
      // Fails the task with an IllegalArgumentException if a row's length differs from the schema,
      // because the types are looked up by index.
      require(rowSeq.length == schemaLength)
      // values of string-typed columns are converted to text, others are kept as they are
      val seq = rowSeq
        .zipWithIndex
        .map{case (v, index) => {
          val sqlType = typeArray(index)
          // Every StringType position is converted, including columns that were already text,
          // where toString leaves the value as it was.
          if (sqlType == StringType) {
            // A null value throws a NullPointerException on toString, which is caught here, so
            // null input stays null in the output.
            try{v.toString} catch {case _:Exception => null}
          }
          else v
        }}
      Row.fromSeq(seq)
    }
  }
}
