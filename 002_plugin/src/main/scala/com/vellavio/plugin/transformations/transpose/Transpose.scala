package com.vellavio.plugin.transformations.transpose

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{LeftTrapezium, OperatorIcon}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.{MLlibUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.utils._
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, VisualModelFactory}
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.storage.StorageLevel

object TransposeUtils {

  val NewHeaderColumnID = "new_header"
  val NewNameFirstColID = "new_name_1st_col"
  //if no value is provided for the name of first column and no value from newHeaderCol selected
  val defaultNewFirstColName = "Column1"

  /**
   * @return None if no column selected; a value (String) otherwise
   */
  def getHeaderColumn(parameters: OperatorParameters): Option[String] = {
    // The second element of the selection is the column name. An empty string means no column was
    // selected.
    val userInput = parameters.getTabularDatasetSelectedColumn(NewHeaderColumnID)._2

    if (userInput.isEmpty) {
      None
    } else {
      Some(userInput)
    }
  }

  def getNewFirstColName(parameters: OperatorParameters): Option[String] = {
    val userInput = parameters.getStringValue(NewNameFirstColID)

    // An empty value passes the dialog regex and means no name was given.
    if (userInput.equals(""))
      None
    else
      Some(userInput)
  }

  def getStorageLevel(parameters: OperatorParameters): StorageLevel = {
    val defaultStorageLevel = "MEMORY_AND_DISK"
    // This default applies when no storage level parameter is present.
    StorageLevel.fromString(SparkParameterUtils.getStorageLevel(parameters).getOrElse(defaultStorageLevel))
  }
}

/**
 * Operator signature that specifies the operator's name, metadata, and other behavior.
 */
class TransposeSignature extends OperatorSignature[TransposeGUINode, TransposeRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      "Transpose", /* User-facing name of operator*/
      OperatorCategories.TRANSFORM,
      Some("Alex Example"),
      1,
      Some(HelpLinks.Transpose),/* Link to help document */
      Some(OperatorIcon("transpose", LeftTrapezium)),
      Some("A <b>Transformation Operator</b> that transposes the rows and columns " +
        "of a selected dataset.")
    )
  }
}

/**
 * The GUI component of the operator that is run on the Alpine Server.
 */
class TransposeGUINode extends SparkDataFrameGUINode[TransposeJob] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager
                          ): Unit = {

    operatorDialog.addTabularDatasetColumnDropdownBox(TransposeUtils.NewHeaderColumnID, "Column for New Header",
      ColumnFilter(Set(ColumnType.String, ColumnType.Int, ColumnType.Long)),
      "main", false)

    operatorDialog.addStringBox(TransposeUtils.NewNameFirstColID, "New Name for First Column", "",
      "^$|^[A-Za-z]+\\w*$", // could be empty or must begin with letter (a-z, A-Z)
      false)
    //Add the options to specify result storage
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.TSV)
    //Add standard Hdfs output parameters
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    //Add standard spark options with storage level: (nbExecutors, executorMem, driverMem, nbCores, StorageLevel)
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 3, 3072, 3072, 1, "MEMORY_AND_DISK")
  }

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager
                                       ): OperatorStatus = {
    if (inputSchemas.nonEmpty) {
      val nbColumnsInput = inputSchemas.head._2.getDefinedColumns.length // there must always be an input (no input => no data to transpose)
      val colNewHeaderInput = TransposeUtils.getHeaderColumn(params)
      val newNameFirstColumn = TransposeUtils.getNewFirstColName(params)

      // The order is the user-supplied name, then the header column's name, then Column1. The
      // runtime uses the same order, so the GUI schema matches the job output.
      val finalFirstCol = newNameFirstColumn.getOrElse(colNewHeaderInput
        .getOrElse(TransposeUtils.defaultNewFirstColName))

      val partialColDefs = Seq(ColumnDef(finalFirstCol, ColumnType.String)) // first column is always of type String

      colNewHeaderInput match {
        case None =>
          // The schema is marked partial because the number of output columns depends on the input
          // row count, which is known only at run time.
          operatorSchemaManager.setOutputSchema(TabularSchema(partialColDefs, true))
          OperatorStatus(isValid = true)
        case Some(s) =>
          // If the only column is used as the header, no columns remain to become rows.
          if (nbColumnsInput == 1) {
            OperatorStatus(false, "You can't transpose a single column " +
              "if you also select it as 'Column for New Header'")
          }
          else {
            //if newHeaderCol selected and input contains >=2 columns, the schema is set (partial since unknown nb of rows)
            operatorSchemaManager.setOutputSchema(TabularSchema(partialColDefs, true))
            OperatorStatus(isValid = true)
          }
      }
    }
    else {
      OperatorStatus(isValid = false)
    }
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): CompositeVisualModel = {
    //Visualization that shows result info (data storage format, storage location, file size)
    AddendumWriter.createCompositeVisualModel(visualFactory, output)
  }
}

