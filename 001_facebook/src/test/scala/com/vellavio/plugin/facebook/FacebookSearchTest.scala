/*
 * Checks the Facebook search operator end to end and its SQL helpers. Tests that reach the Graph
 * API run inside withGraph, which serves a small JSON file of posts on a local port and stops the
 * server afterwards. run sends the operator through Host.run with fixed credentials and captures
 * what the host prints, and rows reads the output table back over Settings.connect. Other checks
 * call FacebookOperatorUtils directly to test token handling, the server's field filter and the
 * SQL text it builds.
 */
package com.vellavio.plugin.facebook

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.Files

import com.vellavio.host.{GraphApiStandIn, Host, Settings}
import org.junit.Assert._
import org.junit.Test

class FacebookSearchTest {
  /**
   * All three posts sit under the "me/posts" key: post 1 has a message with an apostrophe, post 2
   * has no created_time, and post 3 has created_time but no message.
   */
  private val posts = """{"me/posts": [{"id": "1", "created_time": "2026-12-01", "message": "O'Neil here"},
                        |  {"id": "2", "story": "no date"}, {"id": "3", "created_time": "2026-12-03"}]}""".stripMargin

  /**
   * The server's port is published before body runs, and the finally block stops the server even
   * when an assertion in body fails.
   */
  private def withGraph(body: => Unit): Unit = {
    val data = Files.createTempFile("graph", ".json")
    Files.write(data, posts.getBytes)
    val graph = new GraphApiStandIn(data.toFile, "4242", "c0ffee", Seq("usertoken7"), 0)
    System.setProperty("vellavio.graph.port", graph.start().toString)
    try body finally graph.stop()
  }

  /** What the host printed. */
  private def run(values: (String, String)*): String = {
    // The fixed credentials and the table i7_posts are merged with values using ++, so a pair
    // passed with the same key replaces the default, as the wrong-token and dropIfExists cases
    // rely on.
    val printed = new ByteArrayOutputStream()
    Host.run(classOf[FacebookSearchOperatorSignature].getName, Nil, Map("app_id" -> "4242", "app_secret" -> "c0ffee",
      "user_access_token" -> "usertoken7", "outputTable" -> "i7_posts") ++ values, new PrintStream(printed))
    printed.toString
  }

  /**
   * Every row comes back as its columns' string values in 1-based column order; the connection is
   * closed even if the query throws.
   */
  private def rows(sql: String): Seq[Seq[String]] = {
    val connection = Settings.connect()
    try {
      val result = connection.createStatement().executeQuery(sql)
      // takeWhile(_.next()) moves the cursor one row for each element, so each map call reads the
      // row just reached.
      Iterator.continually(result).takeWhile(_.next())
        .map(r => (1 to r.getMetaData.getColumnCount).map(r.getString)).toList
    } finally connection.close()
  }

  @Test def postsIntoATableWithTheWholeObjectInJson(): Unit = withGraph {
    // The field names are padded with spaces, and the schema assertion shows they are trimmed;
    // with search_limit 2 only posts 1 and 2 are stored.
    val printed = run("field_list" -> " id , created_time ,json", "search_limit" -> "2")
    assertTrue(printed, printed.contains("Output schema: id:String, created_time:String, json:String"))
    val stored = rows("SELECT id, created_time, json FROM public.i7_posts ORDER BY id")
    // Ids are stored as their JSON text, quotes included, so "1" is checked as "\"1\"".
    assertEquals(Seq("\"1\"", "\"2\""), stored.map(_.head))
    // Post 2 has no created_time, so its second column holds SQL NULL.
    assertNull(stored(1)(1))
    // "json" is not requested as a field, so the server sends whole posts
    assertTrue(stored.head(2), stored.head(2).contains("O'Neil here"))
  }

  private def failure(values: (String, String)*): String =
    try { run(values: _*); fail("the run did not fail"); "" } catch { case e: Exception => e.getMessage }

  /**
   * The first run creates i7_posts, so the second run with dropIfExists "No" must fail. In the
   * direct searchJSON call only post 1 has a message, so only its object carries both requested
   * names.
   */
  @Test def existingTableWrongSecretAndUnknownTokenAreRefused(): Unit = withGraph {
    run("field_list" -> "id")
    assertTrue(failure("dropIfExists" -> "No").contains("already exists"))
    // The refused run must leave the table from the first run untouched, with all 3 posts.
    assertEquals(3, rows("SELECT id FROM public.i7_posts").size)
    // the app token path, its wrong secret and the server's field filter
    assertEquals(Seq("id,message", "id", "id"), FacebookOperatorUtils.searchJSON("4242", "c0ffee", "", "me/posts",
      "id,message", 0).map(_.names().toArray.mkString(",")).toSeq)
    // An app secret that does not match the app id must be refused when the app token is
    // requested.
    try {
      FacebookOperatorUtils.searchJSON("4242", "beef", "", "me/posts", "id", 0)
      fail("a wrong app secret got a token")
    } catch { case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("client secret")) }
    // A user token the server does not know makes the run fail, and the server's error text
    // reaches the caller.
    assertTrue(failure("user_access_token" -> "stolen99").contains("Invalid OAuth access token"))
  }

  /**
   * In names the spaces are trimmed and an embedded double quote is doubled. In values a single
   * quote is doubled, and when the values array is shorter than the columns it is padded with
   * CAST(NULL AS TEXT).
   */
  @Test def sqlQuotesNamesAndValuesAndPadsWithNull(): Unit = {
    assertEquals("CREATE TABLE t (\n\t\"a\" TEXT\n\t, \"b\"\"c\" TEXT\n)\n",
      FacebookOperatorUtils.sqlCreateOutputTable("t", Array(" a ", "b\"c")))
    assertEquals("INSERT INTO t (\"a\", \"b\", \"c\") VALUES ('O''Neil', CAST(NULL AS TEXT), CAST(NULL AS TEXT))",
      FacebookOperatorUtils.sqlInsertValues("t", Array("a", "b", "c"), Array("O'Neil", null)))
  }
}
