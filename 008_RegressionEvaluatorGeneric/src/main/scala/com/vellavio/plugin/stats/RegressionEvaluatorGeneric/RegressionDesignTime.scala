/*
 * Defines the design-time side of a regression evaluation operator: the GUI node builds the
 * dialog, declares a fixed output schema and renders results, while the signature pairs that GUI
 * with RegressionEvalRuntime and supplies the operator metadata. The dialog parameters it
 * registers are the ones RegressionEvalJob later reads, so their ids and defaults must stay in
 * step with that job.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.icon.{Square, OperatorIcon}
import com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode
import com.vellavio.plugin.core.utils.{SparkParameterUtils, HdfsParameterUtils, AddendumWriter}
import com.vellavio.plugin.core.visualization.{VisualModelFactory, VisualModel}

class RegressionEvaluatorGUI extends SparkDataFrameGUINode[RegressionEvalJob]{

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    // parameters
    RegressionEvaluatorCommon.addCommonParameters(operatorDialog)
    // Registers the null-data reporting option; the job passes these parameters to
    // filterNullDataAndReport before any metric is computed.
    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
    // The default storage level set here is what the job persists the selected data with when more
    // than one predicted column is chosen.
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog,
      defaultNumExecutors = 4, defaultExecutorMemoryMB = 2048,
      defaultDriverMemoryMB = 2048, defaultAdditionalOverheadMemoryMB = 5,
      defaultStorageLevel = "MEMORY_AND_DISK")
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }

  /**
   * The schema never depends on the input: it is always the six metric columns, with one row per
   * compared column.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, 
                                         params: OperatorParameters): Seq[ColumnDef] = {
    RegressionEvaluatorCommon.outputColumns
  }
}

class RegressionEvaluatorSignature extends OperatorSignature[RegressionEvaluatorGUI, RegressionEvalRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Regression Evaluator (HD)",
      OperatorCategories.PREDICTOR,
      Some("Jane Doe"),
      1,
      Some("https://wiki.example/display/V6/Regression+Evaluator"),
      Some(OperatorIcon("regressionEvaluator", Square)),
      Some(RegressionEvaluatorCommon.regEvaluatorTooltip))
  }
}
