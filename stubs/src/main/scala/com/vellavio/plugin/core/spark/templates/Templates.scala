// Stand-in for the platform SDK's DataFrame templates (com.vellavio.plugin.core.spark.templates): the
// GUI node adds the standard output parameters and derives the output schema; the runtime reads the
// input DataFrame, calls the job's transformWithAddendum and saves the result where the parameters say.
package com.vellavio.plugin.core.spark.templates

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.{AutoTunerOptions, SparkExecutionContext, SparkRuntime}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, HdfsStorageFormatType}
import com.vellavio.plugin.core.{OperatorGUINode, OperatorListener, OperatorParameters, OperatorStatus}
import org.apache.spark.sql.DataFrame

import scala.reflect.{ClassTag, classTag}

abstract class SparkDataFrameJob extends Serializable {
  def transformWithAddendum(operatorParameters: OperatorParameters,
                            dataFrame: DataFrame,
                            sparkUtils: SparkRuntimeUtils,
                            listener: OperatorListener): (DataFrame, Map[String, AnyRef])

  def saveResults(transformedDataFrame: DataFrame,
                  sparkUtils: SparkRuntimeUtils,
                  storageFormat: String,
                  outputPath: String,
                  overwrite: Boolean,
                  sourceOperatorInfo: Option[OperatorInfo],
                  addendum: Map[String, AnyRef] = Map[String, AnyRef](),
                  tSVAttributes: TSVAttributes = TSVAttributes.defaultCSV): HdfsTabularDataset =
    sparkUtils.saveDataFrame(outputPath, transformedDataFrame, HdfsStorageFormatType.withName(storageFormat),
      overwrite, sourceOperatorInfo, addendum, tSVAttributes)
}

abstract class SparkDataFrameGUINode[J <: SparkDataFrameJob] extends OperatorGUINode[HdfsTabularDataset, HdfsTabularDataset] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.CSV)
  }

  def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef] =
    inputSchema.getDefinedColumns

  def defineEntireOutputSchema(inputSchema: TabularSchema, params: OperatorParameters): TabularSchema =
    TabularSchema(defineOutputSchemaColumns(inputSchema, params))

  def updateOutputSchema(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                         operatorSchemaManager: OperatorSchemaManager): Unit =
    inputSchemas.values.headOption.foreach(schema =>
      operatorSchemaManager.setOutputSchema(defineEntireOutputSchema(schema, params)))

  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)
    OperatorStatus(isValid = true, None)
  }
}

/** Instantiates its job class from its type argument. */
class SparkDataFrameRuntime[J <: SparkDataFrameJob : ClassTag] extends SparkRuntime[HdfsTabularDataset, HdfsTabularDataset] {

  override def onExecution(context: SparkExecutionContext,
                           input: HdfsTabularDataset,
                           params: OperatorParameters,
                           listener: OperatorListener): HdfsTabularDataset = {
    val sparkUtils = new SparkRuntimeUtils(context.sparkContext)
    val job = classTag[J].runtimeClass.newInstance().asInstanceOf[J]
    listener.notifyMessage(s"Auto-tuning: ${getAutoTuningOptions(params, input)}")
    listener.notifyMessage(s"Reading ${input.path}")
    val (result, addendum) = job.transformWithAddendum(params, sparkUtils.getDataFrame(input), sparkUtils, listener)
    val outputPath = HdfsParameterUtils.getOutputPath(params)
    listener.notifyMessage(s"Writing the result to $outputPath")
    job.saveResults(result, sparkUtils, HdfsParameterUtils.getHdfsStorageFormatType(params).toString, outputPath,
      HdfsParameterUtils.getOverwriteParameterValue(params), Some(params.operatorInfo), addendum)
  }

  def getAutoTuningOptions(parameters: OperatorParameters, input: HdfsTabularDataset): AutoTunerOptions =
    AutoTunerOptions(1.0, 1.0)
}
