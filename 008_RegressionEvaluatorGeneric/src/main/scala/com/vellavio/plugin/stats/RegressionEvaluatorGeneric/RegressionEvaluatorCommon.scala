/*
 * Holds the parameter ids, output column names and schema, dialog setup and tooltip text that the
 * GUI and the Spark job share.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{ColumnType, ColumnDef}

object RegressionEvaluatorCommon {
  /**
   * These strings are the keys under which addCommonParameters registers the controls and
   * RegressionEvalJob reads them back, so both sides change together.
   */
  val expectedParamId = "expected"
  val actualParamId = "predicted"

  val MODEL_NAME = "Model"
  val MAE_NAME = "Mean_Absolute_Error"
  val MSE_NAME = "Mean_Squared_Error"
  val R2_NAME = "R_Squared"
  val RMSE_NAME = "Root_Mean_Squared_Error"
  val MAPE_NAME = "Mean_Absolute_Percentage_Error"

  /**
   * MODEL_NAME receives the compared column's name, and each metric column gets one Double per
   * compared column.
   */
  def outputColumns(): Seq[ColumnDef] = {
    Seq(ColumnDef(MODEL_NAME, ColumnType.String),
      ColumnDef(MAE_NAME, ColumnType.Double),
      ColumnDef(MSE_NAME, ColumnType.Double),
      ColumnDef(R2_NAME, ColumnType.Double),
      ColumnDef(RMSE_NAME, ColumnType.Double),
      ColumnDef(MAPE_NAME, ColumnType.Double))
  }

  /**
   * One numeric actual column is picked from a dropdown, while any number of numeric compared
   * columns are ticked as checkboxes, which is why the job loops over a list.
   */
  def addCommonParameters(operatorDialog: OperatorDialog) = {
    operatorDialog.addTabularDatasetColumnDropdownBox(
      actualParamId, "Actual Value",
      ColumnFilter.NumericOnly, "main")

    operatorDialog.addTabularDatasetColumnCheckboxes(expectedParamId,
      "Predicted Values (to Compare with Actual Value)",
      ColumnFilter.NumericOnly, "main")
  }

  val regEvaluatorTooltip =
    "A <b>Prediction Operator</b> that computes several statistical tests to determine the accuracy of predicted " +
      "values in a dataset. These values can come from a dataset or from a separate Predictor operator. The operator " +
      "computes Mean Squared Error, Root Mean Squared Error, Mean Absolute Error, Mean Absolute Percentage Error " +
      "and Coefficient of Determination."
}
