// Stand-in for the platform SDK's Spark utilities (com.vellavio.plugin.core.spark.utils): schema
// conversions, reading and writing CSV/TSV (spark-csv) and Parquet, and the removal of rows with nulls.
package com.vellavio.plugin.core.spark.utils

import com.vellavio.host.Host
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.{HdfsDelimitedTabularDatasetDefault, HdfsParquetDatasetDefault}
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, HdfsStorageFormatType}
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}

class SparkRuntimeUtils(sparkContext: SparkContext) extends Serializable {
  @transient lazy val sqlContext: SQLContext = SQLContext.getOrCreate(sparkContext)

  private val sparkTypes = Seq(ColumnType.String -> StringType, ColumnType.Int -> IntegerType,
    ColumnType.Long -> LongType, ColumnType.Float -> FloatType, ColumnType.Double -> DoubleType,
    ColumnType.DateTime -> TimestampType, ColumnType.Sparse -> StringType)

  def toStructField(columnDef: ColumnDef, nullable: Boolean): StructField = {
    val sparkType = sparkTypes.collectFirst { case (columnDef.columnType, t) => t }
      .getOrElse(throw new IllegalArgumentException(s"No Spark type for column type ${columnDef.columnType.name}"))
    StructField(columnDef.columnName, sparkType, nullable)
  }

  def convertTabularSchemaToSparkSQLSchema(schema: TabularSchema): StructType =
    StructType(schema.getDefinedColumns.map(toStructField(_, nullable = true)))

  /** Types without a column type of their own (decimals, shorts, booleans...) map to the nearest one. */
  def convertSparkSQLSchemaToTabularSchema(schema: StructType): TabularSchema =
    TabularSchema(schema.fields.map(convertSparkSQLDataTypeToColumnType))

  def convertSparkSQLDataTypeToColumnType(field: StructField): ColumnDef = {
    val columnType = field.dataType match {
      case ByteType | ShortType | IntegerType => ColumnType.Int
      case LongType => ColumnType.Long
      case FloatType => ColumnType.Float
      case DoubleType | _: DecimalType => ColumnType.Double
      case DateType | TimestampType => ColumnType.DateTime
      case _ => ColumnType.String
    }
    ColumnDef(field.name, columnType)
  }

  private def csvOptions(attributes: TSVAttributes): Map[String, String] = Map(
    "header" -> attributes.containsHeader.toString, "delimiter" -> attributes.delimiter.toString,
    "quote" -> attributes.quoteStr.toString, "escape" -> attributes.escapeStr.toString,
    "nullValue" -> attributes.nullString, "treatEmptyValuesAsNulls" -> attributes.nullString.isEmpty.toString)

  def getDataFrame(dataset: HdfsTabularDataset): DataFrame = dataset match {
    case parquet: HdfsParquetDataset => sqlContext.read.parquet(parquet.path)
    case delimited: HdfsDelimitedTabularDataset =>
      sqlContext.read.format("com.databricks.spark.csv").options(csvOptions(delimited.tsvAttributes))
        .schema(convertTabularSchemaToSparkSQLSchema(delimited.tabularSchema))
        .load(inPartOrder(delimited.path))
  }

  /** A directory's part files as a glob, which Hadoop lists sorted, so rows come back in the order written. */
  private def inPartOrder(path: String): String = {
    val parts = new Path(path, "part-*")
    val fileSystem = parts.getFileSystem(sparkContext.hadoopConfiguration)
    if (fileSystem.isDirectory(new Path(path)) && fileSystem.globStatus(parts).nonEmpty) parts.toString else path
  }

