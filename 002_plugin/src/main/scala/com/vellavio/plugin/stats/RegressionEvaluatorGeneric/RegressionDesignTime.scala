/*
 * Holds the parameter ids and metric column names for a regression evaluator, and builds its
 * output schema: one String model column followed by five Double metric columns.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}

/**
  * Operators parameters.
  */
object RegressionEvaluator {
  val expectedParamId = "expected"
  /**
   * The value is "predicted", not "actual".
   */
  val actualParamId = "predicted"

  val MODEL_NAME = "Model"
  val MAE_NAME = "Mean_Absolute_Error"
  val MSE_NAME = "Mean_Squared_Error"
  val R2_NAME = "R_Squared"
  val RMSE_NAME = "Root_Mean_Squared_Error"
  val MAPE_NAME = "Mean_Absolute_Percentage_Error"

  /**
   * The order of this Seq sets the output column order, and each call builds a new Seq.
   */
  def outputColumns() =
    Seq(
      ColumnDef(MODEL_NAME, ColumnType.String),
      ColumnDef(MAE_NAME, ColumnType.Double),
      ColumnDef(MSE_NAME, ColumnType.Double),
      ColumnDef(R2_NAME, ColumnType.Double),
      ColumnDef(RMSE_NAME, ColumnType.Double),
      ColumnDef(MAPE_NAME, ColumnType.Double)
    )
}
