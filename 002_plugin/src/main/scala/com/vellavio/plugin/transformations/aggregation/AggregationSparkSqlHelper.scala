package com.vellavio.plugin.transformations.aggregation

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

object AggregationSparkSqlHelper {

  /**
   * One Spark SQL aggregation per (aggregation, column) pair, named by AggregationSchema.makeName
   * and of the type the output schema gives it. Variance and standard deviation are those of a
   * sample. Medians are not Spark SQL aggregations: the job computes them apart.
   */
  def getSqlStatement(dataFrame: DataFrame,
                      stats: Array[(TransformationType, String)],
                      suffix: Boolean): Array[Column] = {
    stats.map { case (transformationType, colName) =>
      val column = dataFrame(colName)
      val expression = transformationType match {
        case MIN => min(column)
        case MAX => max(column)
        // Spark sums integers as Long and floats as Double; the output schema keeps the column's type.
        case SUM => sum(column).cast(dataFrame.schema(colName).dataType)
        case MEAN => avg(column)
        case VARIANCE => variance(column)
        case STANDARD_DEVIATION => stddev(column)
        case DISTINCT => countDistinct(column)
        case MEDIAN => throw new IllegalArgumentException("The median is computed apart, not in Spark SQL")
      }
      expression.as(AggregationSchema.makeName(suffix, (transformationType, colName)))
    }
  }
}