/**
 * The runtime component of the operator that is run on the Alpine Spark cluster.
 */
class TransposeRuntime extends SparkDataFrameRuntime[TransposeJob]

/**
 * The Spark job that transposes a selected dataset.
 */
class TransposeJob extends SparkDataFrameJob with Serializable {

  /*
   * Function that processes DataFrames and adds elements to addendum
   */
  override def transformWithAddendum(parameters: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    val sc = dataFrame.sqlContext.sparkContext
    val storageLevel = TransposeUtils.getStorageLevel(parameters)

    // The indexed rows are used three times: by count, by the header map and by the transposition.
    // Persisting keeps the row-to-index pairing the same across those uses.
    val indexedRDDCached = dataFrame.rdd.zipWithIndex().persist(storageLevel)

    val inputSchema = dataFrame.schema

    val newHeaderColumnName = TransposeUtils.getHeaderColumn(parameters)

    // The input row count becomes the output column count, not counting the first column. The
    // 5,000 check below runs before any transposition work.
    val numNewColumnsExceptFirst = indexedRDDCached.count().toInt

    if (numNewColumnsExceptFirst > 5000)
      throw new OperatorFailedException("Datasets with more than 5,000 rows cannot be transposed")

    // if no column selected for the new header: use default header name (Column2, Column3, ..., Column<nbRowsInputTable + 1>)
    // else: check validity of values from selected column + check for duplicates

    val newHeaderColumnIndex: Option[Int] = newHeaderColumnName match {
      case None =>
        None
      case Some(x) =>
        // fieldIndex throws if the selected name is not in the input schema.
        Some(inputSchema.fieldIndex(x))
    }

    val newHeaderMapExceptFirst: scala.collection.Map[Long, String] = newHeaderColumnIndex match {
      case None =>
        (0 until numNewColumnsExceptFirst).map(index => (index.toLong, "Column" + (index + 2).toString)).toMap
      case Some(x) =>
        indexedRDDCached
          .map { case (row, index) => (index, getColNameAsString(row, x)) }
          .map { case (k, v) => (k, columnizeValue(v)) }
          .collectAsMap()
    }

    // if no input for the name of the column containing the former headers
    // and no column selected for the new header: use default value "Column1".
    // else if no input and a column selected for the new header: use this column's name as default.

    val firstColNewNameInput = TransposeUtils.getNewFirstColName(parameters)

    // This uses the same precedence as the GUI schema: first the user-supplied name, then the
    // header column's name, then Column1.
    val finalNewFirstColName = firstColNewNameInput.getOrElse(newHeaderColumnName.getOrElse(TransposeUtils.defaultNewFirstColName))

    // The names are checked only when some of them come from user input or data. The default names
    // Column1, Column2 and so on are always distinct.
    if (firstColNewNameInput.isDefined || newHeaderColumnName.isDefined)
      checkDuplicateColumnNames(newHeaderMapExceptFirst.values.toArray, finalNewFirstColName)

    val (inputColumnTypesExceptHeaderCol, inputColumnNamesExceptHeaderCol): (Array[DataType], Array[String]) =
      newHeaderColumnName match {
        case None => (inputSchema.fields.map(x => x.dataType), inputSchema.fieldNames)
        case Some(x) => (inputSchema.fields.filter(col => col.name != x).map(x => x.dataType),
          inputSchema.fieldNames.filter(col => col != x))
      }

    val dataTypeNewColumns = defineDataTypeNewColumns(inputColumnTypesExceptHeaderCol)

    // The fields are the first column followed by one field per input row, in row index order, all
    // of the same derived type.
    val finalSchema = StructType(Seq(StructField(finalNewFirstColName, StringType, nullable = true))
      ++ (0 until numNewColumnsExceptFirst)
      .map(index => StructField(newHeaderMapExceptFirst(index.toLong), dataTypeNewColumns, nullable = true)))

    // Add parameters to addendum
    val messageListStart = List(
      List("<b>Parameters</b>", ""),
      List("Column for New Header: ", "<b>" + newHeaderColumnName.getOrElse(s"Not selected </b>(hence default header was used)")),
      List("New Name for First Column: ", "<b>" + {
        firstColNewNameInput.getOrElse("Not selected </b>" +
          (newHeaderColumnName match {
            case Some(x) => s"(hence value $x from new header column selected was used)"
            case None => s"(hence default value ${TransposeUtils.defaultNewFirstColName} was used)"
          }))
      }),
      AddendumWriter.emptyRow,
      List("<b>Output</b>", "")
    )

    // Perform transposition
    val indexedRowsWithoutHeaderCol: RDD[(Row, Long)] = {
      val colIndicesExceptHeaderCol: scala.Seq[Int] = newHeaderColumnIndex match {
        case None => 0 until inputSchema.length
        case Some(x) => (0 until inputSchema.length).filter(_ != x)
      }
      // The header column is dropped from each row so its values appear only as new column names
      // and not as a data row.
      indexedRDDCached.map { case (row, index) => (getRowElementsFromSeqIndices(row, colIndicesExceptHeaderCol), index) }
    }

    // Input row i moves to position i + 1 so that slot 0 stays free for the names row. Each
    // position then matches a field index in finalSchema: 0 is the first column and i + 1 is
    // newHeaderMapExceptFirst(i).
    val shiftedRowsWithoutHeaderCol = indexedRowsWithoutHeaderCol.mapValues(_ + 1) // to add the column of headers to the transposed data after

    // Row index 0 carries the remaining input column names, so after transposing they become the
    // first output column, which is typed String in finalSchema.
    val newFirstRow: RDD[(Row, Long)] = sc.parallelize(Seq((Row.fromSeq(inputColumnNamesExceptHeaderCol.toSeq), 0L)))
    val inputRDD = newFirstRow ++ shiftedRowsWithoutHeaderCol

    val byColumnAndRow = inputRDD.flatMap {
      case (row, rowIndex) => row.toSeq.zipWithIndex.map {
        case (value, colIndex) => (colIndex, (rowIndex, value))
      }
    }

    // Group by column index and sort the groups by column index
    val byColumn = byColumnAndRow.groupByKey().sortByKey().values

    // Build up rows from each column. byColumn is already sorted by column index, and
    // each sub-sequence within each row is sorted here by row index. The row indices are
    // kept, as they give the position of each value in the new schema.
    val transposed: RDD[Seq[(Long, Any)]] = byColumn.map { indexedRow => indexedRow.toSeq.sortBy(_._1) }

    // Cast columns into previously defined suitable data types
    val transposedCorrectType = castSeqToNewTypes(transposed, finalSchema)

    val transposedDF = dataFrame.sqlContext.createDataFrame(transposedCorrectType, finalSchema)

    // Complete the messageList to add to addendum
    val messageListFinal = messageListStart ++ List(
      List("Data Type of Transposed Columns (except first): ", s"<b>$dataTypeNewColumns</b>"),
      AddendumWriter.emptyRow
    )

    // Create final message for addendum
    val finalMessage = {
      HtmlTabulator.format(messageListFinal) +
        AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(parameters))
    }

