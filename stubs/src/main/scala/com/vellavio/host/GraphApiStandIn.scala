// Stand-in for the Facebook Graph API server, which cannot be reached here. It listens on localhost and
// serves the objects kept in a JSON data file, {"me/posts": [{...}, ...], "<node>/<edge>": [...]}:
// it issues app access tokens for one configured app (/oauth/access_token), accepts only the tokens it
// issued or was given, honours `fields` and `limit`, and answers errors in the Graph API's JSON form.
// Start it with `GraphApiStandIn DATA.json`: port, app id, secret and a known user token come from the
// settings: vellavio.graph.port, and the config entries facebook.app.id, facebook.app.secret and
// facebook.access.token that the operator reads too.
package com.vellavio.host

import java.io.File
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.fasterxml.jackson.databind.node.{JsonNodeFactory, ObjectNode}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

import scala.collection.JavaConverters._

class GraphApiStandIn(dataFile: File, appId: String, appSecret: String, userTokens: Seq[String], port: Int) {
  private val mapper = new ObjectMapper
  private val data = mapper.readTree(dataFile)
  private val tokens = ConcurrentHashMap.newKeySet[String]()
  userTokens.foreach(tokens.add)
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
  server.createContext("/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      val (status, body) = try answer(exchange) finally exchange.getRequestBody.close()
      val bytes = mapper.writeValueAsBytes(body)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      try exchange.getResponseBody.write(bytes) finally exchange.close()
    }
  })

  /** Starts serving and gives the port. */
  def start(): Int = { server.start(); server.getAddress.getPort }

  def stop(): Unit = server.stop(0)

  private def error(message: String, kind: String, code: Int): (Int, JsonNode) = {
    val body = JsonNodeFactory.instance.objectNode()
    body.putObject("error").put("message", message).put("type", kind).put("code", code)
    (400, body)
  }

  private def answer(exchange: HttpExchange): (Int, JsonNode) = {
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("").split("&").filter(_.contains("="))
      .map(pair => pair.split("=", 2).map(URLDecoder.decode(_, "UTF-8")) match { case Array(k, v) => k -> v }).toMap
    // The path without the API version: /v12.0/me/posts is me/posts.
    val path = exchange.getRequestURI.getPath.stripPrefix("/").replaceFirst("^v\\d+\\.\\d+/", "").stripSuffix("/")
    if (path == "oauth/access_token") {
      if (!query.get("client_id").contains(appId)) error("Error validating application. Invalid application ID.", "OAuthException", 101)
      else if (!query.get("client_secret").contains(appSecret)) error("Error validating client secret.", "OAuthException", 1)
      else {
        val token = UUID.randomUUID().toString.replace("-", "")
        tokens.add(token)
        (200, JsonNodeFactory.instance.objectNode().put("access_token", token).put("token_type", "bearer"))
      }
    } else if (!query.get("access_token").exists(tokens.contains)) {
      error("Invalid OAuth access token - Cannot parse access token", "OAuthException", 190)
    } else Option(data.get(path)) match {
      case None => error(s"Unsupported get request. Object with ID '$path' does not exist.", "GraphMethodException", 100)
      case Some(objects) =>
        val fields = query.get("fields").map(_.split(",").map(_.trim).toSet)
        val limit = query.get("limit").map(_.toInt).getOrElse(Int.MaxValue)
        val body = JsonNodeFactory.instance.objectNode()
        val page = body.putArray("data")
        objects.elements().asScala.take(limit).foreach { case post: ObjectNode =>
          page.add(fields.map(keep => post.deepCopy().retain(keep.asJava)).getOrElse(post))
        }
        (200, body)
    }
  }
}

object GraphApiStandIn {
  def main(args: Array[String]): Unit = {
    if (args.length != 1 || !new File(args(0)).isFile) {
      System.err.println("usage: GraphApiStandIn DATA.json   (settings: vellavio.graph.port, custom_operator.facebook." +
        "app.id, custom_operator.facebook.app.secret, custom_operator.facebook.access.token)")
      sys.exit(2)
    }
    val entry = Settings.config.entries.getOrElse(_: String, "").toString
    val stand = new GraphApiStandIn(new File(args(0)), entry("facebook.app.id"), entry("facebook.app.secret"),
      Seq(entry("facebook.access.token")).filter(_.nonEmpty), Settings.graphPort)
    println(s"Graph API stand-in serving ${args(0)} on http://localhost:${stand.start()}")
  }
}
