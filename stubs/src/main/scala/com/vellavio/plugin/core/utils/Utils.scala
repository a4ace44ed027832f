// Stand-in for the platform SDK's utilities (com.vellavio.plugin.core.utils): the standard dialog
// parameters for file and database outputs and Spark options, their getters, and the addendum.
package com.vellavio.plugin.core.utils

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.{DialogElement, OperatorDialog, SparkParameter}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}

/**
 * Dialog builders here add elements under fixed string IDs, and the matching getters read those
 * same IDs back from OperatorParameters, so an ID must stay the same on both sides. The getters
 * parse the stored strings: overwrite through toBoolean, storage format through
 * Enumeration.withName (both throw on other text), the null-row option by exact match with unknown
 * text giving None, and a missing storage level giving None. AddendumWriter builds a composite
 * view with the output tab first, then the given tabs in their order, and adds a summary tab only
 * when the addendum holds the summary key.
 */
object HdfsStorageFormatType extends Enumeration {
  val CSV, TSV, Parquet = Value
}

object HdfsParameterUtils {
  val outputDirectoryParameterID = "outputDirectory"
  val outputNameParameterID = "outputName"
  val overwriteParameterID = "overwrite"
  val storageFormatParameterID = "storageFormat"
  val badDataReportParameterID = "badDataReport"

  val badDataNoWrite = "Do Not Write Null Rows to File"
  val badDataNoCount = "Do Not Write or Count Null Rows (Fastest)"
  val badDataWrite1000 = "Write Up to 1000 Null Rows to File"
  val badDataWriteAll = "Write All Null Rows to File"
  val badDataParameterOptions = Seq(badDataNoWrite, badDataNoCount, badDataWrite1000, badDataWriteAll)

  def addOutputDirectorySelector(operatorDialog: OperatorDialog): DialogElement =
    operatorDialog.addStringBox(outputDirectoryParameterID, "Output Directory",
      "@default_tempdir/@user_name/@flow_name", ".+", required = true)

  def addStandardHdfsOutputParameters(operatorDialog: OperatorDialog): Unit = {
    addOutputDirectorySelector(operatorDialog)
    operatorDialog.addStringBox(outputNameParameterID, "Output Name", "@operator_name_uuid", "[^/]+", required = true)
    operatorDialog.addDropdownBox(overwriteParameterID, "Overwrite Output", Seq("true", "false"), "true")
  }

  def addHdfsStorageFormatParameter(operatorDialog: OperatorDialog, default: HdfsStorageFormatType.Value): DialogElement =
    operatorDialog.addDropdownBox(storageFormatParameterID, "Storage Format",
      HdfsStorageFormatType.values.toSeq.map(_.toString), default.toString)

  def addNullDataReportParameter(operatorDialog: OperatorDialog): DialogElement =
    operatorDialog.addDropdownBox(badDataReportParameterID, "Write Rows Removed Due to Null Data To File",
      badDataParameterOptions, badDataNoWrite)

  def getOutputPath(params: OperatorParameters): String =
    params.getStringValue(outputDirectoryParameterID).stripSuffix("/") + "/" + params.getStringValue(outputNameParameterID)

  def getOverwriteParameterValue(params: OperatorParameters): Boolean =
    params.getStringValue(overwriteParameterID).toBoolean

  def getHdfsStorageFormatType(params: OperatorParameters): HdfsStorageFormatType.Value =
    HdfsStorageFormatType.withName(params.getStringValue(storageFormatParameterID))

  /** How many removed rows to write out: none, 1000 or all. */
  def getAmountOfBadDataToWrite(params: OperatorParameters): Option[Long] =
    params.getStringValue(badDataReportParameterID) match {
      case `badDataWrite1000` => Some(1000L)
      case `badDataWriteAll` => Some(Long.MaxValue)
      case _ => None
    }

  def countRowsRemovedDueToNullData(params: OperatorParameters): Boolean =
    params.getStringValue(badDataReportParameterID) != badDataNoCount
}

object SparkParameterUtils {
  val sparkNumExecutorsElementId = "spark_numExecutors"
  val sparkExecutorMBElementId = "spark_executorMB"
  val sparkDriverMBElementId = "spark_driverMB"
  val sparkOverheadMBElementId = "spark_overheadMB"
  /** Read back by operators that report it; the local host places no such element, so it reads as unset. */
  val sparkNumExecutorCoresElementId = "spark_numExecutorCores"
  val storageLevelParamId = "storageLevel"

  /** Recorded as the platform shows them; local mode runs with the host's own settings. */
  def addStandardSparkOptions(operatorDialog: OperatorDialog,
                              defaultNumExecutors: Int = 2,
                              defaultExecutorMemoryMb: Int = 2048,
                              defaultDriverMemoryMb: Int = 2048,
                              defaultAMMemoryMB: Int = 1024,
                              additionalSparkParameters: List[SparkParameter] = List()): Unit = {
    operatorDialog.addIntegerBox(sparkNumExecutorsElementId, "Number of Executors", 1, 1000, defaultNumExecutors)
    operatorDialog.addIntegerBox(sparkExecutorMBElementId, "Executor Memory (MB)", 1, 1 << 20, defaultExecutorMemoryMb)
    operatorDialog.addIntegerBox(sparkDriverMBElementId, "Driver Memory (MB)", 1, 1 << 20, defaultDriverMemoryMb)
    operatorDialog.addIntegerBox(sparkOverheadMBElementId, "Additional Overhead Memory (MB)", 0, 1 << 20,
      defaultAMMemoryMB)
    additionalSparkParameters.foreach(operatorDialog.addSparkParameter)
  }

