package com.vellavio.plugin.tools.FTPExport

/**
 * This operator is used to export DB table as a CSV file to a FTP server.
 */

import java.io.{BufferedOutputStream, File, FileOutputStream}

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.db.{DBExecutionContext, DBRuntime}
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.IONoneDefault
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.utils.AddendumWriter
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.icon.{Square, OperatorIcon}
import org.apache.commons.dbutils.DbUtils
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringEscapeUtils

import scala.util.Try

object FTPExportConstants {
  // Parameter keys
  val serverProtocolKey = "serverProtocolKey"
  val hostNameKey = "hostNameKey"
  val userKey = "userKey"
  val portKey = "portKey"
  val passwordKey = "passwordKey"
  val accountKey = "accountKey"
  val delimKey = "delimKey"
  val txtQualifierKey = "txtQualifierKey"
  val outputDirKey = "outputDirKey"
  val outputNameKey = "outputNameKey"
  val overwriteParameterKey = "overwriteParameterKey"

  // Parameter options
  val ftpStr = "FTP"
  val sftpStr = "SFTP"
  val trueStr = "true"
  val falseStr = "false"
  val yesStr = "Yes"
  val noStr = "No"
  val commaStr = "Comma"
  val pipeStr = "Pipe"
  val tildeStr = "Tilde"
  val tabStr = "Tab"
  val noneStr = "None"
  val doubleQuotesStr = "Double Quotes"

  // Configuration entry for the maximum number of input rows, and its fallback value
  val co_config_ftp_max_rows_db_table = "ftp_export.db_table_max_rows"
  /**
   * Applies when ftp_export.db_table_max_rows is absent or not an integer.
   */
  val defaultMaxInputRows = 3000000
}

class FTPExportSignature extends OperatorSignature[FTPExportGUINode, FTPExportRuntime]{

  def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      "Export to FTP (DB)",
      OperatorCategories.TOOLS,
      Some("Alpine Data"),
      1,
      None,
      Some(OperatorIcon("exportToFTP",Square)),
      Some("A <b>Tool Operator</b> that converts a DB table to a CSV file and export it to an (S)FTP Server.")
    )
  }
}

/**
 * Takes a DBTable and produces no data, only a summary addendum.
 */
class FTPExportGUINode extends OperatorGUINode[DBTable, IONone]{