    val addendum = AddendumWriter.createStandardAddendum(finalMessage)

    (transposedDF, addendum)
  }

  override def saveResults(transformedDataFrame: DataFrame,
                           sparkUtils: SparkRuntimeUtils,
                           storageFormat: String,
                           outputPath: String,
                           overwrite: Boolean,
                           sourceOperatorInfo: Option[OperatorInfo],
                           addendum: Map[String, AnyRef] = Map[String, AnyRef](),
                           tSVAttributes: TSVAttributes = TSVAttributes.defaultCSV
                          ): HdfsTabularDataset = {

    sparkUtils.saveDataFrame(outputPath, transformedDataFrame,
      HdfsStorageFormatType.withName(storageFormat), overwrite, sourceOperatorInfo, addendum, tSVAttributes)
  }

  /**
   *
   * @return element of the row at colNameIndex (as String)
   */
  @throws(classOf[OperatorFailedException])
  def getColNameAsString(row: Row, colNameIndex: Int): String = {
    try {
      // A null cell throws on toString and surfaces as OperatorFailedException, so every header
      // value must be non-null.
      row.get(colNameIndex).toString
    } catch {
      case e: Exception =>
        throw new OperatorFailedException(s"Column selected contains null or incorrect values that can't be used in header")
    }
  }

  /**
   * Column names cannot contain accents, special characters nor
   * begin with digit.
   * If one of the former pbs is encountered: transformation applied to column name (values are NOT modified)
   *
   * @return transformed column name
   */
  @throws(classOf[OperatorFailedException])
  def columnizeValue(colName: String): String = {
    // For example, "3rd café" becomes "3rd_cafe" and then "a3rd_cafe". Different raw values can
    // map to the same name, so duplicates are checked after this step.
    val transformedStr = StringUtils.stripAccents(colName) //remove accents
      .replaceAll("[^\\w]", "_") //replace special characters and spaces by "_"

    // An empty value can't name a column, as a null can't in getColNameAsString.
    if (transformedStr.isEmpty)
      throw new OperatorFailedException("Column selected contains null or incorrect values that can't be used in header")
    if (transformedStr.charAt(0).isLetter) //check it begins with letter
      transformedStr
    else
      "a" + transformedStr
  }

  /*
   * Check for duplicates in array of strings. Make sure the new column name doesn't match any of the strings
   * from the array.
   * If duplicate found: Exception thrown
   */
  @throws(classOf[OperatorFailedException])
  def checkDuplicateColumnNames(newHeaderColValues: Array[String], newHeaderColName: String): Unit = {
    // The first column's name is added so it cannot collide with a header value. For example, if
    // the header values are a, b and the first column is named a, the operator fails.
    val newHeaderValues = newHeaderColValues ++ Seq(newHeaderColName)
    if (newHeaderValues.distinct.length != newHeaderValues.length)
      throw new OperatorFailedException("Column selected contains duplicated values (after cleaning):" +
        " header can't be properly defined")
  }

  /*
   * Numeric types (Long, Float, Int, Double) can be merged and parsed as Double
   * If other types of columns are present: cast columns as String
   */
  def defineDataTypeNewColumns(dataTypesInput: Array[DataType]): DataType = {
    val numericTypes: Seq[NumericType] = Seq(LongType, FloatType, IntegerType, DoubleType)
    // Int and Double input columns give DoubleType. If any non-numeric type is present, or the
    // array is empty (only the header column was in the input), the result is StringType.
    if (dataTypesInput.nonEmpty && dataTypesInput.forall(numericTypes.contains(_)))
      DoubleType
    else
      StringType
  }

  /*
   * Get elements from a row given a sequence of indices
   */
  def getRowElementsFromSeqIndices(row: Row, indices: Seq[Int]): Row = {
    Row.fromSeq(indices.map(row.get(_)))
  }

  /*
   * Cast new Rows into correct types given a sequence and a schema
   */
  def castSeqToNewTypes[T <: Seq[(Long, Any)]](rowRDD: RDD[T],
                                               schema: StructType,
                                               nullable: Boolean = true): RDD[Row] = {
    val typeArray: Array[DataType] = schema.fields.map(_.dataType)

    //Go to the correct type according to the corresponding element in schema
    rowRDD.map(rowSeq => Row.fromSeq(
      rowSeq.map {
        case (index, v) =>
          // The row index kept during transposition is used directly as the field index in the
          // schema. It is only in range because the names row has index 0 and data rows are
          // shifted by one.
          val sqlType = typeArray(index.asInstanceOf[Int])
          if (sqlType == DoubleType)
            MLlibUtils.anyToDouble(v)
          else if (sqlType == StringType) {
            try {
              // A null value throws on toString, so it becomes null in the output.
              v.toString
            }
            catch {
              case e: Exception => null
            }
          }
          else
            v
      }
    ))
  }
}
