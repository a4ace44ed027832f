/*
 * Runs the multi-column sort operator on seven rows and checks both the order it produces and its
 * parameter checks. One row has an empty salary, so only six rows come back. Those rows are
 * numbered by a Long row index in the fifth column.
 */
package com.vellavio.plugin.transformations.SortByMultipleColumns

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.junit.Assert._
import org.junit.Test

class SortByMultipleColumnsTest {
  private val signature = classOf[SortByMultipleColumnsSignature].getName
  private val dir = Files.createTempDirectory("sort")
  private val csv = dir.resolve("in.csv")
  Files.write(csv, ("name:String,dept:String,salary:Double,age:Int\n" +
    "ann,b,100,30\nbob,a,200,40\ncid,b,300,25\ndan,a,200,35\neve,a,,22\nfay,b,100,28\ngus,a,200,35\n").getBytes)

  /** Ascending dept, descending salary, then ascending age; ties on all three keep any order between them. */
  @Test def sortsByEachColumnInItsOrderAndNumbersTheRows(): Unit = {
    val output = Host.run(signature, Seq(csv.toString), Map("columnToSortBy1" -> "dept", "columnToSortBy2" -> "salary",
      "sortOrder2" -> "Descending", "columnToSortBy3" -> "age", "createRowIndex" -> "Yes",
      "outputDirectory" -> dir.toString)).output.asInstanceOf[HdfsTabularDataset]
    // Collected rows carry no order, so they are put back in order by the row index before
    // comparing.
    val rows = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect().sortBy(_.getLong(4))
    assertEquals(Seq(1L, 2L, 3L, 4L, 5L, 6L), rows.map(_.getLong(4)).toSeq)
    // The two merged name pairs may come in either order in this check; the age check below still
    // fixes each position.
    assertEquals(Seq("dan,gus", "dan,gus", "bob", "cid", "ann,fay", "ann,fay"),
      rows.map(_.getString(0)).map(n => if (Set("dan", "gus")(n)) "dan,gus" else if (Set("ann", "fay")(n)) "ann,fay" else n).toSeq)
    // In dept a every salary is 200, so age decides: 35, 35, 40. In dept b the 300 comes first,
    // then the two 100s by age, 28 before 30.
    assertEquals(Seq(35, 35, 40, 25, 28, 30), rows.map(_.getInt(3)).toSeq)
    assertTrue(output.addendum.toString.contains("Rows removed due to null values in the sort columns: 1"))
  }

  @Test def refusesATertiaryColumnWithoutASecondary(): Unit = {
    try {
      Host.run(signature, Seq(csv.toString), Map("columnToSortBy1" -> "dept", "columnToSortBy3" -> "age"))
      fail("a tertiary column without a secondary one was accepted")
    } catch {
      case HostError(message) => assertTrue(message, message.contains("tertiary sort column"))
    }
  }
}
