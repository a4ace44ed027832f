/*
 * Provides the design-time pieces of an Unpivot operator: a signature with its metadata, a GUI
 * node, and an empty runtime over UnpivotJob. The GUI node hands most of its work to helpers from
 * UnpivotUtil, which add the dialog parameters and decide the operator status on each input or
 * parameter change. The output columns come from UnpivotOutputSchema, and the post-run report
 * comes from AddendumWriter.
 */
package com.vellavio.plugin.transformations.Unpivot

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core.spark.templates._
import com.vellavio.plugin.core.{OperatorCategories, OperatorMetadata, OperatorParameters, OperatorSignature, OperatorStatus}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.icon.{OperatorIcon, RightTrapezium}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.utils.SparkParameterUtils
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, VisualModelFactory}
import com.vellavio.plugin.transformations.Unpivot.UnpivotUtil._
import com.vellavio.plugin.core.utils.AddendumWriter._

class UnpivotSignature extends OperatorSignature[
  UnpivotGUINode, UnpivotRuntime] {
  /**
    * Return the operator's metadata,
    * "Unpivot (HD)" is the name of the operator in the GUI.
    * @return An OperatorMetadata instance that defines the operator's metadata.
    */
  def getMetadata(): OperatorMetadata = new OperatorMetadata(
    "Unpivot (HD)",
    OperatorCategories.TRANSFORM,
    Some("Alex Sample"),
    1,
    Some(HelpLinks.UnPivot),
    Some(OperatorIcon("unpivot", RightTrapezium)),
    Some("A <b>Transformation Operator</b> that allows the user to" +
      " select one or more columns to be unpivoted. The columns " +
      "selected will be removed from the input and instead be 'flattened' " +
      "into two new columns.")
  )
}

class UnpivotGUINode extends SparkDataFrameGUINode[UnpivotJob] {

  /**
   * Adds the unpivot parameters before the inherited controls, and adds the Spark options last
   * without any extra Spark parameters.
   */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    addUnPivotParameters(operatorDialog)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)

    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(
      operatorDialog,
      5,
      3072,
      4096,
      1,
      "NONE"
    )
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // super.updateOutputSchema is passed in as a function, so the helper, not this node, decides
    // whether the output schema gets refreshed before it returns the status.
    handleUnpivotInputOrParameterChange(inputSchemas, params, operatorSchemaManager,
      super.updateOutputSchema
    )
  }

  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         parameters: OperatorParameters): Seq[ColumnDef] = {
    // UnpivotOutputSchema derives the columns from the parameters and the input schema, which are
    // passed in that order.
    UnpivotOutputSchema.getColumnDefs(parameters, inputSchema)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): CompositeVisualModel = {
    // createCompositeVisualModel comes from the wildcard import of AddendumWriter, and params is
    // not used.
    createCompositeVisualModel(visualFactory, output)
  }

}

/**
 * The empty body means execution comes entirely from SparkDataFrameRuntime typed with UnpivotJob.
 */
class UnpivotRuntime extends SparkDataFrameRuntime[UnpivotJob] {

}
