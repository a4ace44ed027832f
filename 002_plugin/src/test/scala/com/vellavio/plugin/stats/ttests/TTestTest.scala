/*
 * Checks the single-sample and paired t-test operators end to end against Apache Commons Math on
 * the same six values per column, and checks the calculator's one- and two-tailed p-values
 * directly. The constructor writes a typed CSV whose last row has an empty first field. Every
 * count and statistic below therefore holds only if rows with a null in a chosen column are
 * dropped. run executes a signature through the host and reads back the main output. It also reads
 * the companion table at the output path plus "_SampleInfo", parsed with the main output's
 * delimiter settings.
 */
package com.vellavio.plugin.stats.ttests

import java.nio.file.Files

import com.vellavio.host.Host
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.commons.math3.stat.inference.TTest
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.MultivariateOnlineSummarizer
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class TTestTest {
  private val dir = Files.createTempDirectory("ttest")
  private val csv = dir.resolve("in.csv")
  private val a = Array(5.1, 4.8, 6.0, 5.5, 4.9, 5.3)
  private val b = Array(5.6, 5.0, 6.3, 5.4, 5.6, 5.9)
  // Column b holds i % 3, so its six values are 0, 1, 2, 0, 1, 2, and column c holds the array b.
  Files.write(csv, ("a:Double,b:Int,c:Double\n" + a.indices.map(i => s"${a(i)},${i % 3},${b(i)}").mkString("\n") +
    "\n,1,2").getBytes)
  private val utils = new SparkRuntimeUtils(Host.sparkContext)

  private def run(signature: String, values: (String, String)*): (Seq[Row], Seq[Row]) = {
    val output = Host.run(signature, Seq(csv.toString), Map("outputDirectory" -> dir.toString) ++ values)
      .output.asInstanceOf[HdfsTabularDataset]
    val sample = HdfsDelimitedTabularDatasetDefault(output.path + "_SampleInfo", TTestOperatorUtils.sampleTableHeader,
      output.asInstanceOf[HdfsDelimitedTabularDatasetDefault].tsvAttributes)
    (utils.getDataFrame(output).collect(), utils.getDataFrame(sample).collect())
  }

  @Test def singleSampleAgainstCommonsMath(): Unit = {
    val (rows, sample) = run(classOf[SingleSampleTTestSignature].getName, "col1" -> "a,b", "knownMean" -> "5")
    val test = new TTest
    // Result rows come in col1 order, so zipping pairs column a with its array and column b with
    // the i % 3 values. With the null row gone, each column has six values, hence the counts of 6.
    for ((values, row) <- Seq(a, Array(0.0, 1, 2, 0, 1, 2)).zip(rows)) {
      assertEquals(test.t(5, values), row.getDouble(2), 1e-9)
      assertEquals(test.tTest(5, values), row.getDouble(3), 1e-9)
    }
    assertEquals(Seq("a", "b"), rows.map(_.getString(1)))
    assertEquals(Seq("a" -> 6L, "b" -> 6L), sample.map(r => r.getString(0) -> r.getLong(1)))
  }

  @Test def pairedAgainstCommonsMath(): Unit = {
    // Matching Seq(row) fails unless the paired output has exactly one row.
    val (Seq(row), sample) = run(classOf[PairedTTestSignature].getName, "col1" -> "a", "col2" -> "c")
    assertEquals(new TTest().pairedT(a, b), row.getDouble(1), 1e-9)
    assertEquals(new TTest().pairedTTest(a, b), row.getDouble(2), 1e-9)
    assertEquals(Seq("a", "c", "Delta of samples"), sample.map(_.getString(0)))
    // The delta row holds the mean of a minus the mean of c, the column holding array b.
    assertEquals(a.sum / 6 - b.sum / 6, sample(2).getDouble(2), 1e-9)
  }

  /** The one-tailed p-value on the side of t is half the two-tailed one; t = 0 gives 0.5 on both. */
  @Test def pValueSidesFollowTheSignOfT(): Unit = {
    val summary = Seq(Array(1.0, 3.0, 2.0), Array(2.0, 5.0, 2.0), Array(3.0, 4.0, 2.0))
      .foldLeft(new MultivariateOnlineSummarizer)((s, v) => s.add(Vectors.dense(v)))
    // Arguments are the summary, the known mean and the column index. Column 0 holds 1, 2, 3 with
    // mean 2, so a known mean of 1 gives a positive t.
    val (above, p1) = TTestCalculator.singleSample(summary, 1, 0)
    assertTrue(above > 0)
    assertEquals(p1.twoTailed / 2, p1.upperOneTailed, 1e-12)
    assertEquals(1 - p1.twoTailed / 2, p1.lowerOneTailed, 1e-12)
    // Column 1 holds 3, 5, 4 with mean 4, below the known mean 10, so t is negative and the halved
    // p falls on the lower side.
    val (below, p2) = TTestCalculator.singleSample(summary, 10, 1)
    assertTrue(below < 0)
    assertEquals(p2.twoTailed / 2, p2.lowerOneTailed, 1e-12)
    // Mean 2 equals the known mean, so t is 0, the two-tailed p is 1 and each side gets 0.5.
    val (zero, p3) = TTestCalculator.singleSample(summary, 2, 0)
    assertEquals((0.0, 0.5, 0.5), (zero, p3.lowerOneTailed, p3.upperOneTailed))
  }
}
