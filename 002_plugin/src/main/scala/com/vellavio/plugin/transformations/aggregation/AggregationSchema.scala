package com.vellavio.plugin.transformations.aggregation

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}
import com.vellavio.plugin.core.io.ColumnType.TypeValue

object AggregationSchema {

  val countColumnName = "group_size"

  /**
   * Get the output column defs of the aggregation operation,
   * without needing the rawDataFrame.
   */
  def getOutputColumnDefs(inputColDefs: Seq[ColumnDef],
                           operatorParameters: OperatorParameters): Seq[ColumnDef] = {
    // If two input columns share a name, the later one's type wins.
    val nameTypeMap = inputColDefs.map(c => (c.columnName, c.columnType)).toMap

    val (_, groupByCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.groupByKey)
    val suffix = AggregationParameters.isSuffix(operatorParameters)

    val groupByColDefs = groupByCols.map(colName => {
      // Group-by columns missing from the input schema are typed as String.
      ColumnDef(colName, nameTypeMap.getOrElse(colName, ColumnType.String))})

    //these are the aggregation columns
    val aggregationTuples = aggregationColumnTuples(operatorParameters)

    // Output order is group-by columns, then the count, then the aggregates. The Spark job relies
    // on this order when it assembles rows by position.
    groupByColDefs ++
      Seq(ColumnDef(countColumnName, ColumnType.Long)) ++
      generateDefsFromTuples(suffix, aggregationTuples,nameTypeMap)
  }

  /**
   * Creates a list of Strings and TransformationTypes that can be used to create column aggregates.
   * @param operatorParameters User input parameters
   * @return a list of tuples where the entries are the aggregation to be performed and the column it is performed on.
   */
  def aggregationColumnTuples(operatorParameters: OperatorParameters): Array[(TransformationType, String)] = {
    val (_, minCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.minKey)
    val (_, maxCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.maxKey)
    val (_, sumCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.sumKey)
    val (_, meanCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.meanKey)
    val (_, medianCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.medianKey)
    val (_, varianceCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.varianceKey)
    val (_, standardDevCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.standardDevKey)
    val (_, distinctCols) = operatorParameters.getTabularDatasetSelectedColumns(AggregationParameters.distinctKey)

    // MEDIAN must stay last. The ungrouped Spark path appends median values after the other
    // aggregate values by position.
    generateDefTuple(minCols, MIN) ++
      generateDefTuple(maxCols, MAX) ++
      generateDefTuple(sumCols, SUM) ++
      generateDefTuple(meanCols, MEAN) ++
      generateDefTuple(varianceCols, VARIANCE) ++
      generateDefTuple(standardDevCols, STANDARD_DEVIATION) ++
      generateDefTuple(distinctCols, DISTINCT) ++
      generateDefTuple(medianCols, MEDIAN)
  }

  /**
   * Creates a list of Column Definitions
   * @param suffix whether the aggregation name is appended to the column name rather than prepended
   * @param colList the aggregations and the columns they are performed on
   * @param typeMap the types of the input columns by name
   * @return the sequence of columns that have been aggregated.
   */
  def generateDefsFromTuples(suffix: Boolean,
                             colList: Array[(TransformationType, String)],
                             typeMap: Map[String, TypeValue]): Seq[ColumnDef] = {
    colList.map { tuple =>
      val transformationType = tuple._1
      val name = makeName(suffix, tuple)
      val colType = transformationType match {
        // These statistics are always Double and distinct counts always Long. Min, max, sum and
        // median keep the input type, or Double if the column is unknown.
        case MEAN | VARIANCE | STANDARD_DEVIATION => ColumnType.Double
        case DISTINCT => ColumnType.Long
        case _ => typeMap.getOrElse(tuple._2, ColumnType.Double)
      }

      new ColumnDef(name, colType)
    }
  }

  def makeName(suffix: Boolean, colNameTuple: (TransformationType, String)): String = {
    val transformationType = colNameTuple._1
    val colName = colNameTuple._2
    if (suffix) {
      // With column "age", suffix gives "age_" followed by the transformation name, and prefix
      // gives that name followed by "_age".
      colName + "_" + transformationType.name
    } else {
      transformationType.name + "_" + colName
    }
  }

  def generateDefTuple(colList: Array[String], transformationType: TransformationType) = {
    colList.map(name => (transformationType, name))
  }

}
