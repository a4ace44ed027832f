// Stand-in for the platform SDK's Spark runtime (com.vellavio.plugin.core.spark): the host runs it
// with a local SparkContext.
package com.vellavio.plugin.core.spark

import com.vellavio.plugin.core.io.IOBase
import com.vellavio.plugin.core.{OperatorListener, OperatorRuntime}
import org.apache.spark.SparkContext

class SparkExecutionContext(val sparkContext: SparkContext)

/** Thrown by an operator to fail the run with a message for the user. */
class OperatorFailedException(message: String) extends Exception(message)

abstract class SparkRuntime[I <: IOBase, O <: IOBase] extends OperatorRuntime[SparkExecutionContext, I, O] {
  override def onStop(context: SparkExecutionContext, listener: OperatorListener): Unit = {
    listener.notifyMessage("Stopping: cancelling the running Spark jobs")
    context.sparkContext.cancelAllJobs()
  }
}
