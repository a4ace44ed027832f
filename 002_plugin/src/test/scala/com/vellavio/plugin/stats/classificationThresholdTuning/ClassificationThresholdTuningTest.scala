/*
 * Runs the classification threshold tuning operator on a six-row CSV of sparse confidence maps. It
 * checks the per-threshold output, rejected classes and label types,
 * BinaryClassificationMetricsAlpine used directly, and how labels convert to strings. Each test
 * instance writes the CSV in its constructor, and run reads the operator's output back as plain
 * rows.
 */
package com.vellavio.plugin.stats.classificationThresholdTuning

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.mllib.evaluation.BinaryClassificationMetricsAlpine
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.junit.Assert._
import org.junit.Test

class ClassificationThresholdTuningTest {
  private val dir = Files.createTempDirectory("thresholds")
  private val csv = dir.resolve("in.csv")
  // (confidence of "yes", label): worked by hand below
  private val scored = Seq(0.9 -> 1.0, 0.8 -> 1.0, 0.7 -> 0.0, 0.6 -> 1.0, 0.4 -> 0.0, 0.2 -> 0.0)
  // Each row gets the text label, a JSON map of yes and no confidences (no is 1 minus yes), and
  // the label as an integer flag. The escaped quotes keep the map inside one CSV field.
  Files.write(csv, ("label:String,conf:Sparse,flag:Int\n" + scored.map { case (c, l) =>
    s"""${if (l == 1) "yes" else "no"},"{\\"yes\\":$c,\\"no\\":${1 - c}}",${l.toInt}""" }.mkString("\n")).getBytes)

  private def run(values: (String, String)*): Seq[Seq[Any]] = {
    val output = Host.run(classOf[ClassificationThresholdTuningSignature].getName, Seq(csv.toString),
      Map("confidencesColumn" -> "conf", "outputDirectory" -> dir.toString) ++ values).output.asInstanceOf[HdfsTabularDataset]
    new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect().map(_.toSeq).toSeq
  }

  @Test def oneRowPerThresholdWithRecallRisingAsItFalls(): Unit = {
    // Rows are sorted by threshold, highest first. Column 4 is recall: at 0.7, two of the three
    // positives are at or above it.
    val rows = run("dependentColumn" -> "label", "classToPredict" -> "yes").sortBy(-_.head.asInstanceOf[Double])
    assertEquals(scored.map(_._1), rows.map(_.head))
    assertEquals(Seq(1, 2, 2, 3, 3, 3).map(_ / 3.0), rows.map(_(4)))
    // 0.8 and 0.7 share a recall, as 0.6, 0.4 and 0.2 do; each keeps its own false positive rate and KS.
    assertEquals(Seq(0, 0, 1, 1, 2, 3).map(_ / 3.0), rows.map(_(8)))
    // Column 9 equals recall minus the false positive rate, for example 2/3 - 1/3 = 1/3 at 0.7 and
    // 1 - 1/3 = 2/3 at 0.6.
    Seq(1, 2, 1, 2, 1, 0).zip(rows.map(_(9).asInstanceOf[Double])).foreach { case (ks, row) => assertEquals(ks / 3.0, row, 1e-12) }
    // At 0.7 the first columns are the threshold, three rows predicted positive, and 50 percent of
    // the six rows.
    assertEquals(Seq(0.7, 3L, 50.0), rows(2).take(3))
  }

  @Test def classToPredictMustBeAConfidenceKey(): Unit = try {
    // maybe is not a key of any confidence map.
    run("dependentColumn" -> "label", "classToPredict" -> "maybe")
    fail("a class that is not a key was accepted")
  } catch {
    case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("Class to predict maybe was not found"))
  }

  @Test def numericLabelNeedsANumericClass(): Unit = try {
    // flag is an Int column, so a class to predict that is not a number is rejected.
    run("dependentColumn" -> "flag", "classToPredict" -> "yes")
    fail("a text class for a numeric label was accepted")
  } catch {
    case HostError(message) => assertTrue(message, message.contains("class to predict (yes) is not a number"))
  }

  /** Above 0.7: 2 of 3 positives and 1 of 3 negatives predicted positive. */
  @Test def metricsOfAHandWorkedExample(): Unit = {
    // numBins 0 keeps one threshold per distinct confidence.
    val metrics = new BinaryClassificationMetricsAlpine(Host.sparkContext.parallelize(scored, 1), 0)
    def at(curve: org.apache.spark.rdd.RDD[(Double, Double)]) = curve.collectAsMap()(0.7)
    // At 0.7 there are 2 true positives, 1 false positive and 2 true negatives. That gives
    // accuracy 4/6 and precision 2/3, and lift 2/3 divided by the 3/6 share of positives = 4/3.
    assertEquals(Seq(3.0, 50.0, 4 / 6.0, 2 / 3.0, 2 / 3.0, 4 / 3.0, 2 / 3.0),
      Seq(metrics.cumCountByThreshold(), metrics.cumCountPercByThreshold(), metrics.accuracyByThreshold(),
        metrics.recallByThreshold(), metrics.precisionByThreshold(), metrics.liftByThreshold(),
        metrics.fMeasureByThreshold(1)).map(at))
    // The false positive rate at the i-th threshold counts the negatives among the first i + 1
    // confidences, out of 3 negatives.
    assertEquals(scored.indices.map(i => scored(i)._1 -> scored.take(i + 1).count(_._2 == 0) / 3.0),
      metrics.falsePositiveRateByThreshold().collect().toSeq)
    // Three bins of two, each named by its highest confidence.
    val binned = new BinaryClassificationMetricsAlpine(Host.sparkContext.parallelize(scored, 1), 3)
    // Six confidences in 3 bins give bins of 6 / 3 = 2, so the cumulative counts are 2, 4 and 6.
    assertEquals(Seq(0.9 -> 2.0, 0.7 -> 4.0, 0.4 -> 6.0), binned.cumCountByThreshold().collect().toSeq)
  }

  @Test def labelsAndClassesCompareInTheLabelTypesForm(): Unit = {
    // For an integer label type, "1.0" and 1 both become "1", while for a double label type "1"
    // becomes "1.0".
    assertEquals(Seq("1", "1", "1.0"), Seq(ClassificationThresholdTuningUtils.toStringWithCheck("1.0", IntegerType),
      ClassificationThresholdTuningUtils.toStringWithCheck(1, IntegerType),
      ClassificationThresholdTuningUtils.toStringWithCheck("1", DoubleType)))
    try {
      // 1.5 cannot be an integer label, so the check must fail with the value quoted in its
      // message.
      ClassificationThresholdTuningUtils.toStringWithCheck("1.5", IntegerType)
      fail("1.5 was taken for an integer label")
    } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("'1.5'"))
    }
  }
}
