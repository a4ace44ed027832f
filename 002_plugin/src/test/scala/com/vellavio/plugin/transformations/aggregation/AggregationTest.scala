/*
 * Runs the aggregation operator on eight rows in stores A and B, one with an empty price, and
 * checks column names, values and a parameter check. run always writes into the temporary
 * directory. Because the + comes after toMap, outputDirectory overrides anything the caller
 * passes.
 */
package com.vellavio.plugin.transformations.aggregation

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class AggregationTest {
  private val signature = classOf[AggregationSignature].getName
  private val dir = Files.createTempDirectory("aggregation")
  private val csv = dir.resolve("in.csv")
  Files.write(csv, ("store:String,qty:Int,price:Double\n" +
    "A,1,1.5\nA,2,2.5\nA,3,2.0\nA,10,4.0\nB,5,1.0\nB,7,3.0\nB,7,\nB,7,2.0\n").getBytes)

  private def run(values: (String, String)*): (HdfsTabularDataset, Array[Row]) = {
    val output = Host.run(signature, Seq(csv.toString), values.toMap + ("outputDirectory" -> dir.toString))
      .output.asInstanceOf[HdfsTabularDataset]
    (output, new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output).collect())
  }

  /** Group A has four rows (even count: the median is the mean of the middle two), B three once its null row is gone. */
  @Test def aggregatesEachGroupWithExactMedians(): Unit = {
    val (output, rows) = run("groupBy" -> "store", "min" -> "qty", "max" -> "price", "sum" -> "qty,price",
      "mean" -> "price", "variance" -> "price", "sd" -> "price", "distinct" -> "qty", "median" -> "price")
    assertEquals(Seq("store", "group_size", "qty_min", "price_max", "qty_sum", "price_sum", "price_mean", "price_var",
      "price_sd", "qty_distinct", "price_median"), output.tabularSchema.getDefinedColumns.map(_.columnName))
    // Maps each store to its values after the store column, in output column order.
    val byStore = rows.map(r => r.getString(0) -> r.toSeq.tail).toMap
    // For A, qty is 1, 2, 3, 10 and prices are 1.5, 2.5, 2.0, 4.0. The mean 2.5 gives squared
    // deviations 1, 0, 0.25, 2.25, so the sample variance is 3.5 / 3. The median is (2.0 + 2.5) /
    // 2 = 2.25.
    assertEquals(Seq(4L, 1, 4.0, 16, 10.0, 2.5, 3.5 / 3, math.sqrt(3.5 / 3), 4L, 2.25), byStore("A"))
    // For B, the row without a price is gone from every aggregate, qty included. qty 5, 7, 7 sums
    // to 19 with two distinct values, and prices 1, 3, 2 give mean 2, variance 1 and median 2.0.
    assertEquals(Seq(3L, 5, 3.0, 19, 6.0, 2.0, 1.0, 1.0, 2L, 2.0), byStore("B"))
  }

  /** Without groups the medians are appended to the one row of aggregates; rows with nulls are counted and written. */
  @Test def aggregatesTheWholeDataWithPrefixNames(): Unit = {
    val (output, rows) = run("sum" -> "price", "distinct" -> "store", "median" -> "qty,price", "colFormat" -> "prefix",
      "badDataReport" -> "Write All Null Rows to File")
    assertEquals(Seq("group_size", "sum_price", "distinct_store", "median_qty", "median_price"),
      output.tabularSchema.getDefinedColumns.map(_.columnName))
    // Seven rows remain. Sorted qty 1, 2, 3, 5, 7, 7, 10 has median 5, kept as an Int, and the
    // prices sum to 16 with median 2.0.
    assertEquals(Seq(Row(7L, 16.0, 2L, 5, 2.0)), rows.toSeq)
    assertTrue(output.addendum.toString.contains("Rows removed due to null values: 1"))
  }

  @Test def refusesAnAggregatedColumnThatIsAlsoGroupedBy(): Unit = {
    try {
      run("groupBy" -> "store,qty", "sum" -> "qty,price")
      fail("an aggregated group-by column was accepted")
    } catch {
      case HostError(message) => assertTrue(message, message.contains("sum includes columns in group by: qty"))
    }
  }
}
