/*
 * Runs the resample operator on 40 rows whose cls column has 30 a, 8 b and 2 c, and counts the
 * classes in its output. resample fixes the class column, exact counts and a fixed random seed.
 * Each test then adds or overrides parameters, and the output rows are collected as (id, class)
 * pairs.
 */
package com.vellavio.plugin.transformations.Resample

import java.nio.file.Files

import com.vellavio.host.Host
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.junit.Assert._
import org.junit.Test

class ResampleTest {
  private val signature = classOf[ResampleSignature].getName
  private val dir = Files.createTempDirectory("resample")
  private val csv = dir.resolve("in.csv")
  Files.write(csv, ("id:Int,cls:String\n" + (1 to 40).map(i => s"$i,${if (i <= 30) "a" else if (i <= 38) "b" else "c"}")
    .mkString("\n")).getBytes)

  private def resample(values: (String, String)*): Seq[(Int, String)] = {
    val output = Host.run(signature, Seq(csv.toString), Map("resampleColumn" -> "cls", "computeExact" -> "Yes",
      "useRandomSeed" -> "Yes", "outputDirectory" -> dir.toString) ++ values).output.asInstanceOf[HdfsTabularDataset]
    new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect().map(r => (r.getInt(0), r.getString(1))).toSeq
  }

  /**
   * Maps each class value to its row count; each resampled duplicate counts as its own row.
   */
  private def counts(rows: Seq[(Int, String)]): Map[String, Int] = rows.groupBy(_._2).mapValues(_.size)

  @Test def balancesAllClassesToTheLargest(): Unit =
    // Every class is brought to the size of the largest, 30.
    assertEquals(Map("a" -> 30, "b" -> 30, "c" -> 30), counts(resample()))

  /** Only the chosen class is scaled; the same seed gives the same rows. */
  @Test def scalesOneClassByItsMultiplier(): Unit = {
    // A multiplier of 2 takes b from 8 to 16 rows, while a and c keep 30 and 2.
    val once = resample("balanceAll" -> "No", "classToResample" -> "b", "resampleFraction" -> "2", "outputName" -> "x")
    assertEquals(Map("a" -> 30, "b" -> 16, "c" -> 2), counts(once))
    // Distinct output names keep the second run from writing over the first, and sorting removes
    // any difference in row order.
    assertEquals(once.sorted, resample("balanceAll" -> "No", "classToResample" -> "b", "resampleFraction" -> "2",
      "outputName" -> "y").sorted)
  }

  @Test def failsOnAClassThatDoesNotOccur(): Unit = {
    try {
      resample("balanceAll" -> "No", "classToResample" -> "z")
      fail("a missing class was accepted")
    } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("The value z does not occur"))
    }
  }
}
