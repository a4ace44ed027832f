/*
 * Runs the transpose operator on small CSV texts and checks the column names and rows it produces,
 * plus the errors for unusable headers. Each CSV text goes to its own temporary file. transpose
 * returns the output's column names with its collected rows.
 */
package com.vellavio.plugin.transformations.transpose

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class TransposeTest {
  private val signature = classOf[TransposeSignature].getName
  private val dir = Files.createTempDirectory("transpose")

  private def transpose(content: String, values: (String, String)*): (Seq[String], Seq[Row]) = {
    val csv = Files.createTempFile(dir, "in", ".csv")
    Files.write(csv, content.getBytes)
    val output = Host.run(signature, Seq(csv.toString), values.toMap + ("outputDirectory" -> dir.toString))
      .output.asInstanceOf[HdfsTabularDataset]
    val frame = new SparkRuntimeUtils(Host.sparkContext).getDataFrame(output)
    (frame.columns.toSeq, frame.collect().toSeq)
  }

  /**
   * Three rows over three columns; the last row leaves mar empty.
   */
  private val temperatures = "city:String,jan:Double,mar:Int\nParis,3.5,9\nSão Paulo,25.0,24\n3 rivers,-4.0,\n"

  @Test def turnsRowsIntoDefaultNamedColumns(): Unit = {
    val (names, rows) = transpose(temperatures)
    // With no header column chosen, the four columns cover the field names plus one per input row.
    assertEquals(Seq("Column1", "Column2", "Column3", "Column4"), names)
    // Each input column becomes a row of text: first its name, then its values. The empty cell
    // stays null.
    assertEquals(Seq(Row("city", "Paris", "São Paulo", "3 rivers"), Row("jan", "3.5", "25.0", "-4.0"),
      Row("mar", "9", "24", null)), rows)
  }

  /** Header values lose accents and other characters and start with a letter; numeric rows stay numbers. */
  @Test def namesColumnsFromTheCleanedHeaderValues(): Unit = {
    val (names, rows) = transpose(temperatures, "new_header" -> "city", "new_name_1st_col" -> "month")
    assertEquals(Seq("month", "Paris", "Sao_Paulo", "a3_rivers"), names)
    // The city row becomes the header, so the first row is jan, with Double values.
    assertEquals(Row("jan", 3.5, 25.0, -4.0), rows.head)
    // The Int column mar comes back as Doubles. Its empty third value lies beyond take(3).
    assertEquals(Seq("mar", 9.0, 24.0), rows(1).toSeq.take(3))
  }

  @Test def failsOnHeaderValuesThatCollideOrAreEmptyOnceCleaned(): Unit = {
    try {
      // a b and a-b must collide once cleaned, so the run fails on duplicated values.
      transpose("code:String,n:Int\na b,1\na-b,2\n", "new_header" -> "code")
      fail("two columns of one name were made")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("duplicated values"))
    }
    try {
      new TransposeJob().columnizeValue("")
      fail("an empty header value named a column")
    } catch {
      case e: OperatorFailedException => assertTrue(e.getMessage, e.getMessage.contains("can't be used in header"))
    }
  }

  @Test def refusesItsOnlyColumnAsHeader(): Unit = {
    try {
      // Once the header column is taken, a one-column file has nothing left to transpose.
      transpose("code:String\nx\n", "new_header" -> "code")
      fail("the only column was accepted as header")
    } catch {
      case HostError(message) => assertTrue(message, message.contains("can't transpose a single column"))
    }
  }
}
