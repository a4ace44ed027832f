/*
 * Checks the binary classifier operator on a four-row file and through its helpers. The operator
 * relabels each confidence column, a sparse map, as the chosen class or another label. run writes
 * the file afresh into its own temporary directory and runs the signature with id passed through.
 * The tests then check the labels, the parameter checks, the prediction rule and the output column
 * schema.
 */
package com.vellavio.plugin.stats.BinaryClassifier

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, HdfsTabularDataset, OperatorInfo, TabularSchema}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.junit.Assert._
import org.junit.Test

class BinaryClassifierTest {
  import BinaryClassifierUtils._

  /**
   * Builds a CSV field holding a JSON map of yes and no confidences, with no equal to 1 - yes. The
   * field is quoted and each inner quote is doubled.
   */
  private def conf(yes: Double) = "\"{\"\"yes\"\":" + yes + ",\"\"no\"\":" + (1 - yes) + "}\""

  /** Two confidence columns; the third row has no confidence in INFO_b and is removed. */
  private def run(values: (String, String)*) = {
    val dir = Files.createTempDirectory("binclass")
    val csv = dir.resolve("in.csv")
    Files.write(csv, Seq("id:Int,INFO_a:Sparse,INFO_b:Sparse", s"1,${conf(0.8)},${conf(0.4)}",
      s"2,${conf(0.5)},${conf(0.55)}", s"3,${conf(0.1)},", s"4,${conf(0.49)},${conf(0.9)}").mkString("\n").getBytes)
    Host.run(classOf[BinaryClassifierSignature].getName, Seq(csv.toString),
      Map("passthroughID" -> "id", "outputDirectory" -> dir.toString) ++ values)
  }

  @Test def relabelsEachConfidenceColumnAtTheThreshold(): Unit = {
    val output = run("classToPredictID" -> "yes").output.asInstanceOf[HdfsTabularDataset]
    val rows = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect()
      .map(r => (r.getInt(0), r.getString(1), r.getString(2))).sortBy(_._1).toSeq
    // The results fit a cut at 0.5 met inclusively: 0.8, 0.5, 0.55 and 0.9 give yes, while 0.4 and
    // 0.49 give no. Row 3 is gone.
    assertEquals(Seq((1, "yes", "no"), (2, "yes", "yes"), (4, "no", "yes")), rows)
    assertTrue(output.addendum.toString, output.addendum.toString.contains("Confidences Column(s): 1"))
  }

  @Test def guiNodeRefusesOtherValueEqualToClassToPredict(): Unit =
    try { run("classToPredictID" -> "yes", "otherClassesID" -> "yes"); fail("accepted") } catch {
      case HostError(message) => assertTrue(message, message.contains("must be different"))
    }

  @Test def jobFailsOnAClassThatIsNotAKey(): Unit =
    try { run("classToPredictID" -> "maybe"); fail("accepted") } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("maybe was not found"))
    }

  @Test def newPredictionComparesTheClassConfidenceInclusively(): Unit = {
    val sparsifier = new Sparsifier
    val map = """{"cat":0.3,"dog":0.5,"bird":0.2}"""
    // dog has exactly 0.5, and meeting the threshold counts, so dog is kept. cat at 0.3 falls
    // below and gets the other label.
    assertEquals("dog", mkNewPrediction(map, "dog", "other", 0.5, sparsifier))
    assertEquals("other", mkNewPrediction(map, "cat", "other", 0.5, sparsifier))
    // A class missing from the map fails with its name in the message.
    try { mkNewPrediction(map, "fish", "other", 0.5, sparsifier); fail("accepted") } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("fish"))
    }
  }

  @Test def outputColumnsAreKeptColumnsInInputOrderThenOnePredictionPerConfidenceColumn(): Unit = {
    // Passthrough lists c before a, but the output follows the schema's order. b, not passed
    // through, is dropped.
    val params = new OperatorParameters(Map(passthroughID -> Array("c", "a"),
      columnPredictionsID -> Array("INFO_x", "y_INFO_INFO")), OperatorInfo("id", "Binary Classifier"), "in")
    val schema = TabularSchema(Seq(ColumnDef("a", ColumnType.Int), ColumnDef("b", ColumnType.String),
      ColumnDef("c", ColumnType.Sparse)))
    // Each prediction name is NEW_PRED plus the column name with its first INFO removed: INFO_x
    // gives NEW_PRED_x and y_INFO_INFO gives NEW_PREDy__INFO.
    assertEquals(Seq(ColumnDef("a", ColumnType.Int), ColumnDef("c", ColumnType.Sparse),
      ColumnDef("NEW_PRED_x", ColumnType.String), ColumnDef("NEW_PREDy__INFO", ColumnType.String)),
      createOutputColumns(params, schema))
  }
}
