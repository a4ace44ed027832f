/*
 * UI helpers for the outlier-replacing operator. The dialog gets numeric column checkboxes and two
 * percentile boxes, and each input or parameter change refreshes the output schema, then validates
 * the percentiles. The addendum text names the percentiles used.
 */
package com.vellavio.plugin.transformations.replaceOutliers

import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{OperatorSchemaManager, TabularSchema}
import com.vellavio.plugin.core.{OperatorParameters, OperatorStatus}

object ReplaceOutliersConstants {
  val activeColsParamId = "activeCols"
  val lowerPercentParamId = "lowerPercent"
  val upperPercentParamId = "upperPercent"
}

object ReplaceOutliersUtils {
  import ReplaceOutliersConstants._

  val tooltip = "A <b>Data Transformation Operator</b> that replaces the values of the chosen numeric columns " +
    "below the lower percentile by that percentile's value, and those above the upper percentile by its value."

  /** The columns to clean and the two percentiles, as percentages. */
  def addCommonUIParameters(operatorDialog: OperatorDialog): Unit = {
    operatorDialog.addTabularDatasetColumnCheckboxes(activeColsParamId, "Columns", ColumnFilter.NumericOnly, "main")
    // Both boxes take 0 to 100, and the defaults 5 and 95 pass the lower-below-upper check.
    operatorDialog.addDoubleBox(lowerPercentParamId, "Lower Percentile (%)", 0, 100, true, true, 5)
    operatorDialog.addDoubleBox(upperPercentParamId, "Upper Percentile (%)", 0, 100, true, true, 95)
  }

  /** Sets the output schema, then checks that the lower percentile lies below the upper one. */
  def handleOnInputOrParameterChange(
      inputSchemas: Map[String, TabularSchema],
      params: OperatorParameters,
      operatorSchemaManager: OperatorSchemaManager,
      updateOutputSchema: (Map[String, TabularSchema], OperatorParameters, OperatorSchemaManager) => Unit): OperatorStatus = {
    // The schema is updated first, so it is refreshed even when the percentiles are then reported
    // invalid.
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
    // The comparison is strict, so equal percentiles are invalid.
    if (params.getDoubleValue(lowerPercentParamId) < params.getDoubleValue(upperPercentParamId)) OperatorStatus(isValid = true)
    else OperatorStatus(isValid = false, Some("The lower percentile must be below the upper percentile."))
  }

  /** The fractions given as 0.05 and 0.95 read "5th" and "95th". */
  def buildAddendumStart(lowerPercent: Double, upperPercent: Double): String = {
    // fraction * 100 goes through BigDecimal and stripTrailingZeros so that whole values lose the
    // decimal point: 0.05 gives 5 and 0.025 gives 2.5, and then th is appended.
    def percentile(fraction: Double) = BigDecimal(fraction * 100).bigDecimal.stripTrailingZeros.toPlainString + "th"
    s"Values below the ${percentile(lowerPercent)} percentile were replaced by the value of that percentile, and " +
      s"values above the ${percentile(upperPercent)} percentile by the value of that one.<br/>"
  }
}
