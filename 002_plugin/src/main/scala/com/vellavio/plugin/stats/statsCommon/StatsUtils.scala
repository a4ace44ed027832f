package com.vellavio.plugin.stats.statsCommon

import com.vellavio.plugin.core.spark.utils.MLlibUtils
import org.apache.commons.math3.stat.descriptive.StatisticalSummaryValues
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

object StatsUtils {
  /** Each row's values of the named numeric columns as a dense vector, in the order of columns. */
  def mapToVectors(dataFrame: DataFrame, columns: Array[String]): RDD[Vector] =
    dataFrame.select(columns.head, columns.tail: _*).map(row =>
      Vectors.dense(columns.indices.map(i => MLlibUtils.anyToDouble(row.get(i))).toArray))
}

object ApacheCommonsUtils {
  /** One column's count, mean, sample variance, min, max and sum, as commons-math3 takes them. */
  def toJavaStatisticalSummaryValues(summarizer: MultivariateOnlineSummarizer, index: Int): StatisticalSummaryValues = {
    val mean = summarizer.mean(index)
    new StatisticalSummaryValues(mean, summarizer.variance(index), summarizer.count, summarizer.max(index),
      summarizer.min(index), mean * summarizer.count)
  }
}
