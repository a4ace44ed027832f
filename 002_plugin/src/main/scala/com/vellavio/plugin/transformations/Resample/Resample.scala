/*
 * Declares the Resample operator: its metadata, its dialog, and a GUI node and runtime that hand
 * the work to ResampleSparkJob through the Spark DataFrame templates. The dialog stores values
 * under the ids in ResampleParameters, which the job reads back, so an id renamed here must be
 * renamed in both places. The output view shows the output together with the addendum the job
 * wrote.
 */
package com.vellavio.plugin.transformations.Resample

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{OperatorIcon, Square}
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorSchemaManager}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameRuntime}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}

/** The parameter ids ResampleSparkJob reads. */
object ResampleParameters {
  /**
   * Each value is the id a dialog box stores its choice under.
   */
  val resampleColKey = "resampleColumn"
  val balanceAllUserSelection = "balanceAll"
  val classNameKey = "classToResample"
  val resampleFraction = "resampleFraction"
  val computeExactUserSelection = "computeExact"
  val useRandomSeedUserSelection = "useRandomSeed"
  val randomSeed = "randomSeed"
  val withReplacementUserSelection = "withReplacement"
}

class ResampleSignature extends OperatorSignature[ResampleGUINode, ResampleRuntime] {
  /**
   * The last argument is the operator's description text.
   */
  def getMetadata(): OperatorMetadata = new OperatorMetadata(
    "Resample",
    OperatorCategories.TRANSFORM,
    None,
    1,
    None,
    Some(OperatorIcon("resample", Square)),
    Some("Up-samples or down-samples the rows of each value of a column, or balances all values to the most frequent one."))
}

class ResampleGUINode extends SparkDataFrameGUINode[ResampleSparkJob] {
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    import ResampleParameters._
    val yesNo = Seq("Yes", "No")
    operatorDialog.addTabularDatasetColumnDropdownBox(resampleColKey, "Select Column for Resampling",
      ColumnFilter.All, "main")
    // Balancing all values is on by default, and the single-value box is not required, so it may
    // stay empty.
    operatorDialog.addRadioButtons(balanceAllUserSelection, "Balance All Values in Selected Column", yesNo, "Yes")
    operatorDialog.addStringBox(classNameKey, "Single Value from Selected Column for Resampling", "", ".*",
      required = false)
    // The multiplier must be greater than 0, up to Double.MaxValue inclusive, and defaults to 1.0.
    operatorDialog.addDoubleBox(resampleFraction, "Multiplier for Up-Sampling or Down-Sampling", 0, Double.MaxValue,
      inclusiveMin = false, inclusiveMax = true, 1.0)
    operatorDialog.addRadioButtons(withReplacementUserSelection, "Sample with Replacement", yesNo, "Yes")
    operatorDialog.addRadioButtons(computeExactUserSelection, "Exact (Slower)", yesNo, "No")
    operatorDialog.addRadioButtons(useRandomSeedUserSelection, "Use Random Seed", yesNo, "No")
    // Any Int is accepted as the seed, with 1 as the default.
    operatorDialog.addIntegerBox(randomSeed, "Random Seed", Int.MinValue, Int.MaxValue, 1)
    // The null data report option is added before the template's own boxes from super.onPlacement,
    // and the Spark options come after them; the storage level defaults to "NONE".
    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 3, 2048, 2048, 1, "NONE")
  }

  override def onOutputVisualization(params: OperatorParameters, output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel =
    // Builds the composite view from the output dataset and its addendum.
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
}

/**
 * Has no body of its own: running the job is left entirely to the template bound to
 * ResampleSparkJob.
 */
class ResampleRuntime extends SparkDataFrameRuntime[ResampleSparkJob]
