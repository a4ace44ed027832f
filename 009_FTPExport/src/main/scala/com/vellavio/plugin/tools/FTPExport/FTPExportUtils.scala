/*
 * Uploads a local temporary file to a remote directory over FTP (Apache Commons Net) or SFTP
 * (JSch), and checks a database table's row count against a limit. Each upload connects, moves
 * into the target directory (creating it if missing), clears any file in the way, writes the file,
 * then sets permissions 640 on the file and 750 on a newly created directory. The two directory
 * and conflict helpers take an Either, with Left for an FTP client and Right for an SFTP channel,
 * so both protocols share one flow. The conflict check relies on the working directory having
 * already been set by the directory helper.
 */
package com.vellavio.plugin.tools.FTPExport

import java.io._
import java.nio.file.{Files, Paths}
import java.util.Properties

import com.vellavio.plugin.core.OperatorListener
import com.vellavio.plugin.core.db.DBExecutionContext
import com.vellavio.plugin.core.io.DBTable
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.sql.SQLGenerator
import com.jcraft.jsch.{ChannelSftp, JSch}
import org.apache.commons.dbutils.DbUtils
import org.apache.commons.net.ftp.{FTP, FTPClient}

object FTPExportUtils {
  @throws[OperatorFailedException]
  def uploadToFTP(server: String, port: Int, user: String, account: Option[String], password: String, outputDir: String, outputName: String,
                  overwrite: Boolean, tmpOutputFile: File, listener: OperatorListener) = {
    // Expects outputDir without a trailing slash, as cleanDirPath produces, so the joined path has
    // a single separator.
    val outputPath = getOutputPath(outputDir, outputName)
    // The connection and the input stream are opened before the try block, so a failure here
    // reaches the caller without the cleanup in finally.
    val ftpClient = new FTPClient()
    ftpClient.connect(server, port)
    val inputStream: InputStream = new FileInputStream(tmpOutputFile)
    try {
      //Login as User/Password Account or User/Password/Account
      if (account.isDefined) ftpClient.login(user, password, account.get) else
        ftpClient.login(user, password)
      // Passive mode makes the client open the data connection, and binary type stops line-ending
      // translation of the file bytes.
      ftpClient.enterLocalPassiveMode()
      ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
      ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE)
      ftpClient.setBufferSize(1024000)

      // Create and change working directory if necessary
      val dirAlreadyExists = createAndChangeFTPWorkingDir(outputDir, Left(ftpClient))

      // Delete file if it already exists and if 'Overwrite If File Exists' is 'true'
      deleteExistingFileIfOverwrite(Left(ftpClient), overwrite, outputName, outputPath, outputDir)

      // The name is relative because the working directory is now outputDir; storeFile reports
      // failure as false rather than throwing, so it is turned into an exception here.
      val done = ftpClient.storeFile(outputName, inputStream)
      if (!done) {
        throw new OperatorFailedException(s"Upload of $outputPath to FTP Server failed.")
      }

      listener.notifyMessage(s"""<b><font color="purple"> Successfully uploaded $outputPath to FTP Server.</font></b>""")
      listener.notifyMessage(s"Setting permissions to '640' for file $outputPath.")
      // SITE CHMOD is a server extension, so a refusal is reported only as a warning and the
      // upload still counts as successful.
      val permChanged = ftpClient.sendSiteCommand(s"CHMOD 640 $outputPath")
      if (!permChanged) {
        listener.notifyMessage(s"""<b><font color="orange"> Warning: Could not change permissions to '640' for file $outputPath.""")
      }

      // Only a directory created by this call gets 750, so permissions on an existing directory
      // are left unchanged.
      if(!dirAlreadyExists) {
        listener.notifyMessage(s"Setting permissions to '750' for directory $outputDir.")
        val permChanged = ftpClient.sendSiteCommand(s"CHMOD 750 $outputDir")
        if (!permChanged) {
          listener.notifyMessage(s"""<b><font color="orange"> Warning: Could not change permissions to '750' for directory $outputDir.""")
        }
      }
    } finally {
      inputStream.close()
      if (ftpClient.isConnected) {
        ftpClient.logout()
        ftpClient.disconnect()
      }
    }
  }

  @throws[OperatorFailedException]
  def uploadToSFTP(server: String, port: Int, user: String, password: String, outputDir: String, outputName: String, overwrite: Boolean,
                   tmpOutputFile: File, listener: OperatorListener) = {
    val sshClient = new JSch
    val session = sshClient.getSession(user, server, port)
    session.setPassword(password)
    val config = new Properties()
    // Host key checking is switched off, so connect proceeds without a known_hosts entry for the
    // server.
    config.put("StrictHostKeyChecking", "no")
    session.setConfig(config)
    session.connect()

    try {
      val sftpChannel = session.openChannel("sftp").asInstanceOf[ChannelSftp]
      sftpChannel.connect()

      val outputPath = getOutputPath(outputDir, outputName)

      // Create and change working directory if necessary
      val dirAlreadyExists = createAndChangeFTPWorkingDir(outputDir, Right(sftpChannel))

      // Delete file if it already exists and if 'Overwrite If File Exists' is 'true'
      deleteExistingFileIfOverwrite(Right(sftpChannel), overwrite, outputName, outputPath, outputDir)

      // put returns a stream that writes to the remote outputPath; the bytes are streamed into it
      // from the local file.
      val os = sftpChannel.put(outputPath)
      try {
        try {
          Files.copy(Paths.get(tmpOutputFile.getAbsolutePath), os)
          os.flush()
          os.close()

          listener.notifyMessage(s"""<b><font color="purple"> Successfully uploaded $outputPath to SFTP Server.</font></b>""")
        } catch {
          // Wraps copy failures with the path; the outer catch wraps this again, so the final
          // message carries both prefixes.
          case ex: Exception =>
            throw new OperatorFailedException(s"Upload of $outputPath to SFTP Server failed: ${ex.getMessage}")
        }

        listener.notifyMessage(s"Setting permissions to '640' for file $outputPath.")
        // Parsing in base 8 turns the text 640 into the mode value 416 that chmod expects.
        sftpChannel.chmod(Integer.parseInt("640", 8), outputPath)

        if(!dirAlreadyExists) {
          listener.notifyMessage(s"Setting permissions to '750' for directory $outputDir.")
          sftpChannel.chmod(Integer.parseInt("750", 8), outputDir)
        }
      } catch {
        case ex: Exception => throw new OperatorFailedException(s"An error occurred during the SFTP export: ${ex.getMessage}")
      } finally {
        if (os != null) os.close()
        if (sftpChannel != null) sftpChannel.disconnect()
      }
    } finally {
      if (session.isConnected) session.disconnect()
    }
  }

  /**
   * Leaves the working directory at outputDir and returns whether it existed beforehand; true also
   * covers already being in it. Callers use false to decide on the 750 chmod.
   */
  @throws[OperatorFailedException]
  def createAndChangeFTPWorkingDir(outputDir: String, ftpClient: Either[FTPClient, ChannelSftp]): Boolean = {
    ftpClient match {
      case Left(ftp) =>
        // The check compares text, so outputDir must match the form the server reports for the
        // current directory or a cd is tried anyway.
        if (!outputDir.equals(ftp.printWorkingDirectory())) {
          val dirAlreadyExists = ftp.changeWorkingDirectory(outputDir)

          if (!dirAlreadyExists) {
            val dirCreated = ftp.makeDirectory(outputDir)
            if (!dirCreated) {
              throw new OperatorFailedException(s"Cannot create directory  $outputDir on FTP Server")
            }
            val switchDir = ftp.changeWorkingDirectory(outputDir)
            // assert throws AssertionError rather than OperatorFailedException when the new
            // directory cannot be entered.
            assert(switchDir, s"Unable to change working directory to $outputDir ")
          }
          dirAlreadyExists
        } else true

      case Right(sftp) =>
        if (!outputDir.equals(sftp.pwd())) {
          val dirAlreadyExists =
            // JSch signals a missing directory by throwing on cd, so any exception is read as
            // "does not exist".
            try {
              sftp.cd(outputDir)
              true
            } catch {
              case _: Exception => false
            }

          if (!dirAlreadyExists) {
            try {
              sftp.mkdir(outputDir)
            } catch {
              case ex: Exception =>
                throw new OperatorFailedException(s"Cannot create directory  $outputDir on SFTP Server: ${ex.getMessage}")
            }
            sftp.cd(outputDir)
          }
          dirAlreadyExists
        } else true
    }
  }

  /**
   * Stops with OperatorFailedException when outputName is a directory, or is an existing file
   * while overwrite is false; otherwise it deletes the file. The working directory must already be
   * outputDir.
   */
  def deleteExistingFileIfOverwrite(ftpClient: Either[FTPClient, ChannelSftp], overwrite: Boolean, outputName: String, outputPath: String,
                                    outputDir: String) = {
    ftpClient match {
      case Left(ftp) =>
        // Listing a name returns the file itself for a plain file, or the contents when the name
        // is a directory, so the entry count tells which case applies.
        val existingFileOrDirContent = ftp.listFiles(outputName)
        if(existingFileOrDirContent.isEmpty) {
          // An empty listing can mean nothing exists or an empty directory exists; a successful cd
          // tells them apart.
          val tryEmptyDirSameNameExists = ftp.changeWorkingDirectory(outputPath) // this will change working directory if outputName is a directory
          if(tryEmptyDirSameNameExists) {
            throw new OperatorFailedException(s"A directory already exists at location $outputPath, either change Output Name or delete it.")
          } else {
            // switch back to working directory
            createAndChangeFTPWorkingDir(outputDir, Left(ftp))
          }
        } else if (existingFileOrDirContent.length > 1 || // this means outputName is a directory that contains files
            (existingFileOrDirContent.length == 1 && !existingFileOrDirContent.head.getName.equals(outputName))) { //there is a directory named outputName
          throw new OperatorFailedException(s"A directory already exists at location $outputPath, either change Output Name or delete it.")
        } else {
          if (!overwrite) throw new OperatorFailedException(s"Output path $outputPath already exists: choose a different path or change 'Overwrite File If Exists' to true.")
          else ftp.deleteFile(outputPath)
        }

      case Right(sftp) =>
        // Precondition set by createAndChangeFTPWorkingDir; rm below uses the bare name, which
        // resolves against this directory.
        assert(sftp.pwd().equals(outputDir))
        val listDirContent = sftp.ls(outputDir).toArray
        listDirContent.foreach { item =>
          val entry = item.asInstanceOf[ChannelSftp.LsEntry]
          // A directory with a matching name stops the export whatever overwrite says.
          if(entry.getAttrs.isDir && entry.getFilename.equals(outputName)) {
            throw new OperatorFailedException(s"A directory already exists at location $outputPath, either change Output Name or delete it.")
          } else if (entry.getFilename.equals(outputName)) {
            if (!overwrite) throw new OperatorFailedException(s"Output path $outputPath already exists: choose a different path or change 'Overwrite File If Exists' to true.")
            else sftp.rm(outputName)
          }
        }
    }
  }

  /**
   * Trims only a bare root: " / " becomes "/". Otherwise it removes one trailing slash, so
   * "/data/out/" becomes "/data/out" and "/data//" becomes "/data/".
   */
  def cleanDirPath(dir: String): String = {
    if(dir.trim.equals("/")) dir.trim
    else if(dir.endsWith("/")) dir.substring(0, dir.lastIndexOf("/")) else dir
  }

  def getOutputPath(outputDir: String, outputName: String): String = {
    // Root is already a separator: "/" and "x.csv" give "/x.csv", while "/data" gives
    // "/data/x.csv".
    if(outputDir == "/") outputDir + outputName else outputDir + "/" + outputName
  }

  /**
   * Throws when the table holds more rows than maxRowsConfig; a count equal to the limit passes,
   * so limit 1000 accepts 1000 rows and rejects 1001.
   */
  @throws[Exception]
  def validateInputTableMaxRows(context: DBExecutionContext, generator: SQLGenerator, maxRowsConfig: Int, input: DBTable,
                                message: String, configParam: Option[String]) = {
    // check number of rows of table
    var totalRows = 0L
    val countStmt = context.getDBConnectionInfo.connection().createStatement()
    try {
      val countRows = countStmt.executeQuery(s"SELECT COUNT(*) FROM ${generator.quoteObjectName(input.schemaName, input.tableName)}")
      countRows.next()
      // Reading the count as text and going through Double accepts both "1500" and "1500.0",
      // giving 1500.
      totalRows = countRows.getString(1).toDouble.toLong
    } catch {
      case ex: Exception => throw new Exception(s"Could not query number of rows in input table: ${ex.getMessage}")
    } finally DbUtils.closeQuietly(countStmt)

    if (totalRows > maxRowsConfig) {
      val errorMsg = new StringBuilder
      errorMsg.append(s"$message Max number of rows is $maxRowsConfig rows.")
      // The setting name is appended only when a configuration key is supplied, so the message can
      // tell the user which value to raise.
      if (configParam.isDefined) {
        errorMsg.append(
          s"""
             |This value is configurable in the alpine.conf (custom_operator.${configParam.get}).
             |""".stripMargin)
      }
      throw new Exception(errorMsg.result())
    }
  }
}
