/*
 * Runs the Monte Carlo operator through Host on a ten-row CSV. It checks the sample count, the
 * output columns, the fitted parameters in the summary addendum, how a column named in both lists
 * is resolved, and the refusal of a zero sample count.
 */
package com.vellavio.plugin.sampling.montecarlo

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.junit.Assert._
import org.junit.Test

class MonteCarloTest {
  private val signature = classOf[MonteCarloSignature].getName
  private val dir = Files.createTempDirectory("montecarlo")
  private val csv = dir.resolve("in.csv")
  // The class body writes the input: size is 1 to 10 and count is i mod 3, that is
  // 1,2,0,1,2,0,1,2,0,1.
  Files.write(csv, ("size:Double,count:Int\n" + (1 to 10).map(i => s"$i,${i % 3}").mkString("\n")).getBytes)

  @Test def drawsTheRequestedSamplesFromTheFittedDistributions(): Unit = {
    val result = Host.run(signature, Seq(csv.toString), Map("columnsGaussian" -> "size", "columnsPoisson" -> "count",
      "numberOfSamples" -> "40", "outputDirectory" -> dir.toString))
    val output = result.output.asInstanceOf[HdfsTabularDataset]
    val rows = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect()
    assertEquals(Seq("size", "count"), output.tabularSchema.getDefinedColumns.map(_.columnName))
    assertEquals(40, rows.length)
    // Poisson samples must be whole, non-negative numbers even though they are read as doubles.
    assertTrue(rows.forall(row => row.getDouble(1) >= 0 && row.getDouble(1) == math.rint(row.getDouble(1))))
    val summary = output.addendum(MonteCarloUtil.SUMMARY_TABLE_ID).toString
    // The mean of 1..10 is 5.5, and 82.5 of squared deviations over n - 1 = 9 gives the sample
    // variance 9.1666…; counts sum to 10 over 10 rows, so Lambda is 1.0.
    assertTrue(summary, summary.contains("Mean=5.5, Variance=9.16666"))
    assertTrue(summary, summary.contains("Lambda=1.0"))
    // Poisson before Gaussian in the input, and one column in both lists: the input's order, each column once
    val both = Host.run(signature, Seq(csv.toString), Map("columnsGaussian" -> "count", "columnsPoisson" -> "size,count",
      "numberOfSamples" -> "5", "outputDirectory" -> dir.toString)).output.asInstanceOf[HdfsTabularDataset]
    assertEquals(Seq("size", "count"), both.tabularSchema.getDefinedColumns.map(_.columnName))
    val sizes = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(both).collect().map(_.getDouble(0))
    // size is in the Poisson list here, so its samples come out whole.
    assertTrue(sizes.mkString(","), sizes.forall(size => size == math.rint(size)))
  }

  @Test def refusesFewerThanOneSample(): Unit = {
    try {
      // No output directory is given; the zero count is refused with a HostError that names
      // numberOfSamples.
      Host.run(signature, Seq(csv.toString), Map("columnsGaussian" -> "size", "numberOfSamples" -> "0"))
      fail("a sample count of 0 was accepted")
    } catch {
      case HostError(message) => assertTrue(message, message.contains("numberOfSamples"))
    }
  }
}
