package com.vellavio.plugin.ml.ARIMA

import com.vellavio.plugin.core.OperatorListener
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.io.{ColumnDef, HdfsTabularDataset, OperatorSchemaManager, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, MLlibUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.spark.{OperatorFailedException, SparkExecutionContext}
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils, HdfsStorageFormatType, HtmlTabulator, SparkParameterUtils}
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel}
import com.vellavio.plugin.core.{OperatorMetadata, OperatorParameters, OperatorStatus}
import com.cloudera.sparkts.models.ARIMA
import com.google.gson.Gson
import org.apache.commons.math3.exception.TooManyEvaluationsException
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable

class ARIMASignature extends com.vellavio.plugin.core.OperatorSignature[ARIMAGUINode, ARIMARuntime] {

  /**
    * Returns a descriptive name, version, category, icon, help URL, and a short description
    * of what the operator does. This will be displayed on the operator palette.
    *
    * @return An OperatorMetadata containing information for the display of the operator.
    */
  override def getMetadata: OperatorMetadata = new OperatorMetadata(
    "ARIMA Time Series (HD)",
    com.vellavio.plugin.core.OperatorCategories.MODEL,
    Some("Example Vendor"),
    1,
    Some("https://wiki.example/display/V6/ARIMA+Time+Series"),
    Some(com.vellavio.plugin.core.icon.OperatorIcon("timeSeries", com.vellavio.plugin.core.icon.Hexagon)),
    Some("A <b>Modeling Operator</b> that creates an ARIMA Time Series model and generates step forecasts.")
  )
}

class ARIMAGUINode extends com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode[ARIMAJob] {

  import ARIMAUtils._

  /**
    * Creates the GUI for the ARIMA Runtime's corresponding operator
    *
    * @param operatorDialog      The dialog object for an operator, passed by the
    *                            application to collect input from the GUI
    * @param operatorDataSourceManager Manager object that holds information about the input connection
    * @param operatorSchemaManager Manager object that holds information about input table schema
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // Create parameter controls and assign them to groups.

    operatorDialog.addTabularDatasetColumnDropdownBox(timestampID, "Column To Order By",
      ColumnFilter(Set(com.vellavio.plugin.core.io.ColumnType.Int, com.vellavio.plugin.core.io.ColumnType.Long,
      com.vellavio.plugin.core.io.ColumnType.TypeValue(ALL_DATE_TYPES))),
      "main", true)

    operatorDialog.addTabularDatasetColumnDropdownBox(tsColumnID, "Time Series", ColumnFilter.NumericOnly,
      "main", true)

    // Grouping is optional. The job treats an empty selection as no grouping and fits a single
    // model.
    operatorDialog.addTabularDatasetColumnDropdownBox(groupByColID, "Grouping Column", ColumnFilter.All,
      "main", false)

    // Parameters for ARIMA Model
    operatorDialog.addRadioButtons(interceptID, "Include Intercept", Seq(trueStr, falseStr), trueStr)
    operatorDialog.addIntegerBox(pID, "Auto-regressive (p)", 0, Int.MaxValue, 1)
    operatorDialog.addIntegerBox(dID, "Integrated (d)", 0, Int.MaxValue, 0)
    operatorDialog.addIntegerBox(qID, "Moving Average (q)", 0, Int.MaxValue, 0)
    // The bounds keep the steps ahead between 1 and 1000, so the forecast always has at least one
    // future value.
    operatorDialog.addIntegerBox(numPredID, "Steps Ahead", 1, 1000, 20)

    //output parameters
    HdfsParameterUtils.addNullDataReportParameter(operatorDialog)
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)
    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.CSV)

    //compute resource parameters
    SparkParameterUtils.addStandardSparkOptionsWithStorageLevel(operatorDialog, 5, 1024, 1024, 1, "MEMORY_AND_DISK")
  }

  /**
    * Updates an OperatorStatus object based on the current state of the gui.
    * Also updates the output schema if possible.
    *
    * @param inputSchemas A map that maps the input port name to the corresponding input schema
    * @param params       The current operator parameters as set in the GUI.
    * @return OperatorStatus
    */
  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    // Update Output Schema
    updateOutputSchema(inputSchemas, params, operatorSchemaManager)

