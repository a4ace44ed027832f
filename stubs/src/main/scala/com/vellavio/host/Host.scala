// Example host: stands in for the platform that loads a plug-in operator and runs it. It loads the
// signature class, places the dialog, fills and checks the parameters, reads the input, asks the GUI
// node for the status and output schema, runs the runtime (local Spark or a PostgreSQL connection),
// prints the visualization as text and saves the output object for a later run.
package com.vellavio.host

import java.io._
import java.lang.reflect.ParameterizedType
import java.sql.{Connection, DriverManager, Types}
import java.util.{Properties, UUID}

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.db.{DBConnectionInfo, DBExecutionContext, DBRuntime, ExecutionConfig}
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.{DBTableDefault, HdfsDelimitedTabularDatasetDefault, IONoneDefault}
import com.vellavio.plugin.core.spark.{SparkExecutionContext, SparkRuntime}
import com.vellavio.plugin.core.visualization._
import org.apache.spark.{SparkConf, SparkContext}
import sun.misc.{Signal, SignalHandler}

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

/** Settings: a system property, else the environment (VELLAVIO_DB_URL...), else settings.properties, else the default. */
object Settings {
  private val file = new Properties
  private val fileName = sys.props.getOrElse("vellavio.settings", "settings.properties")
  if (new File(fileName).isFile) file.load(new FileInputStream(fileName))

  def get(key: String, default: String): String = sys.props.get(key)
    .orElse(sys.env.get(key.toUpperCase.replace('.', '_'))).orElse(Option(file.getProperty(key))).getOrElse(default)

  def dbUrl: String = get("vellavio.db.url", "jdbc:postgresql://localhost:5432/plugins")
  def dbUser: String = get("vellavio.db.user", "plugins")
  def dbPassword: String = get("vellavio.db.password", "plugins")
  def connect(): Connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword)
  def tempDir: String = get("vellavio.tempdir", new File(sys.props("java.io.tmpdir"), "vellavio").getPath)

  /** The config entries operators read: each custom_operator.NAME of the file or the system properties, as NAME. */
  def config: ExecutionConfig = ExecutionConfig((file.stringPropertyNames.asScala.map(k => k -> file.getProperty(k)) ++
    sys.props).collect { case (k, v) if k.startsWith("custom_operator.") => k.stripPrefix("custom_operator.") -> v }.toMap)
  def graphPort: Int = get("vellavio.graph.port", "8089").toInt
}

case class HostError(message: String) extends Exception(message)

case class RunResult(output: IOBase, visualization: VisualModel, savedTo: File)

object Host {
  private val columnTypes = Seq(ColumnType.String, ColumnType.Int, ColumnType.Long, ColumnType.Float, ColumnType.Double,
    ColumnType.Sparse)

  lazy val sparkContext: SparkContext = { openJdkPackages(); SparkContext.getOrCreate(new SparkConf()
    .setMaster(Settings.get("vellavio.spark.master", "local[2]")).setAppName("operator-host")
    .set("spark.ui.enabled", "false").set("spark.driver.host", "127.0.0.1")
    .set("spark.sql.shuffle.partitions", "4")) } // local mode: Spark's 200 would only slow every shuffle down

