package com.vellavio.plugin.transformations.statisticsUtils

object DataFrameProcessingUtils {

  /**
   * Joins the group-by values of a row into one group key. A control character, so that values
   * holding ordinary text cannot make two groups share a key.
   */
  val keyDelim = "\u0001"
}
