package com.vellavio.plugin.transformations.SortByMultipleColumns

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}

/**
 * Parameter keys, options and getters of the Sort by Multiple Columns operator.
 */
object SortByMultipleColumnsUtil {
  val COLUMN_TO_SORT_BY_KEY_1 = "columnToSortBy1"
  val COLUMN_TO_SORT_BY_KEY_2 = "columnToSortBy2"
  val COLUMN_TO_SORT_BY_KEY_3 = "columnToSortBy3"
  val ASC_DESC_KEY_1 = "sortOrder1"
  val ASC_DESC_KEY_2 = "sortOrder2"
  val ASC_DESC_KEY_3 = "sortOrder3"
  val ASC = "Ascending"
  val DESC = "Descending"
  val ROW_INDEX_KEY = "createRowIndex"
  val INDEX_YES = "Yes"
  val INDEX_NO = "No"
  val ROW_INDEX_COLUMN = "row_index"
  val NB_PARTITIONS = "numberOfPartitions"
  val defaultPartitions = 10

  def getColumn1ToSortBy(params: OperatorParameters): String =
    params.getTabularDatasetSelectedColumnName(COLUMN_TO_SORT_BY_KEY_1)

  def getColumn2ToSortBy(params: OperatorParameters): String =
    params.getTabularDatasetSelectedColumnName(COLUMN_TO_SORT_BY_KEY_2)

  def getColumn3ToSortBy(params: OperatorParameters): String =
    params.getTabularDatasetSelectedColumnName(COLUMN_TO_SORT_BY_KEY_3)

  /** The chosen sort columns, primary first, each with true for ascending. */
  def getSortColumns(params: OperatorParameters): Seq[(String, Boolean)] =
    Seq(getColumn1ToSortBy(params) -> ASC_DESC_KEY_1, getColumn2ToSortBy(params) -> ASC_DESC_KEY_2,
      getColumn3ToSortBy(params) -> ASC_DESC_KEY_3).collect {
      case (column, orderKey) if column != "" => column -> (params.getStringValue(orderKey) != DESC)
    }

  def addRowIndex(params: OperatorParameters): Boolean = params.getStringValue(ROW_INDEX_KEY) == INDEX_YES

  /** The partition count of the advanced Spark parameters; the default when it is not a whole number. */
  def getNumberOfPartitions(params: OperatorParameters): Int =
    scala.util.Try(params.getAdvancedSparkParameters().getOrElse(NB_PARTITIONS, defaultPartitions.toString).trim.toInt)
      .getOrElse(defaultPartitions)
}

object SortByMultipleColumnsOutputSchema {
  /** The input's columns, then the row index when asked for. */
  def defineColumnDefs(params: OperatorParameters, inputSchema: TabularSchema): Seq[ColumnDef] =
    inputSchema.getDefinedColumns ++
      (if (SortByMultipleColumnsUtil.addRowIndex(params))
        Seq(ColumnDef(SortByMultipleColumnsUtil.ROW_INDEX_COLUMN, ColumnType.Long)) else Nil)
}