  def addStandardSparkOptionsWithStorageLevel(operatorDialog: OperatorDialog,
                                              defaultNumExecutors: Int,
                                              defaultExecutorMemoryMB: Int,
                                              defaultDriverMemoryMB: Int,
                                              defaultAdditionalOverheadMemoryMB: Int,
                                              defaultStorageLevel: String,
                                              additionalSparkParameters: List[SparkParameter] = List()): Unit = {
    addStandardSparkOptions(operatorDialog, defaultNumExecutors, defaultExecutorMemoryMB, defaultDriverMemoryMB,
      defaultAdditionalOverheadMemoryMB)
    operatorDialog.addDropdownBox(storageLevelParamId, "Storage Level",
      Seq("NONE", "MEMORY_ONLY", "MEMORY_ONLY_SER", "MEMORY_AND_DISK", "MEMORY_AND_DISK_SER", "DISK_ONLY"),
      defaultStorageLevel)
    additionalSparkParameters.foreach(operatorDialog.addSparkParameter)
  }

  def getStorageLevel(params: OperatorParameters): Option[String] =
    if (params.contains(storageLevelParamId)) Some(params.getStringValue(storageLevelParamId)) else None
}

object DBParameterUtils {
  val outputSchemaParameterId = "outputSchema"
  val resultTableNameParameterId = "outputTable"
  val viewParameterId = "outputType"
  val dropIfExistsParameterId = "dropIfExists"

  /** The schema outputs go to unless the user picks another: PostgreSQL's default schema. */
  def defaultDatabaseName(): String = "public"

  def operatorNameUUIDVariable(): String = "@operator_name_uuid"

  def addStandardDBOutputParameters(operatorDialog: OperatorDialog,
                                    defaultOutputTableName: String = operatorNameUUIDVariable()): Unit = {
    addDBSchemaDropDownBox(operatorDialog, defaultDatabaseName())
    addResultTableNameParameter(operatorDialog, defaultOutputTableName, "Output Table")
    operatorDialog.addDropdownBox(viewParameterId, "Output Type", Seq("TABLE", "VIEW"), "TABLE")
    addDropIfExistsParameter(operatorDialog, defaultValue = true)
  }

  /** The platform lists the database's schemas; the stand-in takes the schema name as typed. */
  def addDBSchemaDropDownBox(operatorDialog: OperatorDialog, defaultSchema: String): DialogElement =
    operatorDialog.addStringBox(outputSchemaParameterId, "Output Schema", defaultSchema, "[^\"]+", required = true)

  def addResultTableNameParameter(operatorDialog: OperatorDialog, defaultTableName: String, label: String): DialogElement =
    operatorDialog.addStringBox(resultTableNameParameterId, label, defaultTableName, "[^\"]+", required = true)

  def addDropIfExistsParameter(operatorDialog: OperatorDialog, defaultValue: Boolean): DialogElement =
    operatorDialog.addDropdownBox(dropIfExistsParameterId, "Drop If Exists", Seq("Yes", "No"), if (defaultValue) "Yes" else "No")

  def getDBOutputSchemaParam(params: OperatorParameters): String = params.getStringValue(outputSchemaParameterId)

  def getResultTableName(params: OperatorParameters): String = params.getStringValue(resultTableNameParameterId)

  def getIsViewParam(params: OperatorParameters): Boolean = params.getStringValue(viewParameterId) == "VIEW"

  def getDropIfExistsParameterValue(params: OperatorParameters): Boolean =
    params.getStringValue(dropIfExistsParameterId) == "Yes"
}

object AddendumWriter {
  val OUTPUT_DISPLAY_NAME = "Output"
  val SUMMARY_DISPLAY_NAME = "Summary"

  def summaryKey(): String = "summary"

  val emptyRow: List[String] = List("", "")

  def createStandardAddendum(summaryText: String): Map[String, AnyRef] = Map(summaryKey() -> summaryText)

  def reportOutputLocation(path: String, label: String = "Output stored at: "): String = s"$label<br>$path<br>"

  /** The rows of a report on how many input rows were left out. */
  def generateBadDataReport(originalCount: Long, cleanedCount: Long): List[List[String]] = List(
    List("Input Data Size", s"$originalCount rows"),
    List("Rows Removed (null or invalid data)", s"${originalCount - cleanedCount} rows"),
    List("Data Size After Removal", s"$cleanedCount rows"))

  /** An output tab with the first rows of the result, the given tabs, and a summary tab with the addendum's summary. */
  def createCompositeVisualModel(visualFactory: VisualModelFactory, output: HdfsTabularDataset,
                                 additionalModels: (String, VisualModel)*): CompositeVisualModel = {
    val model = new CompositeVisualModel
    model.addVisualModel(OUTPUT_DISPLAY_NAME, visualFactory.createTabularDatasetVisualization(output))
    additionalModels.foreach { case (name, visualModel) => model.addVisualModel(name, visualModel) }
    output.addendum.get(summaryKey()).foreach(summary => model.addVisualModel(SUMMARY_DISPLAY_NAME,
      HtmlVisualModel(summary.toString)))
    model
  }
}

object HtmlTabulator {
  def format(rows: Seq[Seq[String]]): String =
    rows.map(_.map(cell => s"<td>$cell</td>").mkString("<tr>", "", "</tr>")).mkString("<table>", "", "</table>")
}
