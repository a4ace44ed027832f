/*
 * Holds the parameter keys and output column names for an ARIMA operator, and builds the schemas
 * it produces. getOutputColDefs describes forecast rows, and getModelOutputSchema describes one
 * row of fitted-model summary. Both put the selected group-by column first when there is one.
 * computeMAPE scores forecasts against observed values as a percentage.
 */
package com.vellavio.plugin.ml.ARIMA

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}

object ARIMAUtils {

  /**
   * Keys used to look up values in OperatorParameters, such as the group-by column and the p and q
   * orders.
   */
  val tsColumnID = "tsColumnID"
  val timestampID = "timestampID"
  val interceptID = "interceptID"
  val groupByColID = "groupByColID"
  val pID = "pID"
  val qID = "qID"
  val dID = "dID"
  val numPredID = "numPredID"

  val trueStr = "true"
  val falseStr = "false"

  val ALL_DATE_TYPES = "*dates"

  val stepsAheadColName = "steps_ahead"
  val forecastValueColName = "forecast_value"
  val interceptColName = "intercept"
  val arparamsColName = "ar_params"
  val maParamsColName = "ma_params"
  val logLikelihoodColName = "log_likelihood"
  val MAPEColName = "mape"
  val isStationaryColName = "is_stationary"

  val modelMetricsPathKey = "modelMetricsPathKey"

  def getOutputColDefs(params: OperatorParameters): Seq[ColumnDef] = {
    val colToGroupBy = params.getTabularDatasetSelectedColumnName(ARIMAUtils.groupByColID)
    // An empty name means no group-by column was selected, so forecast rows carry only the step
    // and value columns.
    if (colToGroupBy.nonEmpty) {
      Seq(
        ColumnDef(colToGroupBy, ColumnType.String),
        ColumnDef(ARIMAUtils.stepsAheadColName, ColumnType.Int),
        ColumnDef(ARIMAUtils.forecastValueColName, ColumnType.Double))
    } else {
      Seq(
        ColumnDef(ARIMAUtils.stepsAheadColName, ColumnType.Int),
        ColumnDef(ARIMAUtils.forecastValueColName, ColumnType.Double))
    }
  }

  def getModelOutputSchema(
                            params: OperatorParameters,
                            inputColDefs: Seq[ColumnDef]): TabularSchema = {
    val p: Int = params.getIntValue(ARIMAUtils.pID)
    val q: Int = params.getIntValue(ARIMAUtils.qID)

    val groupByCol = params.getTabularDatasetSelectedColumnName(ARIMAUtils.groupByColID)
    // The input's own ColumnDef is reused, so its type is kept. If the name matches no input
    // column, the schema leaves the group-by column out.
    val groupByColDef = inputColDefs.find(_.columnName == groupByCol)

    val coefsColDefs = Seq(
      ColumnDef(ARIMAUtils.arparamsColName, ColumnType.String),
      ColumnDef(ARIMAUtils.maParamsColName, ColumnType.String),
      ColumnDef(ARIMAUtils.interceptColName, ColumnType.Double))

    // Columns run in this order: ar_params, ma_params, intercept, log_likelihood, is_stationary,
    // mape.
    val modelColDefs = coefsColDefs ++
      Seq(
        ColumnDef(ARIMAUtils.logLikelihoodColName, ColumnType.Double),
        ColumnDef(ARIMAUtils.isStationaryColName,  ColumnType.String),
        ColumnDef(ARIMAUtils.MAPEColName, ColumnType.Double))

    groupByColDef match {
      case Some(c) => TabularSchema(Seq(c) ++ modelColDefs)
      case None => TabularSchema(modelColDefs)
    }

  }

  /**
    * @return the mean absolute percentage error of the prediction.
    *         Note that the value returned will be multiplied by 100.
    *         e.g. A naive example:
    *         predictions = Array(90, 210)
    *         observed = Array(100, 200)
    *         computeMAPE(predictions, observed) will return 7.5 = 100 * (0.1 + 0.05)/2
    */
  def computeMAPE(predictions: Array[Double], observed: Array[Double]): Double = {
    assert(predictions.length == observed.length, "Cannot compute MAPE: observed values and predicted values " +
      "don't have the same length.")
    var sumAbsPE: Double = 0.0 // sum of absolute values of percentage errors
    var countNoZeros: Double = 0.0 // count the number of non-zero observed values

    for (i <- observed.indices) {
      val obs = observed(i)
      val pred = predictions(i)
      // If the observed value is NaN, then don't include it in the calculation.
      if (!obs.isNaN && !pred.isNaN && obs != 0) {
        sumAbsPE += scala.math.abs((obs - pred) / obs)
        countNoZeros += 1
      }
    }

    // If no pair qualifies, this is 100 * (0.0 / 0.0), which is NaN. For predictions (90, 5) and
    // observed (100, 0), only the first pair counts, giving 10.0.
    100 * (sumAbsPE / countNoZeros)
  }
}