  /** Writes the DataFrame; without overwrite an existing path is an error. TSV is the CSV settings with tabs. */
  def saveDataFrame(path: String,
                    dataFrame: DataFrame,
                    storageFormat: HdfsStorageFormatType.Value,
                    overwrite: Boolean,
                    sourceOperatorInfo: Option[OperatorInfo],
                    addendum: Map[String, AnyRef],
                    tsvAttributes: TSVAttributes): HdfsTabularDataset = {
    val writer = dataFrame.write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.ErrorIfExists)
    val schema = convertSparkSQLSchemaToTabularSchema(dataFrame.schema)
    if (storageFormat == HdfsStorageFormatType.Parquet) {
      writer.parquet(path)
      HdfsParquetDatasetDefault(path, schema, sourceOperatorInfo, addendum)
    } else {
      val attributes =
        if (storageFormat == HdfsStorageFormatType.TSV) tsvAttributes.copy(delimiter = '\t') else tsvAttributes
      writer.format("com.databricks.spark.csv").options(csvOptions(attributes)).save(path)
      HdfsDelimitedTabularDatasetDefault(path, schema, attributes, sourceOperatorInfo, addendum)
    }
  }

  /** Writes the DataFrame as delimited text, replacing what the path held. */
  def saveAsCSV(path: String,
                dataFrame: DataFrame,
                tsvAttributes: TSVAttributes,
                sourceOperatorInfo: Option[OperatorInfo],
                addendum: Map[String, AnyRef] = Map[String, AnyRef]()): HdfsDelimitedTabularDatasetDefault =
    saveDataFrame(path, dataFrame, HdfsStorageFormatType.CSV, overwrite = true, sourceOperatorInfo, addendum,
      tsvAttributes).asInstanceOf[HdfsDelimitedTabularDatasetDefault]

  def deleteFilePathIfExists(path: String): Unit = {
    val hadoopPath = new Path(path)
    val fileSystem = hadoopPath.getFileSystem(sparkContext.hadoopConfiguration)
    if (fileSystem.exists(hadoopPath)) fileSystem.delete(hadoopPath, true)
  }

  /** Writes the DataFrame as CSV without a header, replacing what is there. */
  def saveDataFrameDefault(path: String, dataFrame: DataFrame, sourceOperatorInfo: Option[OperatorInfo]): HdfsTabularDataset =
    saveDataFrame(path, dataFrame, HdfsStorageFormatType.CSV, overwrite = true, sourceOperatorInfo, Map(),
      TSVAttributes.defaultCSV)
}

/** The schema conversions of SparkRuntimeUtils, which need no SparkContext. */
object SparkSchemaUtils {
  private val conversions = new SparkRuntimeUtils(null)

  def convertSparkSQLSchemaToTabularSchema(schema: StructType): TabularSchema =
    conversions.convertSparkSQLSchemaToTabularSchema(schema)

  def convertTabularSchemaToSparkSQLSchema(schema: TabularSchema): StructType =
    conversions.convertTabularSchemaToSparkSQLSchema(schema)
}

object MLlibUtils {
  /** A number, or its text, as a Double; no value (null) is NaN. */
  def anyToDouble(value: Any): Double = value match {
    case null => Double.NaN
    case number: Number => number.doubleValue()
    case other => other.toString.toDouble
  }

  def rowToDoubleVector(row: Row): Vector = Vectors.dense(row.toSeq.map(anyToDouble).toArray)

  /** Turns each value into the type of its field in the schema (numbers from numbers or text, anything to text). */
  def mapSeqToCorrectType(rows: RDD[Seq[Any]], schema: StructType): RDD[Row] = rows.map(values =>
    Row.fromSeq(values.zip(schema.fields).map {
      case (null, _) => null
      case (value, field) => field.dataType match {
        case StringType => value.toString
        case IntegerType => number(value).intValue
        case LongType => number(value).longValue
        case FloatType => number(value).floatValue
        case DoubleType => number(value).doubleValue
        case _ => value
      }
    }))

  private def number(value: Any): Number = value match {
    case n: Number => n
    case other => BigDecimal(other.toString.trim).bigDecimal
  }
}