  /**
    * This function is called when the operator is dragged onto the workflow, and is used to specify the
    * initial custom GUI that will appear in the operator dialog box.
    *
    * @param operatorDialog               The operator dialog to be customized
    * @param operatorDataSourceManager    Manager for the input sources
    * @param operatorSchemaManager        Manager for the input schemas
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // FTP Server Prototol
    operatorDialog.addRadioButtons(
      id = FTPExportConstants.serverProtocolKey,
      label= "FTP Server Protocol",
      options = Seq(FTPExportConstants.ftpStr, FTPExportConstants.sftpStr),
      defaultSelection = FTPExportConstants.ftpStr)

    // Server hostname
    operatorDialog.addStringBox(
      id = FTPExportConstants.hostNameKey,
      label = "FTP Server Hostname",
      defaultValue = "hostname",
      regex = "(.*)+",
      required = true)

    // PORT #
    operatorDialog.addIntegerBox(
      id = FTPExportConstants.portKey,
      label = "FTP Server Port",
      lowerBound = 0,
      upperBound = 99999,
      defaultValue = 0
    )

    // User name
    operatorDialog.addStringBox(FTPExportConstants.userKey,
      label = "Username",
      regex = ".*",
      defaultValue = "my_username",required = true)

    // User password
    operatorDialog.addPasswordBox(
      id = FTPExportConstants.passwordKey,
      label = "Password",
      regex = ".*",
      required = true)

    // User account
    operatorDialog.addPasswordBox(
      id = FTPExportConstants.accountKey,
      label = "Account (FTP only)",
      regex = ".*",
      required = false)


    // Delimiter options
    operatorDialog.addDropdownBox(
      id = FTPExportConstants.delimKey,
      label = "Delimiter",
      Seq(FTPExportConstants.commaStr, FTPExportConstants.tabStr, FTPExportConstants.pipeStr, FTPExportConstants.tildeStr),
      defaultSelection = FTPExportConstants.commaStr
    )

    // Text Qualifier
    operatorDialog.addRadioButtons(
      id = FTPExportConstants.txtQualifierKey,
      label = "Text Qualifier",
      Seq(FTPExportConstants.noneStr, FTPExportConstants.doubleQuotesStr),
      defaultSelection = FTPExportConstants.noneStr
    )

    // Output Dir
    operatorDialog.addStringBox(
      id = FTPExportConstants.outputDirKey,
      label = "Output Directory",
      regex = "^/.*$",
      defaultValue = "/",
      required = true
    )

    // Output File Name
    operatorDialog.addStringBox(
      id = FTPExportConstants.outputNameKey,
      label = "Output Name",
      regex = "^[-_.0-9a-zA-Z]+$",
      defaultValue = "my_file.csv",
      required = true
    )

    // Overwrite file
    operatorDialog.addRadioButtons(
      id = FTPExportConstants.overwriteParameterKey,
      label = "Overwrite File If Exists",
      options =
        Array(
          FTPExportConstants.trueStr,
          FTPExportConstants.falseStr
        ).toSeq,
      defaultSelection = FTPExportConstants.trueStr)

  }

  /**
    * Shows the summary message stored in the output's addendum.
    * @param params the operator parameters.
    * @param output the output to the operator.
    * @param visualFactory A factory object for producing the relevant visual model.
    * @return
    */
  override def onOutputVisualization(
                                      params: OperatorParameters,
                                      output: IONone,
                                      visualFactory: VisualModelFactory): VisualModel = {

    val model = new CompositeVisualModel
    // Reads the message that the runtime stores under summaryKey in the IONoneDefault it returns.
    val summaryText = output.addendum(AddendumWriter.summaryKey)
    val summaryVisualModel = new HtmlVisualModel(summaryText.toString) //just a text message
    model.addVisualModel(AddendumWriter.SUMMARY_DISPLAY_NAME, summaryVisualModel)
    model

  }

}

/**
 * Writes the input table to a local CSV in the recommended temp dir, uploads it by FTP or SFTP,
 * then deletes that directory.
 */
