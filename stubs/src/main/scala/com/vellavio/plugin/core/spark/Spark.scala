// Stand-in for the platform SDK's Spark runtime (com.vellavio.plugin.core.spark): the host runs it
// with a local SparkContext.
package com.vellavio.plugin.core.spark

import com.vellavio.plugin.core.io.IOBase
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters, OperatorRuntime}
import org.apache.spark.SparkContext

import scala.collection.mutable
import scala.reflect.{ClassTag, classTag}

class SparkExecutionContext(val sparkContext: SparkContext) {
  lazy val visualModelHelper = new VisualModelFactory(Some(new SparkRuntimeUtils(sparkContext)), None)
}

/** Thrown by an operator to fail the run with a message for the user. */
class OperatorFailedException(message: String) extends Exception(message)

/** How the platform would size the Spark job from the input's size; local mode only reports it. */
case class AutoTunerOptions(memoryMultiplier: Double, fileSizeMultiplier: Double)

abstract class SparkRuntime[I <: IOBase, O <: IOBase] extends OperatorRuntime[SparkExecutionContext, I, O] {
  override def onStop(context: SparkExecutionContext, listener: OperatorListener): Unit = {
    listener.notifyMessage("Stopping: cancelling the running Spark jobs")
    context.sparkContext.cancelAllJobs()
  }

  /** The result's visualization, made beside the data; null leaves it to the GUI node's onOutputVisualization. */
  def createVisualResults(context: SparkExecutionContext, input: I, output: O, params: OperatorParameters,
                          listener: OperatorListener): VisualModel = null
}

/** The settings a Spark job is started with; the job reads additionalParameters as its appConf. */
class SparkJobConfiguration(val additionalParameters: mutable.Map[String, String])

/** The work of a SparkRuntimeWithIOTypedJob, run with the SparkContext. */
abstract class SparkIOTypedPluginJob[I <: IOBase, O <: IOBase] {
  def onExecution(sparkContext: SparkContext,
                  appConf: mutable.Map[String, String],
                  input: I,
                  operatorParameters: OperatorParameters,
                  listener: OperatorListener): O
}

/** Instantiates its job class from its type argument and runs it with the configuration's parameters. */
class SparkRuntimeWithIOTypedJob[J <: SparkIOTypedPluginJob[I, O] : ClassTag, I <: IOBase, O <: IOBase]
  extends SparkRuntime[I, O] {

  def getSparkJobConfiguration(parameters: OperatorParameters, input: I): SparkJobConfiguration =
    new SparkJobConfiguration(mutable.Map[String, String]())

  override def onExecution(context: SparkExecutionContext, input: I, params: OperatorParameters,
                           listener: OperatorListener): O = {
    val job = classTag[J].runtimeClass.newInstance().asInstanceOf[J]
    job.onExecution(context.sparkContext, getSparkJobConfiguration(params, input).additionalParameters, input, params,
      listener)
  }
}
