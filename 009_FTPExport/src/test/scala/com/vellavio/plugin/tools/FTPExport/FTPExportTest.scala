/*
 * Exports one database table through the FTP export operator to local FTP and SFTP servers, then
 * reads the files back from the servers' shared root folder. The companion object starts each
 * server lazily on first use and creates the table when it is first initialized. It also provides
 * intercept for runs that must fail.
 */
package com.vellavio.plugin.tools.FTPExport

import java.io.File
import java.nio.file.Files

import com.vellavio.host.{Host, Settings}
import com.vellavio.plugin.tools.FTPExport.FTPExportConstants._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Exports public.i11_export to real FTP and SFTP servers on 127.0.0.1; their root is a temp folder. */
class FTPExportTest {
  import FTPExportTest._

  /**
   * Host, user and password are fixed here, and later pairs override them, as the wrong password
   * below does.
   */
  private def export(values: (String, String)*) = Host.run(classOf[FTPExportSignature].getName, Seq("public.i11_export"),
    Map(hostNameKey -> "127.0.0.1", userKey -> "demo", passwordKey -> "secret") ++ values)

  private def lines(path: String) = Files.readAllLines(new File(home, path).toPath).asScala

  @Test def ftpWritesHeaderDelimiterAndQualifiedRows(): Unit = {
    export(portKey -> ftpPort.toString, outputDirKey -> "/ftp/", outputNameKey -> "t.csv", delimKey -> pipeStr,
      txtQualifierKey -> doubleQuotesStr)
    // With a pipe delimiter and a double-quote qualifier, values holding a comma, a quote or a
    // pipe are quoted, with inner quotes doubled; the SQL NULL is written as null.
    assertEquals(Seq("id|name|score", "1|Ann|3.5", "2|\"Bo, Jr.\"|4", "3|\"Cy \"\"the\"\" Kid\"|null",
      "4|\"Pipe|Co\"|1"), lines("ftp/t.csv"))
    val error = intercept(export(portKey -> ftpPort.toString, passwordKey -> "wrong", outputDirKey -> "/denied"))
    assertTrue(error, error.contains("Cannot create directory  /denied on FTP Server"))
  }

  @Test def sftpWritesTheRowsAndKeepsAnExistingFileWithoutOverwrite(): Unit = {
    val sftp = Seq(serverProtocolKey -> sftpStr, portKey -> sftpServer.getPort.toString, outputDirKey -> "/sftp",
      outputNameKey -> "t.tsv", delimKey -> tabStr)
    export(sftp: _*)
    val written = Seq("id\tname\tscore", "1\tAnn\t3.5", "2\tBo, Jr.\t4", "3\tCy \"the\" Kid\tnull", "4\tPipe|Co\t1")
    assertEquals(written, lines("sftp/t.tsv"))
    Files.write(new File(home, "sftp/t.tsv").toPath, "old".getBytes)
    // With overwrite off, the run refuses the existing file and leaves the content written just
    // before it.
    val error = intercept(export(sftp :+ (overwriteParameterKey -> falseStr): _*))
    assertTrue(error, error.contains("Output path /sftp/t.tsv already exists"))
    assertEquals(Seq("old"), lines("sftp/t.tsv"))
  }

  @Test def tableOverTheConfiguredMaxRowsIsRefusedBeforeAnythingIsWritten(): Unit = {
    // The row limit is read from this system property, and 2 is below the table's 4 rows; finally
    // clears it so later tests are not limited.
    System.setProperty("custom_operator." + co_config_ftp_max_rows_db_table, "2")
    try {
      val error = intercept(export(portKey -> ftpPort.toString, outputDirKey -> "/refused"))
      assertTrue(error, error.contains("too large to be exported") && error.contains("Max number of rows is 2 rows"))
      assertFalse(new File(home, "refused").exists)
    } finally System.clearProperty("custom_operator." + co_config_ftp_max_rows_db_table)
  }

  @Test def outputDirectoryAndPath(): Unit = {
    // cleanDirPath trims spaces and a trailing slash but keeps the root, and getOutputPath joins
    // the parts without doubling the slash.
    assertEquals("/", FTPExportUtils.cleanDirPath(" / "))
    assertEquals("/a/b", FTPExportUtils.cleanDirPath("/a/b/"))
    assertEquals("/a", FTPExportUtils.cleanDirPath("/a"))
    assertEquals("/f.csv", FTPExportUtils.getOutputPath("/", "f.csv"))
    assertEquals("/a/f.csv", FTPExportUtils.getOutputPath("/a", "f.csv"))
  }
}

object FTPExportTest {
  val home: File = Files.createTempDirectory("i11_ftp").toFile
  /**
   * Port 0 lets the server take a free port, and lazy starts each server once, only when a test
   * first needs it.
   */
  lazy val ftpPort: Int = FTPServers.startFtp(0, "demo", "secret", home)._2
  lazy val sftpServer = FTPServers.startSftp(0, "demo", "secret", home)

  /**
   * Runs when the object is first initialized, which in each exporting test happens while the
   * export's arguments are built, so the table exists before the export runs.
   */
  private val table = {
    val connection = Settings.connect()
    try connection.createStatement().execute("DROP TABLE IF EXISTS public.i11_export; " +
      "CREATE TABLE public.i11_export(id int, name text, score float8); " +
      "INSERT INTO public.i11_export VALUES (1, 'Ann', 3.5), (2, 'Bo, Jr.', 4), (3, 'Cy \"the\" Kid', NULL), (4, 'Pipe|Co', 1)")
    finally connection.close()
  }

  /**
   * fail throws AssertionError, an Error that case e: Exception does not catch, so a run that
   * succeeds fails the test.
   */
  def intercept(run: => Any): String = try { run; fail("the export went through"); "" } catch {
    case e: Exception => e.getMessage
  }
}
