package com.vellavio.plugin.transformations.TextCleaning

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnDef, TabularSchema, _}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.SparkParameterUtils
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters, _}
import org.apache.spark.sql.DataFrame

/**
 * Override the methods you need in this Signature class.
 */
class TextCleaningSignature extends OperatorSignature[TextCleaningGUINode, TextCleaningRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Text Cleaning",
      category = OperatorCategories.TRANSFORM,
      author = Some("Alex Sample"),
      version = 1,
      helpURL = None,
      iconNameOption = None,
      shortDescription = Some("A <b>Data Transformation Operator</b> that ..."))
  }
}

/** Define UI below **/

object TextCleaningUtils {
  /**
   * Each ID is the key a dialog field's value is stored under, so any code reading a parameter
   * must use the same string; the IDs must also differ from one another.
   */
  val columnsID = "columnsID"
  val trimCharsID = "trimCharsID"
  val concatID = "concatID"
  val concatCharsID = "concatCharsID"
  val stopLengthID = "stopLengthID"
  val replaceID = "replaceID"
  val replaceRegexID = "replaceRegexID"
  val replaceStrID = "replaceStrID"
  val replaceCaseID = "replaceCaseID"
  val substringID = "substringID"
  val substringLeft = "substringLeft"
  val substringRight = "substringRight"
  val castID = "castID"
  val sortID = "sortID"
  val rmvSpacesID = "rmvSpacesID"
  val lowerCaseID = "lowerCaseID"
}

/**
 * Override the methods you need in this GUI node class.
 */
class TextCleaningGUINode extends SparkDataFrameGUINode[TextCleaningJob] {

  /**
   * Define a custom dialog using operatorDialog.
   * operatorDataSourceManager can be used to access information about
   *   other operators, connections, workflows, etc that may be required
   *   in the dialog.
   */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    import TextCleaningUtils._

    // Only categorical columns are offered, and all of them start checked.
    operatorDialog.addTabularDatasetColumnCheckboxes(columnsID,
      "Columns To Clean",
      ColumnFilter.CategoricalOnly,
      "main",
      selectAllByDefault = true
    )

    // The empty first entry is the default, so this step starts unselected.
    operatorDialog.addDropdownBox(
      rmvSpacesID,
      "1 - Trim characters:",
      Seq("", "Leading", "Trailing", "Both"),
      ""
    )

    // The unanchored-content pattern accepts any single-line text, including empty. `.` does not
    // match a newline, so multi-line input fails validation.
    operatorDialog.addStringBox(
      trimCharsID,
      "Character(s)",
      "",
      "^(.*)?$",
      required = false
    )

    operatorDialog.addDropdownBox(
      concatID,
      "2 - Concatenate:",
      Seq("", "Start", "End"),
      ""
    )

    operatorDialog.addStringBox(
      concatCharsID,
      "Character(s)",
      "",
      "^(.*)?$",
      required = false
    )

    // Allowed range is -1 to 100; the default -1 is the lower bound.
    operatorDialog.addIntegerBox(
      stopLengthID,
      "Keep Adding Until Length Equals",
      -1, 100, -1
    )

    operatorDialog.addDropdownBox(
      replaceID,
      "3 - Replace pattern",
      Seq("", "First Occurrence", "All Occurrences"),
      ""
    )

    operatorDialog.addStringBox(
      replaceRegexID,
      "Regex",
      "",
      "^(.*)?$",
      required = false
    )

    operatorDialog.addStringBox(
      replaceStrID,
      "Replacement",
      "",
      "^(.*)?$",
      required = false
    )

    // Defaults to "Yes".
    operatorDialog.addRadioButtons(
      replaceCaseID,
      "Case Sensitive",
      Seq("Yes", "No"),
      "Yes"
    )

    operatorDialog.addDropdownBox(
      substringID,
      "4 - Extract Substring:",
      Seq("", "By Pattern (included)", "By Pattern (not included)", "By Index"),
      ""
    )

    // "(.*)?" matches any value because this box carries either a string or an index. No numeric
    // check is made here, even for "By Index".
    operatorDialog.addStringBox(
      substringLeft,
      "Start String or Index",
      "",
      "(.*)?",
      required = false
    )

    // Same unrestricted pattern as the start box, for the same reason.
    operatorDialog.addStringBox(
      substringRight,
      "End String or Index",
      "",
      "(.*)?",
      required = false
    )

    operatorDialog.addDropdownBox(
      castID,
      "5 - Cast String To:",
      Seq("", "Lower Case", "Upper Case"),
      ""
    )

    operatorDialog.addDropdownBox(
      sortID,
      "6 - Sort String By:",
      Seq("", "Word", "Letter"),
      ""
    )


    // Runs after the custom fields are added; the standard Spark options are appended last.
    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
    SparkParameterUtils.addStandardSparkOptions(operatorDialog, List.empty)
  }

  /**
   * Specifies the logic for determining the output schema given the input schema and parameters
   * entered by the user in the dialog. The current implementation
   * just passes the input schema as the output schema.
   *
   * @param inputSchema The input schema.
   * @param parameters  User parameters.
   * @return The output schema.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema, parameters: OperatorParameters): Seq[ColumnDef] = {
    // Column names and types pass through unchanged whatever options are chosen.
    inputSchema.getDefinedColumns
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
    // Reported valid for every parameter combination; none of the inputs above are cross-checked.
    OperatorStatus(isValid = true)
  }

  override def onOutputVisualization(params: OperatorParameters, output: HdfsTabularDataset, visualFactory: VisualModelFactory): VisualModel = {
    // Use the default visualization (a data table) to visualize the output
    visualFactory.createDefaultVisualModel(output)
  }
}

/** Define Runtime below **/

class TextCleaningRuntime extends SparkDataFrameRuntime[TextCleaningJob]

/** Define Spark logic below **/

class TextCleaningJob extends SparkDataFrameJob {

  override def transformWithAddendum(parameters: OperatorParameters,
                            dataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {
    null
  }
}
