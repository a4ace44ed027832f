/*
 * Runs the numeric-to-text operator on three rows with empty cells and checks the output schema
 * and the raw written lines.
 */
package com.vellavio.plugin.transformations.numericToText

import java.nio.file.Files

import com.vellavio.host.Host
import com.vellavio.plugin.core.io.HdfsTabularDataset
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class NumericToTextTest {
  @Test def makesTheChosenNumericColumnsTextAndWritesNullsEmpty(): Unit = {
    val dir = Files.createTempDirectory("numericToText")
    val csv = dir.resolve("in.csv")
    Files.write(csv, "id:Int,name:String,score:Double,visits:Long\n1,ann,2.5,10\n2,bob,,20\n3,,7.0,\n".getBytes)
    val output = Host.run(classOf[NumericToTextSignature].getName, Seq(csv.toString),
      Map("columns_selected" -> "score,visits", "outputDirectory" -> dir.toString)).output.asInstanceOf[HdfsTabularDataset]
    assertEquals("id:Int, name:String, score:String, visits:String",
      output.tabularSchema.getDefinedColumns.map(c => c.columnName + ":" + c.columnType.name).mkString(", "))
    // Lines are read straight from the part- files, sorted by name, so the check sees the text as
    // written rather than as Spark parses it back.
    val written = new java.io.File(output.path).listFiles.filter(_.getName.startsWith("part-")).sortBy(_.getName)
      .flatMap(f => Source.fromFile(f).getLines()).toSeq
    // Numbers keep their written form, such as 2.5 and 7.0, and nulls become empty fields.
    assertEquals(Seq("1,ann,2.5,10", "2,bob,,20", "3,,7.0,"), written)
  }
}
