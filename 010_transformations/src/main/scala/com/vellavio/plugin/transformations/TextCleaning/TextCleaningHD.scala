/*
 * Cleans the text of chosen string columns in a Spark DataFrame with up to six optional steps
 * picked in a dialog. The GUI node builds the dialog and passes the input schema through
 * unchanged. The job reads the saved parameters and asks TextCleaningJob.chosenSteps for the steps
 * that are switched on. It then folds their rules over each non-null value of each selected column
 * inside one UDF. Steps run in their numbered order (trim, concatenate, replace, extract, cast,
 * sort), so each sees the output of the one before, and the labels of the applied steps become a
 * listener message and the addendum.
 */
package com.vellavio.plugin.transformations.TextCleaning

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnDef, TabularSchema, _}
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters, _}
import java.util.regex.Pattern

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.udf

/**
 * Override the methods you need in this Signature class.
 */
class TextCleaningSignature extends OperatorSignature[TextCleaningGUINode, TextCleaningRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Text Cleaning",
      category = OperatorCategories.TRANSFORM,
      authorOption = Some("Alex Sample"),
      versionOption = 1,
      helpURLOption = None,
      iconNameOption = None,
      shortDescriptionOption = Some("A <b>Data Transformation Operator</b> that ..."))
  }
}

/** Define UI below **/

