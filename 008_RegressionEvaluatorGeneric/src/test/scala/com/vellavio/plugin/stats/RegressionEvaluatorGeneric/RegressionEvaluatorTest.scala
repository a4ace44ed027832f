/*
 * Checks the regression evaluator's HDFS and database operators against metrics worked by hand on
 * four rows. It also covers null-row removal, keeping an existing output table, and a constant
 * actual column. The parameter predicted names the actual column and expected lists the model
 * columns; each model yields MAE, MSE, R squared, RMSE and MAPE.
 */
package com.vellavio.plugin.stats.RegressionEvaluatorGeneric

import java.nio.file.Files

import com.vellavio.host.{Host, Settings}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.junit.Assert._
import org.junit.Test

/** Actual 1,2,3,0 against "linear" 1,2,4,1 and "tree" 2,2,3,1, worked by hand. */
class RegressionEvaluatorTest {
  /**
   * Rows read actual, linear, tree. Linear errors 0,0,1,1 and tree errors 1,0,0,1 both give MAE
   * 0.5 and MSE 0.5. Around the mean 1.5 the total sum of squares is 5, so R squared is 1 - 2/5 =
   * 0.6.
   */
  private val rows = Seq("1,1,2", "2,2,2", "3,4,3", "0,1,1")

  private def check(expected: Seq[Double], actual: Seq[Double]): Unit =
    expected.zip(actual).foreach { case (e, a) => assertEquals(e, a, 1e-9) }

  @Test def hdMetricsPerPredictedColumnWithoutNullRows(): Unit = {
    val dir = Files.createTempDirectory("regeval")
    val csv = dir.resolve("in.csv")
    // The extra row has an empty linear value and is dropped as a null row, as the addendum then
    // reports.
    Files.write(csv, ("actual:Double,linear:Double,tree:Int\n" + (rows :+ "4,,4").mkString("\n")).getBytes)
    val result = Host.run(classOf[RegressionEvaluatorSignature].getName, Seq(csv.toString),
      Map("predicted" -> "actual", "expected" -> "linear,tree", "outputDirectory" -> dir.toString))
    val output = result.output.asInstanceOf[HdfsTabularDataset]
    val metrics = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect()
      .map(r => r.getString(0) -> (1 to 5).map(r.getDouble)).toMap
    // MAE, MSE, R squared (mean 1.5), RMSE, MAPE over the non-zero actuals
    check(Seq(0.5, 0.5, 0.6, math.sqrt(0.5), 1.0 / 9), metrics("linear"))
    // MAPE skips the zero actual: linear misses by 1/3 on actual 3 and tree by 1 on actual 1, each
    // averaged over three rows.
    check(Seq(0.5, 0.5, 0.6, math.sqrt(0.5), 1.0 / 3), metrics("tree"))
    assertTrue(output.addendum.toString, output.addendum.toString.contains("Rows removed due to null values: 1"))
  }

  /**
   * Creates the named table afresh with the given rows, runs body on the same statement, and
   * closes the connection even when body fails.
   */
  private def withTable(name: String, values: Seq[String])(body: java.sql.Statement => Unit): Unit = {
    val connection = Settings.connect()
    val statement = connection.createStatement()
    try {
      statement.execute(s"DROP TABLE IF EXISTS $name; CREATE TABLE $name(actual float8, linear float8, tree int);" +
        values.map(v => s"INSERT INTO $name VALUES ($v);").mkString)
      body(statement)
    } finally connection.close()
  }

  private def runDB(input: String, values: (String, String)*) =
    Host.run(classOf[RegressionEvaluatorDBSignature].getName, Seq(input),
      Map("predicted" -> "actual", "expected" -> "linear,tree", "outputTable" -> "regeval_out") ++ values)

  @Test def dbMetricsTable(): Unit = withTable("public.regeval_in", rows) { statement =>
    runDB("public.regeval_in")
    val result = statement.executeQuery("SELECT * FROM public.regeval_out ORDER BY 1")
    // ORDER BY 1 sorts by model name, so linear's row comes before tree's; the five metrics sit in
    // columns 2 to 6.
    for ((model, expected) <- Seq("linear" -> Seq(0.5, 0.5, 0.6, math.sqrt(0.5), 1.0 / 9),
                                  "tree" -> Seq(0.5, 0.5, 0.6, math.sqrt(0.5), 1.0 / 3))) {
      assertTrue(result.next())
      assertEquals(model, result.getString(1))
      check(expected, (2 to 6).map(result.getDouble))
    }
  }

  @Test def dbKeepsAnExistingOutputUnlessDropIfExists(): Unit = withTable("public.regeval_in", rows) { statement =>
    statement.execute("DROP TABLE IF EXISTS public.regeval_out; CREATE TABLE public.regeval_out(kept int)")
    try {
      runDB("public.regeval_in", "dropIfExists" -> "No")
      fail("an existing output table was replaced")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("already exists"))
    }
    // The output still has its single column kept, so the refused run left the existing table
    // unchanged.
    assertTrue(statement.executeQuery("SELECT kept FROM public.regeval_out").getMetaData.getColumnCount == 1)
  }

  @Test def dbRSquaredIsNullWhenTheActualColumnIsConstant(): Unit =
    // Actual is 2 in both rows, so the total sum of squares is zero and R squared is stored as
    // null.
    withTable("public.regeval_flat", Seq("2,1,2", "2,3,2")) { statement =>
      runDB("public.regeval_flat")
      val result = statement.executeQuery("SELECT \"R_Squared\", \"Mean_Absolute_Error\" FROM public.regeval_out ORDER BY 1")
      assertTrue(result.next())
      assertNull(result.getObject(1))
      assertTrue(result.getDouble(2) >= 0)
    }
}
