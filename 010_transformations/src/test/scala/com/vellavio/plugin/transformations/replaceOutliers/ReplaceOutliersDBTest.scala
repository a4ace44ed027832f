/*
 * Runs the database outlier operator against a PostgreSQL table that it builds afresh. It then
 * reads the output table back over JDBC to check the clamped values, and separately checks that
 * equal percentiles are refused with a HostError.
 */
package com.vellavio.plugin.transformations.replaceOutliers

import com.vellavio.host.{Host, HostError, Settings}
import com.vellavio.plugin.core.io.DBTable
import org.junit.Assert._
import org.junit.Test

/** Units 1..20 and a null, prices 1.5 to 30 and 1000: the 10th and 90th percentiles are 2 and 18, 4.5 and 28.5. */
class ReplaceOutliersDBTest {
  /**
   * The DROP comes first so every run starts from the same 21 rows, and the whole script goes in
   * one execute call.
   */
  private def run(values: (String, String)*): DBTable = {
    val connection = Settings.connect()
    try connection.createStatement().execute("DROP TABLE IF EXISTS public.i12_ro_in; " +
      "CREATE TABLE public.i12_ro_in(region text, units int, price float8); INSERT INTO public.i12_ro_in " +
      "SELECT 'r' || g, g, g * 1.5 FROM generate_series(1, 20) g; INSERT INTO public.i12_ro_in VALUES ('r0', NULL, 1000)")
    finally connection.close()
    Host.run(classOf[ReplaceOutliersDBSignature].getName, Seq("public.i12_ro_in"), Map("activeCols" -> "units,price",
      "lowerPercent" -> "10", "upperPercent" -> "90", "outputTable" -> "i12_ro_out") ++ values).output.asInstanceOf[DBTable]
  }

  @Test def clampsChosenColumnsToThePercentiles(): Unit = {
    val output = run()
    assertTrue(output.addendum("summary").toString.contains("below the 10th percentile"))
    val connection = Settings.connect()
    try {
      val result = connection.createStatement().executeQuery(
        "SELECT region, units, price FROM public.i12_ro_out ORDER BY price, region")
      var rows = Vector[(String, Any, Double)]()
      while (result.next()) rows :+= ((result.getString(1), result.getObject(2), result.getDouble(3)))
      // Clamped units are compared as doubles, so an int 2 and a double 2.0 both pass, while the
      // untouched r10 must read exactly '10'.
      assertEquals(("r1", 2.0, 4.5), rows(0).copy(_2 = rows(0)._2.toString.toDouble))
      assertEquals(("r10", "10", 15.0), rows(9).copy(_2 = rows(9)._2.toString))
      // The null units of r0 stay null, while its price of 1000 drops to 28.5.
      assertEquals(("r0", null, 28.5), rows(18))
      assertEquals(("r20", 18.0, 28.5), rows(20).copy(_2 = rows(20)._2.toString.toDouble))
    } finally connection.close()
  }

  @Test def lowerPercentileMustBeBelowTheUpper(): Unit =
    try {
      run("lowerPercent" -> "90", "upperPercent" -> "90")
      fail("equal percentiles were accepted")
    } catch {
      // fail throws an AssertionError, not a HostError, so it escapes this catch.
      case HostError(message) => assertTrue(message, message.contains("must be below the upper percentile"))
    }
}
