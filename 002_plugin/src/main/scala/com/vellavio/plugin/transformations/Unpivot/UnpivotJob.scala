package com.vellavio.plugin.transformations.Unpivot

import java.sql.Timestamp

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorInfo, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.utils.{MLlibUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HdfsStorageFormatType}
import com.vellavio.plugin.core.utils.{SparkParameterUtils, HtmlTabulator}
import com.vellavio.plugin.core.OperatorListener
import org.apache.spark.sql.{Row, DataFrame}
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel

/** Class is similar to "melt" function in R, the function can reshape a data frame from a "wide" format to a "long" format.
  * In a "long" format data frame, instead of having one row per observation and "m" variables with all different names,
  * we now have "m" observations for each row, with variable names in one column and variable values in another.
  * Input parameters: selected columns to be columnVariable (string), columnValue.
  * The other columns of the data frame remain the same.
  */
class UnpivotJob extends SparkDataFrameJob with Serializable {

  /**
   * This is the method we need to implement at the minimum to make the operator function.
   * @param parameters               Operator Parameter.
   * @param dataFrame                The input DataFrame.
   * @return  The transformed DataFrame, which will be the out put DataFrame of the operator.
   *          The addendum for the operator which will be stored in the flow execution result.
   */
  override def transformWithAddendum(parameters: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils, listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    // get the selected columns to unpivot
    val columnsToUnpivot = UnpivotUtil.getColumnsToUnpivot(parameters)
    val schema = dataFrame.schema
    //Get storage level.
    val storageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(parameters).getOrElse("NONE"))

    //Get SQL output schema.
    val newSchema = getSQLOutputSchema(parameters, sparkUtils, schema)
    //get column value name
    val columnValueName = newSchema.fieldNames.last
    // The value column is the last output field, and its type decides how every unpivoted value is
    // converted.
    val columnValueUnpivotedSQLType = newSchema.last.dataType
    //get index value of selected column to unpivot and columns to keep.
    val columns = dataFrame.columns
    // Indexes follow the input column order, so unpivoted rows come out in that order whatever the
    // parameter order.
    val colToUnpivotIndexes = columns.filter(colName => columnsToUnpivot.contains(colName)).map(colSelected => dataFrame.schema.fieldIndex(colSelected))
    val colToKeepIndexes = columns.filterNot(colName => columnsToUnpivot.contains(colName)).map(colSelected => dataFrame.schema.fieldIndex(colSelected))

    //Explode RDD.
    val exploded = dataFrame.map { row =>
      // Each input row becomes one output row per unpivoted column, so 3 kept and 2 unpivoted
      // columns give 2 rows of 5 fields each.
      colToUnpivotIndexes.map(colIndex => getUnpivotedRow(row, columns, colToKeepIndexes, colIndex,columnValueUnpivotedSQLType))
    }
    // The per-row arrays are flattened here. With no storage level set, "NONE" is used and nothing
    // is cached.
    val finalRDD = exploded.mapPartitions(iterator => iterator.flatMap(xs => xs.toSeq)).persist(storageLevel)
    //Get column value type name for message list
    val columnValueType = sparkUtils.convertSparkSQLDataTypeToColumnType(newSchema.last).columnType.name
    //Map final data frame
    val finalDataFrame = dataFrame.sqlContext.createDataFrame(finalRDD, newSchema)

    // -------   Addendum and output formatting ---------//
    val messageList = UnpivotUtil.createMessageList(columnsToUnpivot, columnValueName, columnValueType)
    val finalMessage = HtmlTabulator.format(messageList) +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(parameters))
    (finalDataFrame, AddendumWriter.createStandardAddendum(finalMessage))
  }

  override def saveResults(transformedDataFrame: DataFrame,
                           sparkUtils: SparkRuntimeUtils,
                           storageFormat: String,
                           outputPath: String,
                           overwrite: Boolean,
                           sourceOperatorInfo: Option[OperatorInfo],
                           addendum: Map[String, AnyRef] = Map[String, AnyRef](),
                           tSVAttributes: TSVAttributes): HdfsTabularDataset = {

    // Delimited output is written with the attributes the caller passes.
    sparkUtils.saveDataFrame(outputPath, transformedDataFrame,
      HdfsStorageFormatType.withName(storageFormat), overwrite, sourceOperatorInfo, addendum, tSVAttributes)
  }

  // Function to return Row with unpivoted value
  def getUnpivotedRow(row :Row, inputColNames: Array[String], colKeepIndexes: Array[Int], colUnpivotIndex: Int, colValueType: DataType):Row = {
    colValueType match {
      // Each output row is the kept values in input order, then the unpivoted column's name, then
      // its value. This order must match the fields of newSchema.
      case DoubleType => Row
        .fromSeq(colKeepIndexes.map(i => row.get(i)).toSeq ++ Seq(inputColNames(colUnpivotIndex),MLlibUtils.anyToDouble(row.get(colUnpivotIndex))))
      case StringType => Row
        .fromSeq(colKeepIndexes.map(i => row.get(i)).toSeq ++ Seq(inputColNames(colUnpivotIndex), toStringOrNull(row,colUnpivotIndex)))
      case DateType | TimestampType => Row
        .fromSeq(colKeepIndexes.map(i => row.get(i)).toSeq ++ Seq(inputColNames(colUnpivotIndex), toTimestampOrNull(row,colUnpivotIndex)))
      // Unsupported value types fail only when rows are built during the job, not while the schema
      // is computed.
      case other => throw new IllegalArgumentException("Data type of one or several columns to unpivot selected is not supported")
    }
  }

  // Get the SQL schema of output table
  def getSQLOutputSchema(parameters: OperatorParameters, sparkUtils: SparkRuntimeUtils, inputSQLschema: StructType): StructType = {
    // The output schema goes through the tabular schema so it matches what UnpivotOutputSchema
    // declares.
    val inputTabSchema = sparkUtils.convertSparkSQLSchemaToTabularSchema(inputSQLschema)
    val newColumns = UnpivotOutputSchema.getColumnDefs(parameters, inputTabSchema)
    sparkUtils.convertTabularSchemaToSparkSQLSchema(TabularSchema(newColumns))
  }
  // Function to return String or null type for row value at given column index
  def toStringOrNull(row:Row, colIndex: Int): String = {
    row.get(colIndex) match {
      case null => null
      // An empty string becomes null, so blank and missing values look the same in the output.
      case "" => null
      case default => default.toString
    }
  }
  // Function to return Timestamp or null type for row value at given column index

  def toTimestampOrNull(row : Row, colIndex: Int): Timestamp = {
    // A null value casts to null, and a date becomes the timestamp of its midnight. Any other value
    // that is not a Timestamp throws, and that is caught below.
    try{
      row.get(colIndex) match {
        case date: java.sql.Date => new Timestamp(date.getTime)
        case value => value.asInstanceOf[Timestamp]
      }
    }catch {
      // A conversion failure gives null instead of failing the job.
      case e:Exception => null
    }
  }
  }
