/*
 * Runs the ARIMA operator end to end through Host on generated CSV data and checks three things:
 * the per-store forecasts, the per-store model table in the visualization, and the refusal of bad
 * settings and short groups. It also calls the MAPE helper directly. Each test writes a typed CSV
 * into a fresh temp folder with csv, which also serves as the output folder. run then passes
 * shared default settings that each call may override.
 */
package com.vellavio.plugin.ml.ARIMA

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, TabularVisualModel}
import org.junit.Assert._
import org.junit.Test

import scala.util.Random

/** Two stores of 30 days each, an AR(1) series around 20 and 50, fitted with p=1, d=0, q=1. */
class ARIMATest {
  private def csv(rows: Seq[String]) = {
    val dir = Files.createTempDirectory("arima")
    Files.write(dir.resolve("in.csv"), ("store:String,day:Int,sales:Double\n" + rows.mkString("\n")).getBytes)
    dir
  }

  /**
   * Builds one store's rows as an AR(1) walk: each value is level plus half the previous deviation
   * plus unit Gaussian noise, seeded by the level so the data repeat across runs. scanLeft yields
   * days + 1 values starting at level, and tail drops that seed value.
   */
  private def series(store: String, level: Double, days: Int) = {
    val random = new Random(level.toLong)
    (1 to days).scanLeft(level)((y, _) => level + 0.5 * (y - level) + random.nextGaussian()).tail
      .zipWithIndex.map { case (y, i) => s"$store,${i + 1},$y" }
  }

  /**
   * Later pairs in values replace defaults with the same key, since Map ++ keeps the right-hand
   * entry; pID -> 0 overrides pID -> 1, for example.
   */
  private def run(dir: java.nio.file.Path, values: (String, String)*) =
    Host.run(classOf[ARIMASignature].getName, Seq(dir.resolve("in.csv").toString), Map("timestampID" -> "day",
      "tsColumnID" -> "sales", "groupByColID" -> "store", "pID" -> "1", "qID" -> "1", "numPredID" -> "5",
      "outputDirectory" -> dir.toString) ++ values)

  @Test def forecastsAndModelMetricsPerGroup(): Unit = {
    val dir = csv(series("north", 20, 30) ++ series("south", 50, 30))
    val result = run(dir)
    val forecasts = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(result.output.asInstanceOf[HdfsTabularDataset])
      .collect().groupBy(_.getString(0))
    for ((store, level) <- Seq("north" -> 20.0, "south" -> 50.0)) {
      assertEquals((1 to 5).toList, forecasts(store).map(_.getInt(1)).toList)
      forecasts(store).foreach(r => assertEquals(level, r.getDouble(2), 5.0))
    }
    // The metrics are read back from where the addendum says, for the visualization.
    val Some(TabularVisualModel(columns, rows)) = result.visualization.asInstanceOf[CompositeVisualModel]
      .subModels.collectFirst { case ("Model", model: TabularVisualModel) => model }
    assertEquals(Seq("store", "ar_params", "ma_params", "intercept", "log_likelihood", "is_stationary", "mape"),
      columns.map(_.columnName))
    assertEquals(Set("north", "south"), rows.map(_.head).toSet)
    rows.foreach { row =>
      assertTrue(row.toString, row(1).matches("""\[-?[0-9.E-]+\]""") && row(2).matches("""\[-?[0-9.E-]+\]"""))
      assertFalse(row(3).toDouble.isNaN)
    }
  }

  @Test def refusesSettingsAndShortGroups(): Unit = {
    val dir = csv(Seq("east,1,3.0", "east,2,4.0"))
    for ((values, message) <- Seq(Seq("pID" -> "0", "qID" -> "0") -> "cannot both be 0",
                                  Seq("dID" -> "1") -> "must be false for differencing"))
      try { run(dir, values: _*); fail(values.toString) } catch {
        case HostError(text) => assertTrue(text, text.contains(message))
      }
    // The invalid settings above come back as HostError even on this short data; with valid
    // settings the two-row group itself fails with OperatorFailedException.
    try { run(dir); fail("a group of one row was fitted") } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("(store) contains less than 3 rows"))
    }
  }

  @Test def mapeSkipsZeroAndNaNObservations(): Unit = {
    // Errors are taken relative to the second array: 10/100 and 10/200 give 10% and 5%, averaging
    // 7.5, while the zero and NaN observations are skipped. With every observation skipped the
    // result is NaN, and arrays of different length raise AssertionError.
    assertEquals(7.5, ARIMAUtils.computeMAPE(Array(90, 210, 5, 1), Array(100, 200, 0, Double.NaN)), 1e-12)
    assertTrue(ARIMAUtils.computeMAPE(Array(1), Array(0)).isNaN)
    try { ARIMAUtils.computeMAPE(Array(1, 2), Array(1)); fail("lengths differ") } catch { case _: AssertionError => }
  }
}
