/*
 * Checks the text-cleaning operator three ways: a whole run through Host.run on a small CSV file,
 * a direct call of TextCleaningJob.transformWithAddendum on a DataFrame that holds a null, and
 * single rules taken from TextCleaningJob.chosenSteps and applied to plain strings. The parameters
 * helper supplies the stop length and case values, so each rule test sets only the step it checks.
 */
package com.vellavio.plugin.transformations.TextCleaning

import java.nio.file.Files

import com.vellavio.host.Host
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorInfo}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import com.vellavio.plugin.transformations.TextCleaning.TextCleaningUtils._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test

class TextCleaningTest {
  private val sparkUtils = new SparkRuntimeUtils(Host.sparkContext)

  /**
   * Writes a header of name:Type entries and two rows, so code and note are text and qty is
   * Double. The operator writes into the same temp directory, and the collected rows and the
   * summary addendum come back together.
   */
  private def runOnCsv(values: (String, String)*): (Seq[Row], String) = {
    val dir = Files.createTempDirectory("textcleaning")
    val csv = dir.resolve("in.csv")
    Files.write(csv, "code:String,note:String,qty:Double\n  ab-12 ,Some Note,1.5\nCD-3,x,2\n".getBytes)
    val output = Host.run(classOf[TextCleaningSignature].getName, Seq(csv.toString),
      Map("outputDirectory" -> dir.toString) ++ values).output.asInstanceOf[HdfsTabularDataset]
    (sparkUtils.getDataFrame(output).collect().toSeq, output.addendum("summary").toString)
  }

  @Test def cleansEveryTextColumnAndLeavesNumbers(): Unit = {
    // Both trimming and lower casing touch only code and note. The qty value 2 from the CSV comes
    // back as 2.0, and the addendum must name both text columns.
    val (rows, addendum) = runOnCsv(rmvSpacesID -> "Both", castID -> "Lower Case")
    assertEquals(Seq(Row("ab-12", "some note", 1.5), Row("cd-3", "x", 2.0)), rows)
    assertTrue(addendum, addendum.contains("Applied to code, note") && addendum.contains("5 - Cast to lower case"))
  }

  @Test def noStepGivesTheInput(): Unit =
    // With only a column chosen and no step, the leading and trailing spaces of '  ab-12 ' survive
    // unchanged.
    assertEquals(Seq(Row("  ab-12 ", "Some Note", 1.5), Row("CD-3", "x", 2.0)), runOnCsv(columnsID -> "code")._1)

  @Test def nullStaysNull(): Unit = {
    val input = sparkUtils.sqlContext.createDataFrame(Host.sparkContext.parallelize(Seq(Row(null), Row("b"))),
      StructType(Seq(StructField("t", StringType))))
    val listener = new OperatorListener {
      def notifyMessage(message: String): Unit = ()
      def notifyError(message: String): Unit = ()
    }
    // End concatenation with '!' turns 'b' into 'b!' and leaves the null row as null.
    val (result, _) = new TextCleaningJob().transformWithAddendum(
      parameters(columnsID -> Array("t"), concatID -> "End", concatCharsID -> "!"), input, sparkUtils, listener)
    assertEquals(Seq(Row(null), Row("b!")), result.collect().toSeq)
  }

  private def parameters(values: (String, AnyRef)*) =
    // The given values come after the defaults in the ++, so they override the stop length of -1
    // and the Yes for case.
    new OperatorParameters(Map[String, AnyRef](stopLengthID -> "-1", replaceCaseID -> "Yes") ++ values,
      OperatorInfo("id", "Text Cleaning"), "in")

  private def clean(values: (String, String)*)(texts: String*): Seq[String] = {
    // Keeps only the rule of each chosen step and applies the rules in the order chosenSteps gives
    // them, each one to the previous result.
    val rules = TextCleaningJob.chosenSteps(parameters(values: _*)).map(_._2)
    texts.map(text => rules.foldLeft(text)((t, rule) => rule(t)))
  }

  @Test def trimsGivenCharactersOrSpaces(): Unit = {
    // Leading trimming drops any run of '-' and '*' from the front only: '*-ab-*' gives 'ab-*'.
    assertEquals(Seq("ab-*", "b"), clean(rmvSpacesID -> "Leading", trimCharsID -> "-*")("*-ab-*", "--b"))
    assertEquals(Seq("-*ab"), clean(rmvSpacesID -> "Trailing", trimCharsID -> "-*")("-*ab-*"))
    assertEquals(Seq("a b", ""), clean(rmvSpacesID -> "Both")("  a b ", "   "))
  }

  @Test def concatenatesOnceOrUpToTheLength(): Unit = {
    assertEquals(Seq("abx"), clean(concatID -> "Start", concatCharsID -> "ab")("x"))
    // With a stop length of 5, the characters repeat and are cut at that length: 'x' gives 'xabab'
    // and 'xy' gives 'xyaba'. 'toolong' is already 7 characters long, so it is left as it is.
    assertEquals(Seq("xabab", "xyaba", "toolong"),
      clean(concatID -> "End", concatCharsID -> "ab", stopLengthID -> "5")("x", "xy", "toolong"))
  }

  @Test def replacesFirstOrAllMatches(): Unit = {
    assertEquals(Seq("_-a1"), clean(replaceID -> "First Occurrence", replaceRegexID -> "a\\d", replaceStrID -> "_")("a1-a1"))
    // A replaceCaseID of No also matches 'A1'; the default Yes leaves it alone, as the next
    // assertion shows.
    assertEquals(Seq("_-_"), clean(replaceID -> "All Occurrences", replaceRegexID -> "a\\d", replaceStrID -> "_",
      replaceCaseID -> "No")("A1-a1"))
    assertEquals(Seq("A1-_"), clean(replaceID -> "All Occurrences", replaceRegexID -> "a\\d", replaceStrID -> "_")("A1-a1"))
  }

  @Test def extractsByPatternOrIndex(): Unit = {
    val mail = "jo@mail.com"
    // The included form keeps both delimiters, and a text that lacks them gives an empty string.
    assertEquals(Seq("@mail.", ""), clean(substringID -> "By Pattern (included)", substringLeft -> "@",
      substringRight -> ".")(mail, "nobody"))
    assertEquals(Seq("mail.com"), clean(substringID -> "By Pattern (not included)", substringLeft -> "@")(mail))
    assertEquals(Seq("@ma", "c"), clean(substringID -> "By Index", substringLeft -> "2", substringRight -> "5")(mail, "abc"))
  }

  @Test def castsAndSorts(): Unit = {
    assertEquals(Seq("ABC D"), clean(castID -> "Upper Case")("aBc d"))
    // Word sorting puts 'Beta' before 'alpha', so capitals come first, and the double space leaves
    // a single one.
    assertEquals(Seq("Beta alpha gamma"), clean(sortID -> "Word")("gamma  alpha Beta"))
    assertEquals(Seq("abc"), clean(sortID -> "Letter")("cab"))
  }
}
