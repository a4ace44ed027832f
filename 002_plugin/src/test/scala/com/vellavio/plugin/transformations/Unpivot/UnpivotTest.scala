/*
 * Checks the unpivot operator four ways: on a delimited file, on a database table written as a
 * view, on date columns through the Spark job directly, and through the output schema alone. Each
 * case turns the chosen columns into one row per input row and column. That row holds the column
 * name and its value beside the untouched columns.
 */
package com.vellavio.plugin.transformations.Unpivot

import java.nio.file.Files
import java.sql.{Date, Timestamp}

import com.vellavio.host.{Host, Settings}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class UnpivotTest {
  /**
   * Rows of id, name, variable and value in sorted order. The null marks the one cell left empty
   * in the database table.
   */
  private val expected = Seq("1,ann,q1,1.5", "1,ann,q2,2.0", "1,ann,q3,3.0", "2,bob,q1,4.0", "2,bob,q2,null", "2,bob,q3,6.5")

  @Test def unpivotsAFileDataset(): Unit = {
    val dir = Files.createTempDirectory("unpivot")
    val csv = dir.resolve("wide.csv")
    // q2 is Int while q1 and q3 are Double, so the value column is Double and 2 and 5 come back as
    // 2.0 and 5.0.
    Files.write(csv, "id:Int,name:String,q1:Double,q2:Int,q3:Double\n1,ann,1.5,2,3\n2,bob,4,5,6.5\n".getBytes)
    val output = Host.run(classOf[UnpivotSignature].getName, Seq(csv.toString),
      Map("columnsToUnpivot" -> "q1,q2,q3", "outputDirectory" -> dir.toString)).output.asInstanceOf[HdfsTabularDataset]
    val utils = new SparkRuntimeUtils(Host.sparkContext)
    // Joining each row with commas and sorting makes the comparison independent of partition
    // order.
    val rows = utils.getDataFrame(output).collect().map(_.mkString(",")).sorted
    // The file has 5 where the table has null, hence the replace.
    assertEquals(expected.map(_.replace("null", "5.0")), rows.toSeq)
    // the delimiter a caller passes is the one written
    new UnpivotJob().saveResults(utils.getDataFrame(output), utils, "CSV", dir.resolve("piped").toString,
      true, None, Map(), TSVAttributes('|', '\\', '"', containsHeader = false, ""))
    // Only the part- files hold data rows; their text is joined so one pipe-delimited row can be
    // searched for.
    val text = dir.resolve("piped").toFile.listFiles.filter(_.getName.startsWith("part-"))
      .map(file => new String(Files.readAllBytes(file.toPath))).mkString
    assertTrue(text, text.contains("1|ann|q1|1.5"))
  }

  /** PostgreSQL's side-by-side unnest pairs each name with its value and keeps nulls; as a view too. */
  @Test def unpivotsATableIntoAView(): Unit = {
    val connection = Settings.connect()
    val statement = connection.createStatement()
    try {
      // The view is dropped before its table because PostgreSQL refuses to drop a table that a
      // view depends on without CASCADE.
      statement.execute("DROP VIEW IF EXISTS public.i17_long; DROP TABLE IF EXISTS public.i17_wide; " +
        "CREATE TABLE public.i17_wide(id int, name text, q1 float8, q2 float8, q3 float8); " +
        "INSERT INTO public.i17_wide VALUES (1, 'ann', 1.5, 2, 3), (2, 'bob', 4, NULL, 6.5)")
      Host.run(classOf[UnpivotDBSignature].getName, Seq("public.i17_wide"), Map("columnsToUnpivot" -> "q1,q2,q3",
        "outputTable" -> "i17_long", "outputType" -> "VIEW"))
      // The subquery adds the relkind of i17_long from pg_class to every row; PostgreSQL marks a
      // view with v.
      val result = statement.executeQuery("SELECT l.*, (SELECT relkind FROM pg_class WHERE relname = 'i17_long') " +
        "FROM public.i17_long l ORDER BY 1, 3")
      var rows = Vector[String]()
      // Each row becomes its four columns joined by commas, then a slash and the relkind.
      // getString on a SQL null gives null, which mkString writes as the text null.
      while (result.next()) rows :+= (1 to 4).map(result.getString).mkString(",") + "/" + result.getString(5)
      // PostgreSQL prints the float8 values 2 and 4 without a fraction, so the .0 suffixes are
      // dropped from the expected rows.
      assertEquals(expected.map(_.replace(".0", "") + "/v"), rows)
    } finally connection.close()
  }

  /** Dates that are not timestamps keep their value, as the timestamp of their midnight. */
  @Test def unpivotsDatesAsTimestamps(): Unit = {
    val sc = Host.sparkContext
    val frame = SQLContext.getOrCreate(sc).createDataFrame(sc.parallelize(Seq(Row(1, Date.valueOf("2026-12-01"),
      Date.valueOf("2026-12-15")))), StructType(Seq(StructField("id", IntegerType), StructField("d", DateType),
      StructField("e", DateType))))
    // Parameters are built by hand from an array of columns, the names of the two new columns,
    // operator info and an input name.
    val params = new OperatorParameters(Map("columnsToUnpivot" -> Array("d", "e"), "variableColumnName" -> "var",
      "valueColumnName" -> "val"), OperatorInfo("u", "Unpivot"), "in")
    // The job requires a listener, but the test checks only the frame, so this one ignores every
    // message.
    val listener = new OperatorListener { def notifyMessage(m: String): Unit = (); def notifyError(m: String): Unit = () }
    val (result, _) = new UnpivotJob().transformWithAddendum(params, frame, new SparkRuntimeUtils(sc), listener)
    // The value is the third column, after id and var.
    assertEquals(Seq(Timestamp.valueOf("2026-12-01 00:00:00"), Timestamp.valueOf("2026-12-15 00:00:00")),
      result.collect().map(_.get(2)).toSeq)
  }

  /** The value column is Double for numbers only, DateTime for dates only and text otherwise. */
  @Test def valueTypeFollowsTheUnpivotedColumns(): Unit = {
    val schema = TabularSchema(Seq(ColumnDef("id", ColumnType.Int), ColumnDef("n", ColumnType.Long),
      ColumnDef("x", ColumnType.Float), ColumnDef("s", ColumnType.String), ColumnDef("d", ColumnType.DateTime),
      ColumnDef("e", ColumnType.DateTime)))
    // Builds parameters for the given columns and returns the output column names with the type of
    // the last column, the value column.
    def valueType(columns: String*): (Seq[String], ColumnType.TypeValue) = {
      val params = new OperatorParameters(Map("columnsToUnpivot" -> columns.toArray, "variableColumnName" -> "var",
        "valueColumnName" -> "val"), OperatorInfo("u", "Unpivot"), "in")
      val defs = UnpivotOutputSchema.getColumnDefs(params, schema)
      (defs.map(_.columnName), defs.last.columnType)
    }
    // Long and Float together still give Double. The unpivoted columns leave the schema and the
    // two new ones are appended after the rest.
    assertEquals((Seq("id", "s", "d", "e", "var", "val"), ColumnType.Double), valueType("x", "n"))
    assertEquals(ColumnType.DateTime, valueType("d", "e")._2)
    // A number mixed with a date falls back to String.
    assertEquals(ColumnType.String, valueType("n", "d")._2)
    assertEquals(ColumnType.String, valueType("s", "x")._2)
  }
}
