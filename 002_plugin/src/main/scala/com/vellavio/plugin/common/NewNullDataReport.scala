/*
 * Adds a dropdown to an operator dialog that chooses how rows dropped for null data are reported,
 * and at run time reads that choice back by the same parameter ID to filter a DataFrame. The
 * noReporting choice filters directly without counting, while every other choice hands filtering
 * and reporting to BadDataReportingUtils.
 */
package com.vellavio.plugin.common

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.dialog.{DialogElement, OperatorDialog}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import org.apache.spark.sql.{DataFrame, Row}

/**
 * Methods to add a parameter to report the number of rows with null data.
 */
object NewNullDataReport {

  /**
   * This label is also the stored value compared at run time, so changing its text changes both.
   */
  val noReporting = "Do not count # of rows removed (faster)"

  def addNullDataReportParameter(operatorDialog: OperatorDialog,
                                 message: String = "Write Rows Removed Due to Null Data to File"): DialogElement = {
    operatorDialog.addDropdownBox(
      HdfsParameterUtils.badDataReportParameterID,
      message,
      HdfsParameterUtils.badDataParameterOptions ++ Seq(noReporting),
      noReporting
    )
  }

  def removeNullDataAndGenerateMessage(operatorParameters: OperatorParameters,
                                       rawDataFrame: DataFrame,
                                       isBadFunction: Row => Boolean,
                                       sparkUtils: SparkRuntimeUtils): (DataFrame, String) = {
    val param = operatorParameters.getStringValue(HdfsParameterUtils.badDataReportParameterID)
    if (param.equalsIgnoreCase(noReporting)) {
      // Rebuilding from the RDD with the original schema keeps the column types, and rows are
      // dropped without being counted.
      val newDF = rawDataFrame.sqlContext.createDataFrame(rawDataFrame.rdd.filter(!isBadFunction(_)), rawDataFrame.schema)
      val message = "Removed all rows with null values. Not reporting counts of null rows to improve performance." +
      "on wide or long data."
      (newDF, message)
    } else {
      // Any other selected option lands here.
      BadDataReportingUtils.filterNullDataAndReportGeneral(isBadFunction, rawDataFrame, operatorParameters, sparkUtils,
        BadDataReportingUtils.defaultDataRemovedMessage)
    }
  }

}
