package com.vellavio.plugin.transformations.SortByMultipleColumns

import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HtmlTabulator}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import org.apache.spark.sql.types.{LongType, StructField}
import org.apache.spark.sql.{DataFrame, Row}

/**
 * Sorts by the primary, then the secondary, then the tertiary column, each ascending or
 * descending, into the number of partitions of the advanced Spark parameters, and adds the
 * 1-based row index when asked. Rows with a null in a sort column are removed and reported.
 */
class SortByMultipleColumnsJob extends SparkDataFrameJob {

  override def transformWithAddendum(operatorParameters: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {
    val sortColumns = SortByMultipleColumnsUtil.getSortColumns(operatorParameters)
    val partitions = SortByMultipleColumnsUtil.getNumberOfPartitions(operatorParameters)
    val (withoutNulls, nullDataMessage) = BadDataReportingUtils.filterNullDataAndReportGeneral(
      row => sortColumns.exists { case (column, _) => row.isNullAt(row.fieldIndex(column)) },
      dataFrame, operatorParameters, sparkUtils, "due to null values in the sort columns")

    // The sort's range partitioning takes its partition count from this setting.
    withoutNulls.sqlContext.setConf("spark.sql.shuffle.partitions", partitions.toString)
    val sorted = withoutNulls.sort(sortColumns.map { case (column, ascending) =>
      if (ascending) withoutNulls(column).asc else withoutNulls(column).desc
    }: _*)
    val result = if (SortByMultipleColumnsUtil.addRowIndex(operatorParameters)) {
      val indexed = sorted.rdd.zipWithIndex().map { case (row, index) => Row.fromSeq(row.toSeq :+ (index + 1)) }
      sorted.sqlContext.createDataFrame(indexed,
        sorted.schema.add(StructField(SortByMultipleColumnsUtil.ROW_INDEX_COLUMN, LongType, nullable = false)))
    } else sorted

    val summary = HtmlTabulator.format(Seq(Seq("<b>Sorted by</b>", "")) ++ sortColumns.map {
      case (column, ascending) =>
        Seq(column, if (ascending) SortByMultipleColumnsUtil.ASC else SortByMultipleColumnsUtil.DESC)
    } ++ Seq(AddendumWriter.emptyRow)) + nullDataMessage +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))
    (result, AddendumWriter.createStandardAddendum(summary))
  }
}