class FTPExportRuntime extends DBRuntime[DBTable,IONone] {
  /**
    * Abstract onExecution method. This is the method that Alpine will call when the operator is run on the Alpine server.
    * It is the main method of the DBRuntime class.
    *
    * @param context    Provides access to the SQL/DB context.
    * @param input      Represents the input table.
    * @param parameters Parameters to the operator.
    * @param listener   Listener to report the progress of the execution. (See the Javadoc)
    * @return The output of the operator.
    */
  @throws[Exception]
  override def onExecution(
                            context: DBExecutionContext,
                            input: DBTable,
                            parameters: OperatorParameters,
                            listener: OperatorListener): IONone = {

    /**
      * Extract parameters entered by the user.
      */
    val hostName = parameters.getStringValue(FTPExportConstants.hostNameKey)
    val port = parameters.getIntValue(FTPExportConstants.portKey)
    val user = parameters.getStringValue(FTPExportConstants.userKey)
    // A blank account becomes None, so the FTP upload receives no account.
    val account = if (parameters.getStringValue(FTPExportConstants.accountKey).isEmpty) None else
                  Some(parameters.getStringValue(FTPExportConstants.accountKey))
    val password = parameters.getStringValue(FTPExportConstants.passwordKey)
    val outputDirEntry = parameters.getStringValue(FTPExportConstants.outputDirKey)
    val outputDir = FTPExportUtils.cleanDirPath(outputDirEntry)
    val outputName = parameters.getStringValue(FTPExportConstants.outputNameKey)
    // outputPath is used only in the summary text. The uploads take outputDir and outputName
    // separately.
    val outputPath = outputDir + "/" + outputName
    val overwrite = parameters.getStringValue(FTPExportConstants.overwriteParameterKey) ==
      FTPExportConstants.trueStr
    val generator = context.getSQLGenerator
    // An unknown delimiter fails here, before any database or file work.
    val delimiter = parameters.getStringValue(FTPExportConstants.delimKey) match {
      case FTPExportConstants.commaStr => ","
      case FTPExportConstants.tabStr => "\t"
      case FTPExportConstants.pipeStr => "|"
      case FTPExportConstants.tildeStr => "~"
      case _ => throw new UnsupportedOperationException(
        s"Delimiter choice ${parameters.getStringValue(FTPExportConstants.delimKey)} is not supported.")
    }
    // If either parameter cannot be read, the result is false: no text qualifier, or plain FTP.
    val txtQualifier = Try(parameters.getStringValue(FTPExportConstants.txtQualifierKey) ==
      FTPExportConstants.doubleQuotesStr).getOrElse(false)
    val useSFTP = Try(parameters.getStringValue(FTPExportConstants.serverProtocolKey) ==
      FTPExportConstants.sftpStr).getOrElse(false)
    // Any failure to read the configured limit as an integer, including a missing entry, falls
    // back to the 3,000,000-row default.
    val configLimitInputRows = Try(context.config.entries(FTPExportConstants.co_config_ftp_max_rows_db_table)
      .toString.toInt).getOrElse(FTPExportConstants.defaultMaxInputRows)
    // The row limit is checked before any local file is created, so an oversized table fails
    // without touching the temp directory or the server.
    FTPExportUtils.validateInputTableMaxRows(context, generator, configLimitInputRows, input,
      "Input table " + generator.quoteObjectName(input.schemaName,input.tableName) +
        " too large to be exported to FTP from Alpine server.",
      Some(FTPExportConstants.co_config_ftp_max_rows_db_table)
    )
    val tmpDir = context.recommendedTempDir
    // The temp file takes the output name. A leftover file from an earlier run is removed first.
    val outputTmpFile = new File(tmpDir, outputName)
    if(outputTmpFile.exists()) {
      outputTmpFile.delete()
    }

    // Process and write the Alpine out DBTable as a local CSV temp file.

    val inputDBSchemaName = input.schemaName
    val inputTableName = input.tableName
    val inputTabularSchema = input.tabularSchema

    /** This class is used to track the Java (JVM) memory usage to
      * make sure we don't run out of local memory. */
    val javaMemoryUsage = new JavaMemoryUsage(context.config)

    // Retrieve the Alpine Server table in chunks and write the chunks to a local temp CSV file
    try {
      writeDBTableToLocalCSV(context, inputDBSchemaName,
        inputTableName, inputTabularSchema, outputTmpFile, listener,
        javaMemoryUsage, delimiter, txtQualifier)
    } catch {
      // The cause is dropped and only its message is kept in the OperatorFailedException.
      case e: Throwable =>
        FileUtils.deleteDirectory(tmpDir)
        throw new OperatorFailedException(e.getMessage)
    }

    // The finally block removes the temp directory whether the upload succeeds or throws. Upload
    // exceptions propagate unchanged.
    try {
      if(useSFTP) {
        FTPExportUtils.uploadToSFTP(server = hostName, port = port, user = user, password = password,
        outputDir = outputDir, outputName = outputName, overwrite = overwrite, tmpOutputFile = outputTmpFile,
        listener = listener)
      }
      else {
        FTPExportUtils.uploadToFTP(server = hostName, port = port, user = user, account = account,
        password = password, outputDir = outputDir, outputName = outputName, overwrite = overwrite,
        tmpOutputFile = outputTmpFile, listener = listener)
      }
    } finally { // Clean up temp file then close the connection
      FileUtils.deleteDirectory(tmpDir)
      System.gc()
    }

    /**
      * Return a summary message.
      */

    // Writes a table in Html format
    import com.vellavio.plugin.core.utils.HtmlTabulator

    // Used only to label the summary rows and final message.
    val ftpOrSftp = if(useSFTP) FTPExportConstants.sftpStr else FTPExportConstants.ftpStr
    val messageStart = List(
      List("<b>Parameters selected</b>", ""),
      List(ftpOrSftp + " Server Hostname:", hostName),
      List(ftpOrSftp + " Server Port:", port.toString),
      List("Input Table:", context.getSQLGenerator.quoteObjectName(inputDBSchemaName, inputTableName)),
      List("Delimiter:", parameters.getStringValue(FTPExportConstants.delimKey)),
      List("Text Qualifier:", parameters.getStringValue(FTPExportConstants.txtQualifierKey)),
      List("Output Path:", outputPath),
      List("Overwrite File:", overwrite.toString),
      AddendumWriter.emptyRow,
      List("<b>Output</b>", ""))

    val message = HtmlTabulator.format(messageStart) +
      "The DB Table was exported to " + ftpOrSftp + " at location: " + outputPath + "."

    IONoneDefault(Map(AddendumWriter.summaryKey -> message))
  }