object BadDataReportingUtils {
  val defaultDataRemovedMessage = "due to null values"

  /** Removes the rows that hold a null and reports them (see filterNullDataAndReportGeneral). */
  def filterNullDataAndReport(inputDataFrame: DataFrame,
                              operatorParameters: OperatorParameters,
                              sparkRuntimeUtils: SparkRuntimeUtils): (DataFrame, String) =
    filterNullDataAndReportGeneral(_.anyNull, inputDataFrame, operatorParameters, sparkRuntimeUtils,
      defaultDataRemovedMessage)

  /**
   * Removes the rows removeRow picks and reports them as the null-data parameter asks: counted or
   * not, and none, up to 1000 or all of them written next to the output (CSV).
   */
  def filterNullDataAndReportGeneral(removeRow: Row => Boolean,
                                     inputDataFrame: DataFrame,
                                     operatorParameters: OperatorParameters,
                                     sparkRuntimeUtils: SparkRuntimeUtils,
                                     dataRemovedDueTo: String): (DataFrame, String) = {
    val dataToWrite = HdfsParameterUtils.getAmountOfBadDataToWrite(operatorParameters)
    val (goodData, badData) = removeDataFromDataFrame(removeRow, inputDataFrame, dataToWrite)
    if (!HdfsParameterUtils.countRowsRemovedDueToNullData(operatorParameters)) {
      return (goodData, s"Rows were removed $dataRemovedDueTo; they were not counted.<br>")
    }
    val inputCount = inputDataFrame.count()
    (goodData, handleNullDataAsDataFrame(dataToWrite, HdfsParameterUtils.getOutputPath(operatorParameters) + "_bad_data",
      inputCount, inputCount - badData.count(), badData, sparkRuntimeUtils, HdfsStorageFormatType.CSV, overwrite = true,
      Some(operatorParameters.operatorInfo), dataRemovedDueTo))
  }

  /** The rows removeRow keeps and the rows it removes; both are computed only when used. */
  def removeDataFromDataFrame(removeRow: Row => Boolean, inputDataFrame: DataFrame,
                              dataToWriteParam: Option[Long]): (DataFrame, DataFrame) = {
    val (schema, sqlContext) = (inputDataFrame.schema, inputDataFrame.sqlContext)
    (sqlContext.createDataFrame(inputDataFrame.rdd.filter(!removeRow(_)), schema),
      sqlContext.createDataFrame(inputDataFrame.rdd.filter(removeRow), schema))
  }

  /**
   * The report on the removed rows; when dataToWriteParam asks for it, writes up to that many of them to
   * badDataPath (its workflow variables resolved) in the given format.
   */
  def handleNullDataAsDataFrame(dataToWriteParam: Option[Long], badDataPath: String, inputCount: Long, outputCount: Long,
                                badDataFrame: DataFrame, sparkRuntimeUtils: SparkRuntimeUtils,
                                hdfsStorageFormat: HdfsStorageFormatType.Value, overwrite: Boolean,
                                operatorInfo: Option[OperatorInfo], dataRemovedDueTo: String): String = {
    val removed = inputCount - outputCount
    val written = dataToWriteParam.filter(_ => removed > 0).map { limit =>
      val path = operatorInfo.fold(badDataPath)(Host.resolveVariables(badDataPath, _))
      val toWrite = if (limit < removed) badDataFrame.limit(limit.toInt) else badDataFrame
      sparkRuntimeUtils.saveDataFrame(path, toWrite, hdfsStorageFormat, overwrite, operatorInfo, Map(), TSVAttributes.defaultCSV)
      s"${math.min(limit, removed)} of the removed rows were written to $path<br>"
    }
    s"Input data size: $inputCount rows<br>" +
      s"Rows removed $dataRemovedDueTo: $removed<br>" +
      s"Input size after removing rows $dataRemovedDueTo: $outputCount rows<br>" + written.getOrElse("")
  }
}
