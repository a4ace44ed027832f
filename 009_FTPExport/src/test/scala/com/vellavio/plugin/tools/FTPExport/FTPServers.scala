package com.vellavio.plugin.tools.FTPExport

import java.io.File
import java.util.Collections

import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.{BaseUser, WritePermission}
import org.apache.ftpserver.{DataConnectionConfigurationFactory, FtpServer, FtpServerFactory}
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * Real FTP (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on 127.0.0.1 with one user whose
 * home folder is the server's root. Port 0 takes a free port. For a manual run:
 * mvn -q -pl 009_FTPExport exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.vellavio.plugin.tools.FTPExport.FTPServers -Dexec.args="2121 2222 user secret /tmp/ftphome"
 */
object FTPServers {
  /**
   * One listener named default is bound to the given port, and passive data connections also use
   * 127.0.0.1. The user gets write permission with home as its root. The port is read back from
   * the listener after start, so port 0 reports the port actually bound.
   */
  def startFtp(port: Int, user: String, password: String, home: File): (FtpServer, Int) = {
    val factory = new FtpServerFactory
    val listener = new ListenerFactory
    listener.setServerAddress("127.0.0.1")
    listener.setPort(port)
    val data = new DataConnectionConfigurationFactory
    data.setPassiveAddress("127.0.0.1")
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration())
    factory.addListener("default", listener.createListener())
    val account = new BaseUser
    account.setName(user)
    account.setPassword(password)
    account.setHomeDirectory(home.getAbsolutePath)
    account.setAuthorities(Collections.singletonList(new WritePermission))
    factory.getUserManager.save(account)
    val server = factory.createServer()
    server.start()
    (server, factory.getListener("default").getPort)
  }

  /**
   * Accepts only the exact user and password. The SFTP subsystem serves a virtual file system
   * rooted at home, so /sftp maps to home/sftp. Callers read getPort after start to learn the
   * bound port when port is 0.
   */
  def startSftp(port: Int, user: String, password: String, home: File): SshServer = {
    val server = SshServer.setUpDefaultServer()
    server.setHost("127.0.0.1")
    server.setPort(port)
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider())
    server.setPasswordAuthenticator(new PasswordAuthenticator {
      def authenticate(name: String, secret: String, session: ServerSession): Boolean = name == user && secret == password
    })
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory))
    server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath))
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    // Exactly five arguments are expected; any other count fails this pattern with a MatchError.
    val Array(ftpPort, sftpPort, user, password, home) = args
    new File(home).mkdirs()
    println(s"FTP on 127.0.0.1:${startFtp(ftpPort.toInt, user, password, new File(home))._2}, " +
      s"SFTP on 127.0.0.1:${startSftp(sftpPort.toInt, user, password, new File(home)).getPort}, user $user, home $home")
    // Joining its own thread never returns, which keeps the JVM and both servers alive until the
    // process is killed.
    Thread.currentThread.join()
  }
}