    //check that p and q are not both zero, and that no intercept is used with differencing
    lazy val d: Int = params.getIntValue(dID)
    // These values are lazy, so d and the intercept choice are read only when the p + q check
    // passes.
    lazy val useIntercept = params.getStringValue(interceptID) == trueStr
    val p = params.getIntValue(pID)
    val q = params.getIntValue(qID)
    // A model with no AR and no MA terms is rejected here, so the job never receives p + q == 0.
    if (p + q == 0)
      OperatorStatus(isValid = false, "Auto-regressive (p) and Moving Average (q) cannot both be 0.")
    else if (d > 0 && useIntercept)
      // The job does not repeat this check. It relies on the GUI rejecting an intercept combined
      // with differencing.
      OperatorStatus(isValid = false, "'Include Intercept' must be false for differencing d > 0.")
    else OperatorStatus(isValid = true)
  }

  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         params: OperatorParameters): Seq[ColumnDef] = {
    getOutputColDefs(params)
  }
}

class ARIMARuntime extends com.vellavio.plugin.core.spark.templates.SparkDataFrameRuntime[ARIMAJob] {
  import ARIMAUtils._

  /** This method creates visualization of the time series model result.*/
  override def createVisualResults(context: SparkExecutionContext,
                                   input: HdfsTabularDataset,
                                   output: HdfsTabularDataset,
                                   params: OperatorParameters,
                                   listener: OperatorListener): VisualModel = {
    // Calculate performance values for visualization
    val addendum = output.addendum
    val visualFactory = context.visualModelHelper
    // This relies on the job having stored the metrics path under modelMetricsPathKey. The cast
    // fails if that entry is missing or is not a String.
    val modelOutputPath = addendum(modelMetricsPathKey).asInstanceOf[String]
    // The metrics are read back as default CSV, which must agree with how the job saved them.
    val modelOutputSchema = getModelOutputSchema(params, input.tabularSchema.getDefinedColumns)
    val modelMetricsDataset = HdfsDelimitedTabularDatasetDefault(modelOutputPath, modelOutputSchema, TSVAttributes.defaultCSV)
    val summary = addendum(AddendumWriter.summaryKey).asInstanceOf[String]
    val compositeVisualModel = new CompositeVisualModel
    compositeVisualModel.addVisualModel("Steps Ahead", visualFactory.createTabularDatasetVisualization(output))
    compositeVisualModel.addVisualModel("Model", visualFactory.createTabularDatasetVisualization(modelMetricsDataset))
    compositeVisualModel.addVisualModel("Summary", HtmlVisualModel(summary))
    compositeVisualModel
  }

  override def getAutoTuningOptions(parameters: OperatorParameters, input: HdfsTabularDataset) = {
    val fileSizeMultiplier = input match {
      // Parquet input gets a larger file size multiplier than other formats for auto-tuning.
      case p: com.vellavio.plugin.core.io.HdfsParquetDataset => 6.0
      case _ => 4.0
    }
    com.vellavio.plugin.core.spark.AutoTunerOptions(2.5, fileSizeMultiplier)
  }
}

class ARIMAJob extends com.vellavio.plugin.core.spark.templates.SparkDataFrameJob {
  import ARIMAUtils._