  @throws(classOf[OperatorFailedException])
  def writeDBTableToLocalCSV(
                              context: DBExecutionContext,
                              inputDBSchema: String,
                              inputName: String,
                              inputSchema:TabularSchema,
                              tmpOutputFile: File,
                              listener: OperatorListener,
                              javaMemoryUsage: JavaMemoryUsage,
                              delimiter: String,
                              useTxtQualifier: Boolean
                                ): Unit = {

    val generator = context.getSQLGenerator
    val stmt = context.getDBConnectionInfo.connection.createStatement()
    // A fetch size of 5000, set on both the statement and the result set, asks the driver to
    // stream rows in batches rather than load the whole table.
    stmt.setFetchSize(5000)
    val inputColTypes = inputSchema.getDefinedColumns.map(x => x.columnType)

    val fos = try new FileOutputStream(tmpOutputFile) catch { case e: Exception => DbUtils.closeQuietly(stmt); throw e }
    val bfos = new BufferedOutputStream(fos)
    val result = try stmt.executeQuery(
      s"""SELECT * FROM ${generator.quoteObjectName(inputDBSchema, inputName)}""")
    catch { case e: Exception => DbUtils.closeQuietly(stmt); bfos.close(); throw e }
    result.setFetchSize(5000)
    // rowNum is incremented after each data row is written, so in the error message it is the
    // 1-based index of the row being processed when the failure happened.
    var rowNum = 1
    try {
      val columns = inputSchema.getDefinedColumns.map(_.columnName)
      val strValues = new Array[String](columns.length)
      for (i <- columns.indices) {
        strValues(i) = columns(i)
      }
      val row = strValues.mkString(delimiter) + "\n"
      // The header holds the column names in schema order, joined by the delimiter and never
      // escaped.
      fos.write(row.getBytes) // Add headers
      while (result.next()) {
        // Memory is checked only every 5000 rows (rowNum 5000, 10000, …), before that row is
        // written, which keeps the check off the per-row path.
        if (rowNum % 5000 == 0 && !javaMemoryUsage.isMemoryUsageUnderLimit) {
          throw new OperatorFailedException("There is not enough memory available to create the file to export: " +
            javaMemoryUsage.toString)
        }
        // Values are read by position, i + 1 because JDBC columns are 1-based. This relies on
        // SELECT * returning columns in the schema's defined order. A SQL NULL reaches mkString as
        // null and is written as the text null.
        val strValues = new Array[String](columns.length)
        for (i <- columns.indices) {
          // Only String columns are escaped, and only when Double Quotes is chosen. escapeCsv adds
          // quotes only if the value holds a comma, double quote, CR or LF, and doubles inner
          // quotes: a"b becomes "a""b". A value holding the chosen delimiter is quoted too.
          strValues(i) = if (useTxtQualifier && (inputColTypes(i) == ColumnType.String)) {
            val value = result.getString(i + 1)
            val escaped = StringEscapeUtils.escapeCsv(value)
            if (value != null && escaped == value && value.contains(delimiter)) "\"" + value + "\"" else escaped
          } else {result.getString(i + 1)}
        }
        val row = strValues.mkString(delimiter) + "\n"
        // getBytes uses the platform default charset.
        fos.write(row.getBytes())
        rowNum += 1
      }
    } catch {
      // Every exception, including the memory-limit failure above, is rewrapped here so the
      // message carries the row number.
      case e: Exception =>
        throw new OperatorFailedException(
          s"An error occurred when writing DB table to CSV file on the Alpine Server (row $rowNum): ${e.getMessage}")
    } finally {
      DbUtils.closeQuietly(result)
      DbUtils.closeQuietly(stmt)
      bfos.close()
      fos.close()
    }
  }

}
