package com.vellavio.plugin.transformations.aggregation

import com.vellavio.plugin.core.OperatorListener
import org.apache.spark.sql.{Column, DataFrame, GroupedData}

/**
 * Aggregations on a data frame using a sequence of columns can sometimes cause stack overflows.
 * We avoid the stack overflow by performing the aggregations separately
 * and then joining the results together.
 */
object AggregationRunner {

  //This value should be less than the stack overflow limit.
  val AGG_EXPRESSION_LIMIT = 1500

  /**
   * Needs at least one expression, since an empty array makes head throw NoSuchElementException.
   * Above 1500 expressions, the result is built from several separate aggregations of dataFrame
   * joined together.
   */
  def runAggregations(dataFrame: DataFrame,
                      aggregationExpressions: Array[Column],
                      listener: OperatorListener): DataFrame = {
    // if the size of the aggregation expressions is not too long,
    //we run the aggregation normally.
    if (aggregationExpressions.length > AGG_EXPRESSION_LIMIT) {
      listener.notifyMessage("WARNING: Aggregation expressions are very long. " +
        "We will need to compute them separately ")
      // For example, 3200 expressions give chunks of 1500, 1500 and 200, which takes two joins.
      val (first, remaining) = aggregationExpressions.splitAt(AGG_EXPRESSION_LIMIT)

      var firstDF: DataFrame = dataFrame.agg(first.head, first.tail: _*)
      var remainingExpressions: Array[Column] = remaining
      //We successively take chunks of the aggregation expressions of length
      // AGG_EXPRESSION_LIMIT, run them separately, and join them back.
      while (remainingExpressions.length > 0) {
        val (next, remaining) = remainingExpressions.splitAt(AGG_EXPRESSION_LIMIT)
        val nextDF: DataFrame = dataFrame.agg(next.head, next.tail: _*)
        //Each ungrouped aggregation yields a single row, so we join without a condition.
        firstDF = firstDF.join(nextDF)
        remainingExpressions = remaining
      }
      firstDF
    } else {
      dataFrame.agg(aggregationExpressions.head, aggregationExpressions.tail: _*)
    }
  }

  def runAggregationsGrouped(dataFrame: GroupedData,
                             aggregationExpressions: Array[Column],
                             listener: OperatorListener,
                             groupCols: Array[String]): DataFrame = {
    // At exactly 1500 expressions the loop never runs, so the result matches a single agg.
    if (aggregationExpressions.length >= AGG_EXPRESSION_LIMIT) {
      listener.notifyMessage("WARNING: Aggregation expressions are very long. " +
        "We will need to compute them separately ")
      val (first, remaining) = aggregationExpressions.splitAt(AGG_EXPRESSION_LIMIT)

      var firstDF: DataFrame = dataFrame.agg(first.head, first.tail: _*)
      var remainingExpressions: Array[Column] = remaining
      //We successively take chunks of the aggregation expressions of length
      // AGG_EXPRESSION_LIMIT, run them separately, and join them back.
      while (remainingExpressions.length > 0) {
        val (next, remaining) = remainingExpressions.splitAt(AGG_EXPRESSION_LIMIT)
        val nextDF: DataFrame = dataFrame.agg(next.head, next.tail: _*)
        // Every chunk carries the group columns, so joining on their names keeps one copy of each
        // and lines up rows of the same group.
        firstDF = firstDF.join(nextDF, groupCols)
        remainingExpressions = remaining
      }
      firstDF
    } else {
      dataFrame.agg(aggregationExpressions.head, aggregationExpressions.tail: _*)
    }
  }
}
