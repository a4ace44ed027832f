package com.vellavio.plugin.transformations.statisticsUtils

import com.vellavio.plugin.core.spark.utils.MLlibUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

/**
 * Exact statistics that are not Spark SQL aggregations: the median and the number of distinct
 * values of columns given by index, per group or over the whole data.
 */
object DataFrameStatistics {

  /**
   * For each group key (the values of the groupByCols joined with keyDelim): the median of each
   * medianCols column, in that order, and the number of distinct values of each distinctCols column.
   * Nulls are left out; a column with no value has the median NaN. The result is kept at
   * storageLevel.
   */
  def findMedianAndDistinctByKey(dataFrame: DataFrame,
                                 medianCols: List[Int],
                                 distinctCols: List[Int],
                                 groupByCols: List[Int],
                                 storageLevel: StorageLevel): RDD[(String, (Seq[Double], Seq[Long]))] = {
    val keyed = dataFrame.rdd.map { row =>
      (groupByCols.map(i => String.valueOf(row.get(i))).mkString(DataFrameProcessingUtils.keyDelim),
        (medianCols.map(row.get), distinctCols.map(row.get)))
    }
    keyed.groupByKey().mapValues { rows =>
      val medians = medianCols.indices.map(i => median(rows.flatMap(r => Option(r._1(i))).map(MLlibUtils.anyToDouble)))
      val distinct = distinctCols.indices.map(i => rows.flatMap(r => Option(r._2(i))).toSet.size.toLong)
      (medians: Seq[Double], distinct: Seq[Long])
    }.persist(storageLevel)
  }

  /** The same over the whole data: one element, whose key is empty. */
  def findMedianAndDistinct(dataFrame: DataFrame,
                            medianCols: List[Int],
                            distinctCols: List[Int],
                            storageLevel: StorageLevel): RDD[(String, (Seq[Double], Seq[Long]))] =
    findMedianAndDistinctByKey(dataFrame, medianCols, distinctCols, Nil, storageLevel)

  /** The middle value, or the mean of the two middle values of an even count. */
  def median(values: Iterable[Double]): Double = {
    val sorted = values.toArray.sorted
    val n = sorted.length
    if (n == 0) Double.NaN
    else if (n % 2 == 1) sorted(n / 2)
    else (sorted(n / 2 - 1) + sorted(n / 2)) / 2
  }
}
