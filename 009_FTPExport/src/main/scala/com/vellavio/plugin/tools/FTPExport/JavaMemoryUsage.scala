package com.vellavio.plugin.tools.FTPExport

import com.vellavio.plugin.core.db.ExecutionConfig

import scala.util.Try

/**
 * The JVM's heap use against a limit: a share of the maximum heap, in percent, from the config entry
 * memory_usage.max_percent (90 when it is absent or not a number).
 */
class JavaMemoryUsage(config: ExecutionConfig) {
  val limitPercent: Double = Try(config.entries(JavaMemoryUsage.limitKey).toString.toDouble)
    .getOrElse(JavaMemoryUsage.defaultLimitPercent)

  private def usedBytes: Long = Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory

  def isMemoryUsageUnderLimit: Boolean = usedBytes * 100.0 / Runtime.getRuntime.maxMemory < limitPercent

  override def toString: String = s"Java memory used: ${usedBytes >> 20} MB of ${Runtime.getRuntime.maxMemory >> 20} MB " +
    s"(limit $limitPercent% from ${JavaMemoryUsage.limitKey})"
}

object JavaMemoryUsage {
  val limitKey = "memory_usage.max_percent"
  val defaultLimitPercent = 90.0
}
