/*
 * Runs the correlation filter over the same two data sets, once from a delimited file and once
 * from database tables, and checks which columns survive. The constructor writes one CSV per data
 * set into a temporary directory and recreates the i16_ tables with the same rows, closing the
 * connection whether or not the statements succeed. filter picks the DB or HD signature by
 * rewriting the class name and fixes y as the dependent column and 0.9 as the threshold. The
 * caller's values then override or add parameters, and kept reduces the result to its output
 * column names.
 */
package com.vellavio.plugin.transformations.CorrelationFilter

import java.nio.file.Files

import com.vellavio.host.{Host, Settings}
import com.vellavio.plugin.core.io.TabularDataset
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** b nearly copies a, which is more correlated with y; c is independent. In the chain q nearly copies p and r nearly copies q. */
class CorrelationFilterTest {
  private val pairs = Seq((1, "n1", 3.62, 3.6, 4.17, 3.51), (2, "n2", 4.1, 4.26, 2.59, 4.37), (3, "n3", 0.1, 0.1, 3.35, -0.62),
    (4, "n4", 7.43, 7.51, 7.89, 8.34), (5, "n5", 2.54, 2.21, 8.08, 2.87), (6, "n6", 0.27, 0.61, 6.27, -0.14),
    (7, "n7", 2.24, 2.59, 2.58, 2.82), (8, "n8", 3.48, 3.12, 6.43, 4.38), (9, "n9", 2.93, 3.38, 9.74, 3.6))
  private val chain = Seq((2.6, 1.8, -3.3, 2.7), (5.4, 3.5, -1.9, 5.8), (3.8, 5.3, -3.8, 4.0), (5.8, 5.7, -4.6, 6.2),
    (6.3, 7.2, -9.1, 6.7), (0.9, 2.4, -2.1, 1.4), (0.1, 1.0, -1.5, 0.3), (8.5, 10.2, -9.4, 8.2), (2.7, 2.3, -2.3, 3.1),
    (2.1, 3.3, -2.8, 2.6), (10.1, 9.9, -9.3, 10.5), (4.8, 6.5, -6.8, 4.9))
  private val dir = Files.createTempDirectory("corr")
  /**
   * Each CSV starts with a name:Type header and has one line per tuple, built from
   * productIterator. The map keeps the written file path under each data set name.
   */
  private val csv = Map(
    "pairs" -> ("id:Int,name:String,a:Double,b:Double,c:Double,y:Double" +: pairs.map(_.productIterator.mkString(","))),
    "chain" -> ("p:Double,q:Double,r:Double,y:Double" +: chain.map(_.productIterator.mkString(","))))
    .map { case (name, lines) => name -> Files.write(dir.resolve(name + ".csv"), lines.mkString("\n").getBytes).toString }
  private val connection = Settings.connect()
  // Dropping first lets every test instance recreate both tables from scratch. The whole script
  // goes through one execute call.
  try connection.createStatement().execute("DROP TABLE IF EXISTS public.i16_pairs, public.i16_chain; " +
    "CREATE TABLE public.i16_pairs(id int, name text, a float8, b float8, c float8, y float8); " +
    "CREATE TABLE public.i16_chain(p float8, q float8, r float8, y float8); INSERT INTO public.i16_pairs VALUES " +
    pairs.map(r => s"(${r._1}, '${r._2}', ${r._3}, ${r._4}, ${r._5}, ${r._6})").mkString(",") +
    "; INSERT INTO public.i16_chain VALUES " + chain.map(_.productIterator.mkString("(", ",", ")")).mkString(","))
  finally connection.close()

  private def filter(db: Boolean, input: String, values: (String, String)*): TabularDataset =
    // The replace turns the HD signature's class name into its DB counterpart. DB runs read the
    // i16_ table and write i16_<input>_out, while file runs read the CSV and write into the
    // temporary directory.
    Host.run(classOf[CorrelationFilterHDSignature].getName.replace("HD", if (db) "DB" else "HD"),
      Seq(if (db) "public.i16_" + input else csv(input)), Map("dependentColumn" -> "y", "correlationThreshold" -> "0.9",
        if (db) "outputTable" -> s"i16_${input}_out" else "outputDirectory" -> dir.toString) ++ values)
      .output.asInstanceOf[TabularDataset]

  private def kept(db: Boolean, input: String, values: (String, String)*): Seq[String] =
    filter(db, input, values: _*).tabularSchema.getDefinedColumns.map(_.columnName)

  @Test def dbKeepsTheColumnMoreCorrelatedWithTheDependent(): Unit = {
    // Passthrough keeps id and name although they are not filtered. b goes because a, nearly its
    // copy, correlates more with y.
    val output = filter(db = true, "pairs", "columnsToFilter" -> "a,b,c", "passthrough" -> "Yes")
    assertEquals(Seq("id", "name", "a", "c", "y"), output.tabularSchema.getDefinedColumns.map(_.columnName))
    // The addendum is a list of rows, each starting with a column name. The row for b has Removed
    // and the column that removed it, a, in cells 2 and 3.
    val info = output.addendum(CorrelationFilterUtil.CORRELATION_ADDENDUM_KEY).asInstanceOf[java.util.List[java.util.List[String]]]
    assertEquals(Seq("a", "b", "c"), info.asScala.map(_.get(0)))
    assertEquals(Seq("Removed", "a"), info.get(1).asScala.slice(2, 4))
    try {
      // The first call already created i16_pairs_out, so with dropIfExists set to No this second
      // run must fail rather than replace it.
      filter(db = true, "pairs", "columnsToFilter" -> "a,b,c", "dropIfExists" -> "No")
      fail("an existing output was replaced")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.startsWith("Output table or view already exists."))
    }
  }

  @Test def hdKeepsTheColumnMoreCorrelatedWithTheDependent(): Unit =
    for (method <- Seq("Pearson", "Spearman"))
      // Both correlation types must reach the same choice on this data.
      assertEquals(Seq("a", "c", "y"), kept(db = false, "pairs", "columnsToFilter" -> "a,b,c", "correlationType" -> method))

  /** p removes q; q, once removed, removes nothing, so r stays although corr(q, r) is past the threshold. */
  @Test def aRemovedColumnRemovesNoOther(): Unit =
    // Columns are listed r, q, p, yet the output keeps the input's column order.
    for (db <- Seq(true, false)) assertEquals(Seq("p", "r", "y"), kept(db, "chain", "columnsToFilter" -> "r,q,p"))

  /** With a and c, the last pass finds both live at once: the limit still holds. */
  @Test def theColumnLimitKeepsTheStrongest(): Unit =
    for (db <- Seq(true, false)) {
      for ((limit, columns) <- Seq("1" -> Seq("p", "y"), "2" -> Seq("p", "r", "y")))
        // A limit of 1 leaves only p. A limit of 2 adds r, giving the same set as the run without
        // a limit.
        assertEquals(columns, kept(db, "chain", "columnsToFilter" -> "p,q,r", "columnLimit" -> limit))
      // On pairs, c and a both pass the correlation check, so the limit alone decides and keeps a.
      assertEquals(Seq("a", "y"), kept(db, "pairs", "columnsToFilter" -> "c,a", "columnLimit" -> "1"))
    }
}