object TextCleaningUtils {
  /**
   * Parameter keys shared by the dialog and the job; each key must match between the dialog's add
   * calls and the job's getStringValue, getIntValue and selected-column lookups.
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

    // Only categorical columns can be picked, and all are selected by default, so the job cleans
    // every such column unless some are unchecked.
    operatorDialog.addTabularDatasetColumnCheckboxes(columnsID,
      "Columns To Clean",
      ColumnFilter.CategoricalOnly,
      "main",
      selectAllByDefault = true
    )

    // The empty first entry of each step dropdown means the step is off, because chosenSteps drops
    // a step whose value is empty.
    operatorDialog.addDropdownBox(
      rmvSpacesID,
      "1 - Trim characters:",
      Seq("", "Leading", "Trailing", "Both"),
      ""
    )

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

    // The default of -1 means the characters are added once; any value from 0 to 100 pads up to
    // that length instead.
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

    // Only the value No turns on case-insensitive matching; any other value stays case sensitive.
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

    operatorDialog.addStringBox(
      substringLeft,
      "Start String or Index",
      "",
      "(.*)?",
      required = false
    )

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


    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
    SparkParameterUtils.addStandardSparkOptions(operatorDialog, additionalSparkParameters = List.empty)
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
    // Cleaning changes only values, never column names or types, so the output schema is the
    // input's defined columns as they are.
    inputSchema.getDefinedColumns
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // Every parameter set is reported valid; input such as a non-numeric index or a bad regex
    // fails only when the job builds its steps.
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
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
    // Only the selected names are used; every other column passes through untouched.
    val (_, columns) = parameters.getTabularDatasetSelectedColumns(TextCleaningUtils.columnsID)
    val steps = TextCleaningJob.chosenSteps(parameters)
    val rules = steps.map(_._2)
    // The rules are built once from the parameters and captured by the UDF; a null value stays
    // null instead of reaching the rules.
    val clean = udf((text: String) => if (text == null) null else rules.foldLeft(text)((t, rule) => rule(t)))
    // Keeps every column in its original order and under its original name, swapping in the
    // cleaned value only for the selected ones.
    val result = dataFrame.select(dataFrame.columns.map(c =>
      if (columns.contains(c)) clean(dataFrame(c)).as(c) else dataFrame(c)): _*)
    val applied =
      // With no step chosen the data still goes through the select, with every value unchanged.
      if (steps.isEmpty) "No cleaning step was chosen: the output equals the input.<br>"
      else steps.map(_._1).mkString(s"Applied to ${columns.mkString(", ")}, in this order:<br>", "<br>", "<br>")
    listener.notifyMessage(applied)
    (result, AddendumWriter.createStandardAddendum(
      applied + AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(parameters))))
  }
}

object TextCleaningJob {

  /** The steps chosen in the dialog, in its numbered order: what each does, and its rule on one value. */
  def chosenSteps(parameters: OperatorParameters): Seq[(String, String => String)] = {
    import TextCleaningUtils._
    def value(id: String) = parameters.getStringValue(id)
    // A dropdown counts as chosen only when its value is non-empty.
    def chosen(id: String) = Some(value(id)).filter(_.nonEmpty)

    val trim = chosen(rmvSpacesID).map { side =>
      // Without characters, spaces are trimmed.
      val characters = Some(value(trimCharsID)).filter(_.nonEmpty).getOrElse(" ")
      // Drops leading characters that appear anywhere in the set, not the set as a whole string;
      // e.g. the set '-_' turns '_-ab-' into 'ab-'.
      def strip(text: String) = text.dropWhile(characters.contains(_))
      s"1 - Trim '$characters' ($side)" -> { text: String =>
        // Trailing skips the left strip and Leading skips the right one, which reverses, strips
        // and reverses back; with Both and '-', '--ab--' becomes 'ab'.
        val left = if (side == "Trailing") text else strip(text)
        if (side == "Leading") left else strip(left.reverse).reverse
      }
    }
    val concatenate = chosen(concatID).map { end =>
      val characters = value(concatCharsID)
      val length = parameters.getIntValue(stopLengthID)
      s"2 - Concatenate '$characters' at the $end" + (if (length == -1) "" else s" until the length is $length") ->
        { text: String =>
          val added =
            if (length == -1 || characters.isEmpty) characters
            else (characters * ((length - text.length) / characters.length + 1)).take(length - text.length)
          if (end == "Start") added + text else text + added
        }
    }
    val replace = chosen(replaceID).map { occurrences =>
      val caseSensitive = value(replaceCaseID) != "No"
      // UNICODE_CASE extends case-insensitive matching to non-ASCII letters; an invalid regex
      // throws here, while the steps are built.
      val pattern = Pattern.compile(value(replaceRegexID),
        if (caseSensitive) 0 else Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
      val replacement = value(replaceStrID)
      s"3 - Replace /${pattern.pattern}/ (${occurrences.toLowerCase}, case ${if (caseSensitive) "" else "in"}sensitive)" +
        s" by '$replacement'" -> { text: String =>
          val matcher = pattern.matcher(text)
          // The replacement follows Matcher syntax, so $1 inserts a captured group and a literal
          // dollar sign or backslash must be escaped.
          if (occurrences == "First Occurrence") matcher.replaceFirst(replacement) else matcher.replaceAll(replacement)
        }
    }
    val substring = chosen(substringID).map { how =>
      val (start, end) = (value(substringLeft), value(substringRight))
      s"4 - Extract the substring from '$start' to '$end' ${how.toLowerCase}" -> (if (how == "By Index") {
        // From the start index (counted from 0) up to the end index, excluded; an empty end is the end of the string.
        val (first, until) = (start.trim.toInt, if (end.trim.isEmpty) Int.MaxValue else end.trim.toInt)
        text: String => {
          // Both indices are clamped to the value, and an end before the start gives an empty
          // result; for 'hello' with 1 and 3 the result is 'el'.
          val from = first.max(0).min(text.length)
          text.substring(from, until.min(text.length).max(from))
        }
      } else { text: String =>
        // An empty start string is the start of the value, an empty end string its end; a string not found gives "".
        val found = if (start.isEmpty) 0 else text.indexOf(start)
        val after = found + start.length
        // The end string is searched only after the start string, so the two cannot overlap.
        val last = if (end.isEmpty) text.length else text.indexOf(end, after)
        // For 'a[b]c' with '[' and ']': found is 1, after 2 and last 3, so included gives '[b]'
        // and not included gives 'b'.
        if (found < 0 || last < 0) ""
        else if (how == "By Pattern (included)") text.substring(found, last + end.length)
        else text.substring(after, last)
      })
    }
    val cast = chosen(castID).map { target =>
      s"5 - Cast to ${target.toLowerCase}" -> { text: String =>
        if (target == "Lower Case") text.toLowerCase else text.toUpperCase
      }
    }
    val sort = chosen(sortID).map { by =>
      s"6 - Sort by ${by.toLowerCase}" -> { text: String =>
        // Words are split on runs of whitespace, sorted by character code (upper case before
        // lower) and rejoined with single spaces; Letter sorts every character, spaces included.
        if (by == "Word") text.split("\\s+").filter(_.nonEmpty).sorted.mkString(" ") else text.sorted
      }
    }
    // Flattening removes the steps that are off and keeps the fixed numbered order of the rest.
    Seq(trim, concatenate, replace, substring, cast, sort).flatten
  }
}