  /**
    * Fits an ARIMA model on the selected time series (one per group if a grouping column is set)
    * and forecasts the requested number of steps ahead.
    *
    * @param params     operator parameters
    * @param dataFrame  input DataFrame
    * @param sparkUtils SparkRuntime utils
    * @param listener   send messages back to the UI. Use sparingly.
    * @return a tuple containing the result DataFrame and an Addendum Map to be written to the output HDFS Connection
    */
  override def transformWithAddendum(params: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    // Spark Context
    val sqlContext = dataFrame.sqlContext
    val sc = sqlContext.sparkContext

    // Parse Parameters
    val outputPath = HdfsParameterUtils.getOutputPath(params)
    // When no storage level is set, this falls back to MEMORY_AND_DISK, the same default the
    // dialog offers.
    val storageLevel = StorageLevel.fromString(SparkParameterUtils.getStorageLevel(params).getOrElse("MEMORY_AND_DISK"))
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(params)
    val colToProcess = params.getTabularDatasetSelectedColumnName(tsColumnID)
    val colToGroupBy = params.getTabularDatasetSelectedColumnName(groupByColID)
    val colToOrderBy = params.getTabularDatasetSelectedColumnName(timestampID)
    val p: Int = params.getIntValue(pID)
    val d: Int = params.getIntValue(dID)
    val q: Int = params.getIntValue(qID)
    val numPredictions: Int = params.getIntValue(numPredID)
    val useIntercept = params.getStringValue(interceptID) == trueStr
    val gson = new Gson()

    // Parse Input Columns
    val colsToSelect = if (colToGroupBy.nonEmpty) {
      Seq(colToProcess, colToOrderBy, colToGroupBy)
    } else {
      Seq(colToProcess, colToOrderBy)
    }
    val dataFrameNew = dataFrame.select(colsToSelect.map(colName => col(colName)): _*)
    val (filteredDF, badDataMessage) = BadDataReportingUtils.filterNullDataAndReport(dataFrameNew, params, sparkUtils)
    // The frame is persisted before isEmpty because it is scanned again afterwards, once per group
    // when grouping. It is released once the models are fitted, or when the run fails.
    filteredDF.persist(storageLevel)
    // Rows with nulls in any selected column have already been dropped, so an input that is all
    // nulls fails here rather than in fitting.
    if (filteredDF.rdd.isEmpty()) {
      filteredDF.unpersist()
      throw new OperatorFailedException("DataFrame is empty after removing null values in columns selected")
    }
    // This is the least number of rows per series needed to fit. For example, p=2, d=1, q=1 needs
    // at least 5 rows after nulls are removed.
    val minNbRows = p + d + q + 1
    // The types come from the selected columns before null filtering. They define the model
    // metrics schema, including the grouping column's type.
    val inputColDefs = sparkUtils.convertSparkSQLSchemaToTabularSchema(dataFrameNew.schema).getDefinedColumns

    /**
      * run ARIMA
      **/
    val (predictionsRows, modelDescriptionRows) = try if (colToGroupBy.nonEmpty) {
      // The distinct group values are collected to the driver, and one model is fitted per value
      // in sequence. This array's order also fixes the order of the forecast rows.
      val uniqueCategories = filteredDF.select(colToGroupBy).distinct.collect().map(_.get(0))
      val allStepsForecasts = mutable.Map.empty[Any, Array[Double]]
      val modelMetrics = new mutable.ListBuffer[Seq[Any]]
      for (category <- uniqueCategories) {
        // Each group is filtered from the persisted frame and sorted by the order column, so the
        // series is fitted in ascending order of that column.
        val procDf = filteredDF.filter(filteredDF(colToGroupBy) === category).orderBy(colToOrderBy).select(colToProcess)
        // The whole series for one group is collected to the driver. Its size is bounded by driver
        // memory, not cluster memory.
        val tsFiltered = Vectors.dense(procDf.collect().map(r => MLlibUtils.anyToDouble(r.get(0))))
        if (tsFiltered.size < minNbRows)
          throw new OperatorFailedException("One or more of the data sets defined by the group by column (" +
            colToGroupBy + ") contains less than " + minNbRows +
            " rows, which is not enough to generate a model based on the values for Auto-regressive, Integrated, and Moving Average.")
        // Only non-convergence is turned into an operator failure with a user message. Any other
        // exception from fitting propagates unchanged.
        val arimaModel = try {ARIMA.fitModel(p, d, q, tsFiltered, useIntercept)} catch {
          case e: TooManyEvaluationsException => throw new OperatorFailedException("The maximum number of evaluations (10k) has " +
            "been reached without reaching convergence. Try choosing different non-seasonal orders.")
        }
        // The forecast array is taken as the in-sample fitted values followed by numPredictions
        // future values. The last numPredictions entries are the steps ahead, and the rest are
        // compared against the series for MAPE.
        val forecast = arimaModel.forecast(tsFiltered, numPredictions).toArray
        val stepsPredictions = forecast.takeRight(numPredictions)
        val predictions = forecast.dropRight(numPredictions)
        val MAPE = ARIMAUtils.computeMAPE(predictions, tsFiltered.toArray)
        // from the sparkts ARIMA library: "Coefficients are stored in the format (intercept? ar's ma's)."
        val allCoefs = arimaModel.coefficients
        if (useIntercept) {
          // If the count doesn't match the layout, this throws an AssertionError rather than
          // letting the slicing below silently misassign intercept, AR and MA terms.
          assert(allCoefs.length == 1 + p + q, s"Found ${allCoefs.length} coefficients but we expected p + q + 1 (${p + q + 1}) ")
        } else assert(allCoefs.length == p + q, s"Found ${allCoefs.length} coefficients but we expected p + q (${p + q})")
        val intercept = if (useIntercept) Some(allCoefs(0)) else None
        // Coefficients are laid out as (intercept?, AR terms, MA terms). For example, p=2, q=1
        // with an intercept gives 4 values: index 0 is the intercept, 1..2 are AR and 3 is MA.
        // When q=0, takeRight(0) yields an empty MA array.
        val arTerms = if (intercept.isDefined) allCoefs.slice(1, p + 1) else allCoefs.take(p)
        val maTerms = allCoefs.takeRight(q)
        val logLik = arimaModel.logLikelihoodCSS(tsFiltered)
        val isStationary = arimaModel.isStationary().toString
        allStepsForecasts(category) = stepsPredictions
        // NaN stands in for the intercept when none is fitted. AR and MA terms are JSON strings so
        // that arrays of any length fit in one column each.
        modelMetrics.append(Seq(category, gson.toJson(arTerms), gson.toJson(maTerms), intercept.getOrElse(Double.NaN), logLik, isStationary, MAPE))
      }
      val predRows: Seq[Seq[Any]] = uniqueCategories.flatMap{ category => {
        val steps = 0 until numPredictions
        // Each row is (group value, 1-based step, forecast). This must match the column order of
        // getOutputColDefs for grouped output.
        steps.map( step => Seq(category, step+1, allStepsForecasts(category)(step)))
        }
      }
      val modelRows: Seq[Seq[Any]] = modelMetrics.result()
      (predRows, modelRows)
    } else {
      val procDf = filteredDF.orderBy(colToOrderBy).select(colToProcess)
      val tsFiltered = Vectors.dense(procDf.collect().map(r => MLlibUtils.anyToDouble(r.get(0))))
      if (tsFiltered.size < minNbRows)
        throw new OperatorFailedException("The input contains less than " + minNbRows +
          " rows after removing null values, which is not enough to generate a model based on the values for Auto-regressive, Integrated, and Moving Average.")
      val arimaModel = try {ARIMA.fitModel(p, d, q, tsFiltered, useIntercept)} catch {
        case e: TooManyEvaluationsException => throw new OperatorFailedException("The maximum number of evaluations (10k) has " +
          "been reached but the optimizer has not converged. Try choosing different non-seasonal orders.")
      }
      val forecast = arimaModel.forecast(tsFiltered, numPredictions).toArray
      val stepsPredictions = forecast.takeRight(numPredictions)
      val predictions = forecast.dropRight(numPredictions)
      val MAPE = ARIMAUtils.computeMAPE(predictions, tsFiltered.toArray)
      // from the sparkts ARIMA library: "Coefficients are stored in the format (intercept? ar's ma's)."
      val allCoefs = arimaModel.coefficients
      if (useIntercept) {
        assert(allCoefs.length == 1 + p + q, s"Found ${allCoefs.length} coefficients but we expected p + q + 1 (${p + q + 1}) ")
      } else assert(allCoefs.length == p + q, s"Found ${allCoefs.length} coefficients but we expected p + q (${p + q})")
      val intercept = if (useIntercept) Some(allCoefs(0)) else None
      val arTerms = if (intercept.isDefined) allCoefs.slice(1, p + 1) else allCoefs.take(p)
      val maTerms = allCoefs.takeRight(q)
      val logLik = arimaModel.logLikelihoodCSS(tsFiltered)
      val isStationary = arimaModel.isStationary().toString
      // These rows carry no group value, unlike the grouped branch. Their shape must line up with
      // outputSQLSchema when converted below.
      val predRows = for (step <- 0 until numPredictions) yield Seq(step + 1, stepsPredictions(step))
      val modelRow = Seq(Seq(gson.toJson(arTerms), gson.toJson(maTerms), intercept.getOrElse(Double.NaN), logLik, isStationary, MAPE))
      (predRows, modelRow)
    } finally filteredDF.unpersist()

    /**
      * Save results into HDFS and add to Output Manager
      **/
      // Combine results
    val outputTabSchema = TabularSchema(getOutputColDefs(params))
    val outputSQLSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(outputTabSchema)
    val outputModelTabSchema = getModelOutputSchema(params, inputColDefs)
    val outputModelSQLSchema = sparkUtils.convertTabularSchemaToSparkSQLSchema(outputModelTabSchema)
    val outputRdd = MLlibUtils.mapSeqToCorrectType(sc.parallelize(predictionsRows), outputSQLSchema)
    val outputDF = sqlContext.createDataFrame(outputRdd, sparkUtils.convertTabularSchemaToSparkSQLSchema(outputTabSchema))
    val modelMetricsRdd = MLlibUtils.mapSeqToCorrectType(sc.parallelize(modelDescriptionRows), outputModelSQLSchema)
    val outputModelMetricsDF = sqlContext.createDataFrame(modelMetricsRdd, outputModelSQLSchema)

    // The metrics go to a sibling path of the main output. Its location is passed through the
    // addendum so that createVisualResults can read it back.
    val modelMetricsPath = outputPath + "_model"
    sparkUtils.saveDataFrame(modelMetricsPath, outputModelMetricsDF, HdfsStorageFormatType.CSV, overwrite, None, Map(), TSVAttributes.defaultCSV)

    val messageStart =  List(
      List("<b>Parameters selected</b>", ""),
      List("Non-Seasonal Orders: ", s"{$p, $d, $q}"),
      List[String]("Include Intercept: ", useIntercept.toString),
      List[String]("Time Series Column: ", colToProcess),
      List[String]("Order By Column:", colToOrderBy),
      List[String]("Grouping Column: ", colToGroupBy),
      List[String]("Steps Ahead: ", numPredictions.toString)
    ) ++
      List(
        AddendumWriter.emptyRow,
        List("<b>Output</b>", ""))

    val message = HtmlTabulator.format(messageStart) + badDataMessage +
      "<br>" + AddendumWriter.reportOutputLocation(outputPath, "The forecast results are stored at: ") +
      AddendumWriter.reportOutputLocation(modelMetricsPath, "The model(s) metrics are stored at: ")

    val addendum = Map[String, AnyRef](
      AddendumWriter.summaryKey -> message,
      modelMetricsPathKey -> modelMetricsPath
    )
    (outputDF, addendum)
  }
}