  /**
   * Spark 1.6 sizes the objects it caches in memory by reflection into the fields of whatever they reach (a
   * DataFrame's rows reach into the JDK's own classes); Java 17 allows that only in opened packages. This opens
   * every package of the JDK's modules to this code, as Java 8 did; it needs java.lang opened (./run, Surefire).
   */
  private def openJdkPackages(): Unit = {
    val module = Class.forName("java.lang.Module")
    val addOpens = module.getDeclaredMethod("implAddOpensToAllUnnamed", classOf[String])
    addOpens.setAccessible(true)
    val layer = Class.forName("java.lang.ModuleLayer")
    val modules = layer.getMethod("modules").invoke(layer.getMethod("boot").invoke(null)).asInstanceOf[java.util.Set[AnyRef]]
    for (m <- modules.asScala; p <- module.getMethod("getPackages").invoke(m).asInstanceOf[java.util.Set[String]].asScala)
      addOpens.invoke(m, p)
  }

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: ./run PART SIGNATURE_CLASS [input.csv | schema.table | saved.ser] [id=value ...]")
      sys.exit(2)
    }
    val (assignments, inputs) = args.tail.partition(_.contains('='))
    val values = assignments.map(a => a.substring(0, a.indexOf('=')) -> a.substring(a.indexOf('=') + 1)).toMap
    val code = try { run(args.head, inputs, values); 0 } catch {
      case HostError(message) => System.err.println("Error: " + message); 1
      case e: Exception =>
        var cause: Throwable = e
        while (cause.getCause != null) cause = cause.getCause
        System.err.println(s"The operator failed: $cause"); 1
    }
    sys.exit(code)
  }

  def run(signatureClass: String, inputArgs: Seq[String], userValues: Map[String, String],
          out: PrintStream = System.out): RunResult = {
    val signature = try Class.forName(signatureClass).newInstance().asInstanceOf[OperatorSignature[_, _]] catch {
      case _: ClassNotFoundException => throw HostError(s"no class $signatureClass in this part")
    }
    val Array(guiClass, runtimeClass) = signature.getClass.getGenericSuperclass.asInstanceOf[ParameterizedType]
      .getActualTypeArguments.map(_.asInstanceOf[Class[_]])
    val metadata = signature.getMetadata()
    out.println(s"Operator: ${metadata.name} (${metadata.category}, version ${metadata.versionOption}, " +
      s"author ${metadata.authorOption.getOrElse("-")}, help ${metadata.helpURLOption.getOrElse("-")})")
    metadata.shortDescriptionOption.foreach(text => out.println("  " + plain(text)))
    out.println(s"  GUI node ${guiClass.getName}, runtime ${runtimeClass.getName}")

    val gui = guiClass.newInstance().asInstanceOf[OperatorGUINode[IOBase, IOBase]]
    val dialog = new OperatorDialog
    val schemaManager = new OperatorSchemaManager
    gui.onPlacement(dialog, new OperatorDataSourceManager, schemaManager)
    out.println("Dialog:")
    dialog.elements.foreach { e =>
      out.println(s"  ${e.id} [${e.kind}${if (e.required) "" else ", optional"}${if (e.selectAllByDefault) ", all by default" else ""}]" +
        s" '${e.label}' default '${e.default}'" +
        (if (e.options.nonEmpty) e.options.mkString(" options: ", " | ", "") else "") +
        e.describeBounds(number).map(" bounds: " + _).getOrElse(""))
    }

    val runtimeObject = runtimeClass.newInstance().asInstanceOf[AnyRef]
    val runtime = runtimeObject.asInstanceOf[OperatorRuntime[Any, Any, IOBase]]
    val takesNoInput = inputType(guiClass) == classOf[IONone]
    // An operator whose input is a Tuple2 takes two inputs, in the order of the tuple's types.
    val tupleTypes = inputType(guiClass) match {
      case tuple: ParameterizedType if tuple.getRawType == classOf[(_, _)] =>
        tuple.getActualTypeArguments.toSeq.map { case p: ParameterizedType => p.getRawType.asInstanceOf[Class[_]]; case c => c.asInstanceOf[Class[_]] }
      case _ => Seq()
    }
    val (input, inputName): (Any, String) = inputArgs match {
      case Seq() if takesNoInput => (IONoneDefault(), "none")
      case _ if takesNoInput => throw HostError("this operator takes no input")
      case Seq(_, _) if tupleTypes.nonEmpty =>
        val read = inputArgs.map(readInput)
        read.zip(tupleTypes).foreach { case ((value, name), expected) => if (!expected.isInstance(value))
          throw HostError(s"input $name is not a ${expected.getSimpleName}; give ${tupleTypes.map(_.getSimpleName).mkString(", then ")}") }
        ((read(0)._1, read(1)._1), read(0)._2)
      case _ if tupleTypes.nonEmpty =>
        throw HostError(s"give two inputs: ${tupleTypes.map(_.getSimpleName).mkString(", then ")} (got ${inputArgs.size})")
      case Seq(arg) => readInput(arg)
      case _ => throw HostError(s"give one input: a CSV file, a table as schema.table or a saved output (got ${inputArgs.size})")
    }
    val primary = input match { case (first, _) => first; case single => single }
    (runtimeObject, primary) match {
      case (_: DBRuntime[_, _], _: DBTable) | (_: SparkRuntime[_, _], _: HdfsTabularDataset) | (_, _: IONone) =>
      case (_: DBRuntime[_, _], _) => throw HostError("this operator runs on a database table: give it as schema.table")
      case _ => throw HostError("this operator runs on a file dataset: give a CSV file or a saved file output")
    }
    val inputSchemas = primary match {
      case dataset: TabularDataset => Map(inputName -> dataset.tabularSchema)
      case _ => Map[String, TabularSchema]()
    }

    val unknown = userValues.keySet -- dialog.elements.map(_.id)
    if (unknown.nonEmpty) throw HostError(s"the dialog has no parameter ${unknown.mkString(", ")}")
    val operatorInfo = OperatorInfo(UUID.randomUUID().toString, metadata.name)
    val inputColumns = inputSchemas.values.flatMap(_.getDefinedColumns).toSeq
    val raw = dialog.elements.map(e =>
      e.id -> resolveVariables(userValues.getOrElse(e.id, e.defaultFor(inputColumns)), operatorInfo)).toMap
    val problems = dialog.elements.flatMap(e => e.check(raw(e.id), inputColumns))
    if (problems.nonEmpty) throw HostError(problems.mkString("invalid parameters:\n  ", "\n  ", ""))
    val params = new OperatorParameters(dialog.elements.map(e => e.id -> e.parse(raw(e.id))).toMap, operatorInfo, inputName)

    val status = gui.onInputOrParameterChange(inputSchemas, params, schemaManager)
    out.println(s"Status: ${if (status.isValid) "valid" else "invalid"}${status.msg.map(": " + _).getOrElse("")}")
    schemaManager.outputSchema.foreach(schema => out.println("Output schema: " + describe(schema)))
    if (!status.isValid) throw HostError("the operator says its settings are invalid: " + status.msg.getOrElse(""))

    val listener = new OperatorListener {
      def notifyMessage(message: String): Unit = out.println("[message] " + plain(message))
      def notifyError(message: String): Unit = out.println("[error] " + plain(message))
    }
    val connection = if (runtimeObject.isInstanceOf[DBRuntime[_, _]])
      Some(Settings.connect()) else None
    try {
      val (context, factory) = connection match {
        case Some(c) => (new DBExecutionContext(DBConnectionInfo(c.getCatalog, Settings.dbUrl, c), Settings.config,
          new File(Settings.tempDir)), new VisualModelFactory(None, connection))
        case None => val spark = new SparkExecutionContext(sparkContext); (spark, spark.visualModelHelper)
      }
      // Ctrl-C lets the runtime stop its work, then ends the host.
      val interrupt = new Signal("INT")
      val previous = Signal.handle(interrupt, new SignalHandler {
        def handle(signal: Signal): Unit = { runtime.onStop(context, listener); sys.exit(130) }
      })
      pointGraphApiAtStandIn()
      val output = try runtime.onExecution(context, input, params, listener) finally Signal.handle(interrupt, previous)

      // A runtime that makes its own visualization (createVisualResults) is asked first.
      val fromRuntime = (runtimeObject, context) match {
        case (spark: SparkRuntime[Any, IOBase] @unchecked, sparkContext: SparkExecutionContext) =>
          Option(spark.createVisualResults(sparkContext, input, output, params, listener))
        case _ => None
      }
      val visualization = fromRuntime.getOrElse(gui.onOutputVisualization(params, output, factory))
      out.println("Visualization:")
      render(visualization, "  ", out)
      val saved = new File(Settings.tempDir, variable(operatorInfo) + ".ser")
      saved.getParentFile.mkdirs()
      val stream = new ObjectOutputStream(new FileOutputStream(saved))
      try stream.writeObject(output) finally stream.close()
      out.println(s"Output saved to $saved")
      RunResult(output, visualization, saved)
    } finally connection.foreach(_.close())
  }

  /** The input type a GUI node names: the first type argument of OperatorGUINode among its superclasses. */
  private def inputType(guiClass: Class[_]): java.lang.reflect.Type = guiClass.getGenericSuperclass match {
    case typed: ParameterizedType if typed.getRawType == classOf[OperatorGUINode[_, _]] => typed.getActualTypeArguments.head
    case _ => inputType(guiClass.getSuperclass)
  }

  /** restfb, where an operator uses it, sends its Graph API requests to the stand-in server (GraphApiStandIn). */
  private def pointGraphApiAtStandIn(): Unit = Try(Class.forName("com.restfb.FacebookEndpoints$Endpoint")).foreach { endpoint =>
    val url = endpoint.getDeclaredField("url")
    url.setAccessible(true)
    url.set(endpoint.getField("GRAPH").get(null), s"http://localhost:${Settings.graphPort}")
  }

  private def number(value: Double): String = BigDecimal(value).bigDecimal.stripTrailingZeros.toPlainString

  private def variable(info: OperatorInfo): String = info.name.replaceAll("\\W+", "") + "_" + info.uuid.take(8)

  def resolveVariables(value: String, info: OperatorInfo): String = value
    .replace("@default_tempdir", Settings.tempDir).replace("@user_name", sys.props("user.name"))
    .replace("@flow_name", Settings.get("vellavio.flow", "flow")).replace("@operator_name_uuid", variable(info))

  /** A CSV file whose header names each column as name:Type, a saved output (.ser), or schema.table. */
  private def readInput(arg: String): (IOBase, String) = {
    val file = new File(arg)
    if (arg.endsWith(".ser")) {
      val stream = new ObjectInputStream(new FileInputStream(file))
      try { (stream.readObject().asInstanceOf[IOBase], file.getName.stripSuffix(".ser")) } finally stream.close()
    } else if (file.isFile) {
      val source = Source.fromFile(file)
      val header = try source.getLines().next() finally source.close()
      val columns = header.split(",").map(_.trim.split(":") match {
        case Array(name, typeName) if columnTypes.exists(_.name == typeName) => ColumnDef(name, ColumnType.TypeValue(typeName))
        case other => throw HostError(s"CSV header entry '${other.mkString(":")}' is not name:Type with Type one of " +
          columnTypes.map(_.name).mkString(", "))
      })
      (HdfsDelimitedTabularDatasetDefault(file.getAbsolutePath, TabularSchema(columns),
        TSVAttributes.defaultCSV.copy(containsHeader = true)), file.getName)
    } else arg.split('.') match {
      case Array(schemaName, tableName) => (readTable(schemaName, tableName), tableName)
      case _ => throw HostError(s"no file $arg, and it is not a table given as schema.table")
    }
  }

  private def readTable(schemaName: String, tableName: String): DBTable = {
    val connection = Settings.connect()
    try {
      val result = connection.getMetaData.getColumns(null, schemaName, tableName, null)
      var columns = Vector[ColumnDef]()
      while (result.next()) columns :+= ColumnDef(result.getString("COLUMN_NAME"), result.getInt("DATA_TYPE") match {
        case Types.INTEGER | Types.SMALLINT | Types.TINYINT => ColumnType.Int
        case Types.BIGINT => ColumnType.Long
        case Types.REAL => ColumnType.Float
        case Types.DOUBLE | Types.FLOAT | Types.NUMERIC | Types.DECIMAL => ColumnType.Double
        case _ => ColumnType.String
      })
      if (columns.isEmpty) throw HostError(s"no table $schemaName.$tableName in ${Settings.dbUrl}")
      DBTableDefault(schemaName, tableName, TabularSchema(columns), isView = false, connection.getCatalog, Settings.dbUrl)
    } finally connection.close()
  }

  private def describe(schema: TabularSchema): String =
    schema.getDefinedColumns.map(c => s"${c.columnName}:${c.columnType.name}").mkString(", ") +
      (if (schema.isPartial) ", ... (partial: further columns are known at run time)" else "")

  private def plain(html: String): String = html.replaceAll("(?i)<br\\s*/?>|</tr>|</p>", "\n")
    .replaceAll("(?i)</td>", "\t").replaceAll("<[^>]+>", "").trim

  /** The payload as the page's javascript receives it: tuples and sequences as arrays. */
  private def json(value: Any): String = value match {
    case None | null => "null"
    case Some(inner) => json(inner)
    case text: String => "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    case items: Iterable[_] => items.map(json).mkString("[", ", ", "]")
    case tuple: Product => json(tuple.productIterator.toSeq)
    case other => other.toString
  }

  private def render(model: VisualModel, indent: String, out: PrintStream): Unit = model match {
    case composite: CompositeVisualModel => composite.subModels.foreach { case (name, sub) =>
      out.println(s"$indent== $name ==")
      render(sub, indent + "  ", out)
    }
    case TabularVisualModel(columns, rows) => (columns.map(_.columnName) +: rows).foreach(r => out.println(indent + r.mkString("\t")))
    case JavascriptVisualModel(function, payload) => out.println(s"$indent$function(${json(payload)})")
    case HtmlVisualModel(html) => plain(html).split("\n").foreach(line => out.println(indent + line))
    case TextVisualModel(text) => text.split("\n").foreach(line => out.println(indent + line))
    case other => out.println(indent + other)
  }
}
