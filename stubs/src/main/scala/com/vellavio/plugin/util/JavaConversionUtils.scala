// Stand-in for the platform's conversion helpers (com.vellavio.plugin.util) that Java operators call.
package com.vellavio.plugin.util

import scala.collection.JavaConverters._

object JavaConversionUtils {
  def toImmutableMap[K, V](map: java.util.Map[K, V]): Map[K, V] = map.asScala.toMap
}
