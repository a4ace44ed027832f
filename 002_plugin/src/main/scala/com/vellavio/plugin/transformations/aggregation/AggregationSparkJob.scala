/*
 * Aggregates a Spark DataFrame, either by group or over all rows, and returns the result with an
 * HTML addendum. transformWithAddendum reads the columns chosen for each aggregation and drops
 * rows that have a null in any involved column. It runs a count plus the SQL-expressible
 * statistics through AggregationRunner. Medians are computed separately by DataFrameStatistics and
 * merged back: joined on a string key built from group-by values, or appended to the single row
 * when there is no group-by. Output names, order and types come from
 * AggregationSchema.getOutputColumnDefs, which the median paths depend on.
 */
package com.vellavio.plugin.transformations.aggregation

import com.vellavio.plugin.common.NewNullDataReport
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.utils.{MLlibUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HtmlTabulator, SparkParameterUtils}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import com.vellavio.plugin.transformations.aggregation.AggregationAddendumKeys._
import com.vellavio.plugin.transformations.statisticsUtils.{DataFrameProcessingUtils, DataFrameStatistics}
import org.apache.spark.sql.functions.{concat_ws, count}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

import scala.util.Try

class AggregationSparkJob extends SparkDataFrameJob {

  /**
   * This method performs a series of aggregations over the data based on user input.
   * @param operatorParameters This is an object that wraps the parameters
   *                           for the operator.
   * @param rawDataFrame       The input DataFrame.
   * @param sparkUtils         This class provides some util methods to help convert between
   *                           Spark data structures, and Alpine's data structures.
   * @param listener           This is used to write custom messages while the operator is running.
   * @return The transformed DataFrame and addendum.
   */
  override def transformWithAddendum(operatorParameters: OperatorParameters,
                            rawDataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    val (_, groupByCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.groupByKey)
    val (_, minCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.minKey)
    val (_, maxCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.maxKey)
    val (_, sumCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.sumKey)
    val (_, meanCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.meanKey)
    val (_, medianCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.medianKey)
    val (_, varianceCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.varianceKey)
    val (_, standardDevCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.standardDevKey)
    val (_, distinctCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.distinctKey)

    val storageLevelParam = SparkParameterUtils.getStorageLevel(operatorParameters)
    // When no storage level parameter is set, MEMORY_AND_DISK is used; StorageLevel.fromString
    // throws on a name it does not recognise.
    val storageLevel = StorageLevel.fromString(storageLevelParam.getOrElse("MEMORY_AND_DISK"))

    val inputCols = rawDataFrame.schema.fieldNames
    // indexOf gives -1 for a name that is not in the input schema.
    val groupByIndex = groupByCols.map(inputCols.indexOf(_)).toList
    val statColumns = AggregationSchema.aggregationColumnTuples(operatorParameters)
    // Medians are left out of the SQL expressions because they are computed by DataFrameStatistics
    // further down.
    val simpleStats = statColumns.filter(!_._1.equals(MEDIAN))
    // These indices include median columns, so the null filter below also covers them.
    val aggregationIndices = statColumns.map { case (_, colName) =>
      inputCols.indexOf(colName)
    }

    val medianColsIndex = medianCols.map(inputCols.indexOf(_))

    val newColDefs = AggregationSchema.getOutputColumnDefs(
      sparkUtils.convertSparkSQLSchemaToTabularSchema(rawDataFrame.schema).getDefinedColumns,
      operatorParameters)
    val newOutputSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(TabularSchema(newColDefs))

    // Try captures a value that is not an integer; the getOrElse in the check below then treats
    // such a failure as the default.
    val numberOfPartitionsParam = Try(operatorParameters.getAdvancedSparkParameters().
      getOrElse(AggregationParameters.numberOfPartitionsKey,
        AggregationParameters.NUMBER_PARTITIONS_DEFAULT.toString).toInt)

    val allColIndex = groupByIndex ++ aggregationIndices
    val (dataFrame, badData) = NewNullDataReport.removeNullDataAndGenerateMessage(operatorParameters, rawDataFrame,
      row => allColIndex.exists(i => row.isNullAt(i)), sparkUtils)

    val (numOfPartitionsToUse, isDefault) = {
      // If the parameter equals the default or fails to parse, the input partition count is kept
      // and isDefault is true; a value of 50 that differs from the default gives (50, false).
      if (numberOfPartitionsParam.getOrElse(AggregationParameters.NUMBER_PARTITIONS_DEFAULT) == AggregationParameters.NUMBER_PARTITIONS_DEFAULT) {
        (dataFrame.rdd.partitions.length, true)
      } else {
        (numberOfPartitionsParam.get, false)
      }
    }

    //get names for columns
    val suffix = AggregationParameters.isSuffix(operatorParameters)

    // Needs at least one aggregation column, since head of an empty array throws. Rows with nulls
    // in that column were already removed, so the count equals the number of rows in each group.
    val aggregationExpressions = Array(count(statColumns.head._2).as(AggregationSchema.countColumnName)) ++
      AggregationSparkSqlHelper.getSqlStatement(dataFrame, simpleStats, suffix)

    val aggregations = {
      // The groupBy(head, tail*) form needs a non-empty list, hence this check.
      if (groupByCols.nonEmpty) {
        val grouped = dataFrame.groupBy(groupByCols.head, groupByCols.tail: _*)
        AggregationRunner.runAggregationsGrouped(grouped, aggregationExpressions, listener, groupByCols)
      } else {
        AggregationRunner.runAggregations(dataFrame, aggregationExpressions, listener)
      }
    }

    val newColNames = newColDefs.map(_.columnName).toList
    val df: DataFrame = {
      // Median columns require a second pass over the cleaned data and a merge into the aggregated
      // result.
      if (medianColsIndex.nonEmpty) {
        //Add in the medians to the data set by doing a join
        val withJoinKey = aggregations.withColumn("joinKey", concat_ws(DataFrameProcessingUtils.keyDelim, groupByCols.map(aggregations(_)): _*))

        if (groupByIndex.nonEmpty) {
          // The empty list asks for no distinct counts, only medians for the given column indices,
          // keyed by the group-by indices.
          val mediansAndDistinct = DataFrameStatistics.findMedianAndDistinctByKey(dataFrame, medianColsIndex.toList, List.empty[Int], groupByIndex, storageLevel)
          // Each row becomes the group key followed by the medians, in the same order as
          // medianCols.
          val medianRDD = mediansAndDistinct.map { case (group, (medians, _)) =>
            Seq(group) ++ medians
          }
          // Field types are taken from the output schema by the name makeName gives each median;
          // .get throws if a name is not found, so both must use the same suffix setting.
          val medianSchema = StructType(Array(StructField("joinKey", StringType)) ++
            medianCols.map(x => newOutputSchema.fields.find(_.name == AggregationSchema.makeName(suffix, (MEDIAN, x))).get))
          val medianRowsWithCorrectType = MLlibUtils.mapSeqToCorrectType(medianRDD, medianSchema)

          val medianDF = dataFrame.sqlContext.createDataFrame(medianRowsWithCorrectType, medianSchema)
          // The inner join keeps only groups present on both sides. Selecting newColNames drops
          // joinKey and puts the columns back in output-schema order.
          withJoinKey.join(medianDF, "joinKey").select(newColNames.head, newColNames.tail: _*)
        } else {
          // Without a group-by there is one aggregated row and one set of medians.
          val medianAndDistinct = DataFrameStatistics.findMedianAndDistinct(dataFrame, medianColsIndex.toList, List.empty[Int], storageLevel)
          val medians = medianAndDistinct.first()._2._1
          // Appending the medians at the end lines them up with newOutputSchema, because
          // aggregationColumnTuples places MEDIAN entries last. For example, count, min_a and
          // median_b map to group_size, min_a and median_b.
          val r = dataFrame.sqlContext.sparkContext.parallelize(Seq(aggregations.first().toSeq ++ medians))
          // Values are converted to the field types of newOutputSchema before the DataFrame is
          // built.
          val rowsWithCorrectType = MLlibUtils.mapSeqToCorrectType(r, newOutputSchema)
          dataFrame.sqlContext.createDataFrame(rowsWithCorrectType, newOutputSchema)
        }
      } else {
        aggregations
      }
    }
    // reduceLeft is called only on non-empty arrays, because it throws on an empty one; an empty
    // selection is shown as a blank cell.
    val parameterList = List(
      List("<b>Aggregations selected</b>", " "),
      List(" ", " "),
      List("Group by: ", if (groupByCols.length > 0) { groupByCols.reduceLeft(_ + "," + _)} else " "),
      List("Min cols: ", if (minCols.length > 0) {minCols.reduceLeft(_ + ", " + _)} else " "),
      List("Max cols: ", if (maxCols.length > 0) {maxCols.reduceLeft(_ + ", " + _)} else " "),
      List("Sum cols: ", if (sumCols.length > 0) {sumCols.reduceLeft(_ + ", " + _)} else " "),
      List("Mean cols: ", if (meanCols.length > 0) {meanCols.reduceLeft(_ + ", " + _)} else " "),
      List("Median cols: ", if (medianCols.length > 0) {medianCols.reduceLeft(_ + ", " + _)} else " "),
      List("Variance cols: ", if (varianceCols.length > 0) {varianceCols.reduceLeft(_ + ", " + _)} else " "),
      List("Standard div cols: ", if (standardDevCols.length > 0) {standardDevCols.reduceLeft(_ + ", " + _)} else " "),
      List("Distinct:  ", if (distinctCols.length > 0) {distinctCols.reduceLeft(_ + ", " + _)} else  " "),
      AddendumWriter.emptyRow,
      List("<b>Spark Parameters<b>"),
      List("Storage Level:", storageLevelParam.getOrElse("MEMORY_AND_DISK")),
      List("Number of Partitions:", if (isDefault) "Default (number of input partitions)" else numOfPartitionsToUse.toString),
      List("Driver MB", Try(operatorParameters.getIntValue(SparkParameterUtils.sparkDriverMBElementId).toString).getOrElse("Default")),
      List("Executor MB", Try(operatorParameters.getIntValue(SparkParameterUtils.sparkExecutorMBElementId).toString).getOrElse("Default")),
      List("Number of Executor Cores ", Try(operatorParameters.getIntValue(SparkParameterUtils.sparkNumExecutorCoresElementId).toString).getOrElse("Default")),
      List("Number of Executors", Try(operatorParameters.getIntValue(SparkParameterUtils.sparkNumExecutorsElementId).toString).getOrElse("Default"))
    )

    val parametersMessage = HtmlTabulator.format(parameterList)

    val addendum: Map[String, AnyRef] =
      // The standard addendum holds the null-data report and the output location; the parameter
      // table is added under parametersOutputKey.
      AddendumWriter.createStandardAddendum(badData + "<br>" +
        AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))).
        updated(parametersOutputKey, parametersMessage)

    // A partition count other than the default is applied to the output.
    (if (isDefault) df else df.repartition(numOfPartitionsToUse), addendum)
  }

}
