/*
 * Builds full help-page addresses by appending page titles, with plus signs in place of spaces, to
 * one shared prefix, and exposes each as a string constant.
 */
package com.vellavio.plugin.common

/**
  * Contains admin defined names for help links.
  *
  */
object HelpLinks {
  /**
   * Page names are appended directly, so this must keep its trailing slash.
   */
  val helpLinkPrefix = "https://help.example/wiki/display/V6/"

  /**
   * These values are computed once, in declaration order, when the object is first used, so the
   * prefix above must stay declared before them.
   */
  val BinaryClassifier = helpLinkPrefix + "Binary+Classifier"
  val GradientBoostingClassifier = helpLinkPrefix + "Gradient+Boosting+Classification"
  val GradientBoostingRegression = helpLinkPrefix + "Gradient+Boosting+Regression"
  val SortByMultipleColumns = helpLinkPrefix + "Sort+by+Multiple+Columns"
  val NaiveBayes = helpLinkPrefix + "Naive+Bayes"
  val CorrelationFilter = helpLinkPrefix + "Correlation+Filter"
  val UnPivot = helpLinkPrefix + "Unpivot"
  /**
   * A hyphen between plus signs keeps the title's spaced dash.
   */
  val SingleSampleTTest = helpLinkPrefix + "T-Test+-+Single+Sample"
  val PairedTTest = helpLinkPrefix + "T-Test+-+Paired+Samples"
  val ClassificationThresholdTuning = helpLinkPrefix + "Classification+Threshold+Metrics"
  val BatchAggregation = helpLinkPrefix + "Batch+Aggregation"
  val NumericToTextHD = helpLinkPrefix + "Numeric+to+Text"
  val Transpose = helpLinkPrefix + "Transpose"
}
