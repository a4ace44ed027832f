package com.vellavio.plugin.sampling.montecarlo

import breeze.numerics.sqrt
import breeze.stats.distributions.{Gaussian, Poisson}
import breeze.stats.{mean, variance}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HtmlTabulator
import com.vellavio.plugin.core.visualization.{CompositeVisualModel, HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core._
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable

/**
 * This operator is designed as an exercise in building simulations using DataFrames/DataSets.
 * The idea is to fit the best distributions to some columns and then sample from those distributions to
 * create “synthetic” data. The user selects which columns to use
 * for simualation, which distributions to fit, and the number of samples to draw.
 * We use maximum liklihood estimates for the parameters of the fitted distributions.
 * Currently we handle Gaussian and Poisson distributions.
 */
class MonteCarloSignature extends OperatorSignature[MonteCarloGUINode, MonteCarloRuntime] {
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(
      name = "Monte Carlo Simulation",
      category = "Sample",
      authorOption = Some("Alex Example"),
      versionOption = 2,
      helpURLOption = None,
      iconNameOption = None,
      shortDescriptionOption = Some("Monte Carlo simulation prototype."))
  }
}

object MonteCarloUtil {
  /**
   * These ids tie dialog fields to the values the job reads; renaming one on only one side breaks
   * the link.
   */
  val SUMMARY_TABLE_ID = "output_table_summary"
  val COLUMNS_WEIBULL_KEY = "columnsWeibull"
  val COLUMNS_EMPIRICAL_KEY = "columnsEmpirical"
  val COLUMNS_GAUSSIAN_KEY = "columnsGaussian"
  val COLUMNS_POISSON_KEY = "columnsPoisson"
  val NUM_SAMPLES_KEY = "numberOfSamples"

  /**
   * Returns only the second element of the selection result, as a list of column names.
   */
  def getColumnsToKeep(parameters: OperatorParameters, key: String): Seq[String] = {
    parameters.getTabularDatasetSelectedColumns(key)._2
  }
}

/**
 * Defines the dialog, the output schema and the output visualization
 * of the operator.
 */
class MonteCarloGUINode extends SparkDataFrameGUINode[MonteCarloJob] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {


    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_GAUSSIAN_KEY,
      "Columns to fit Gaussian distribution",
      ColumnFilter.NumericOnly,
      "main", required = false)

    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_POISSON_KEY,
      "Columns to fit Poisson distribution",
      ColumnFilter.NumericOnly,
      "main", required = false)

    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_EMPIRICAL_KEY,
      "Columns to fit empirical distribution",
      ColumnFilter.NumericOnly,
      "main", required = false)

    operatorDialog.addTabularDatasetColumnCheckboxes(
      MonteCarloUtil.COLUMNS_WEIBULL_KEY,
      "Columns to fit Weibull distribution",
      ColumnFilter.NumericOnly,
      "main", required = false)

    // Bounds are 1 to Int.MaxValue with a default of 100; num_samples is always at least 1, so the
    // output always has rows.
    operatorDialog.addIntegerBox(MonteCarloUtil.NUM_SAMPLES_KEY,
      "Number of samples to draw",1, Int.MaxValue, 100)

    super.onPlacement(operatorDialog, operatorDataSourceManager, operatorSchemaManager)
  }

  /**
   * Transform the input schema into the output schema.
   * Keeps the columns selected for Gaussian and Poisson fitting.
   *
   * @param inputSchema The input schema could be either [[TabularSchema]] or [[StreamingSchema]]. This
   *                    can be obtained by using the method getTabularSchema() or getStreamingSchema()
   *                    respectively on the tabular/streaming dataset "in" port of the NodeInterface.
   * @return The output schema. A [[TabularSchema]] has the method constructor
   *         TabularSchema(columnDefs: Seq[ColumnDef]) which can be used to define the output schema. The
   *         resulting [[TabularSchema]] can be used as the argument to the method setTabularSchema(schema:
   *         TabularSchema) on the tabular dataset "out" port of NodeInterface.
   */
  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         params: OperatorParameters) : Seq[ColumnDef] = {
    val columnsGaussian = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_GAUSSIAN_KEY)
    val columnsPoisson = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_POISSON_KEY)
    // Keeps the input's own column order and definitions, and a column picked for both fits
    // appears only once.
    inputSchema.getDefinedColumns.filter {
      colDef =>
        columnsGaussian.contains(colDef.columnName) ||
          columnsPoisson.contains(colDef.columnName)
    }
  }

  /**
   * Create a visual model which will be displayed after this operator
   * has been run.
   */
  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    val addendum = output.addendum
    // A missing summary becomes an empty string, so the Summary tab still renders.
    val summaryTable: String = addendum.getOrElse(MonteCarloUtil.SUMMARY_TABLE_ID, "").toString
    val compositeVisualModel = new CompositeVisualModel
    compositeVisualModel.addVisualModel("Data",
      visualFactory.createTabularDatasetVisualization(output))
    compositeVisualModel.addVisualModel("Summary",
      new HtmlVisualModel(summaryTable))
    compositeVisualModel
  }
}

class MonteCarloJob extends SparkDataFrameJob {
  override def transformWithAddendum(params: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {
    // 1. Some setting up.
    val sc = dataFrame.sqlContext.sparkContext
    val sqlContext = dataFrame.sqlContext

    // 3. Figure out how many new samples to draw. Call it num_samples.
    // All of the results have to be the same length because storing them in a dataframe.
    // If someone wants less samples in their synthetic data, can use the sampling operator.
    val num_samples = params.getIntValue(MonteCarloUtil.NUM_SAMPLES_KEY)
    // The first entry is the header row; each fitted column appends one row below it, in fitting
    // order.
    var summary_map = mutable.Seq(Seq("Column", "Distribution", "Parameters"))
    // 4a. For each Gaussian finish the distribution, get_sample(num_samples) of them and put them in a list.
    val columnsGaussian = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_GAUSSIAN_KEY)
    val map_of_draws = mutable.Map[String,Array[Double]]()
    // Any numeric column is read as a Number and fitted as double values. takeSample without replacement and
    // with seed 0 fits on at most 1000 values, the same ones on every run over the same data.
    for (column <- columnsGaussian) {
      // Get the column as an RDD.
      val col_data = dataFrame.select(column).rdd.map{_.getAs[Number](0).doubleValue}.takeSample(false, 1000,0) // 1000 at a time if data is really big.
      // Find the distribution
      val mu : Double = mean(col_data)
      // The Gaussian takes a standard deviation, hence the sqrt. For example, a variance of 4.0
      // gives sigma 2.0, while the summary reports the variance itself.
      val sigma : Double = sqrt(variance(col_data))
      val new_dist = new Gaussian(mu,sigma)
      // Draw from the distribution.
      val new_draws =  new_dist.sample(num_samples).toArray
      // If a column name repeats, the first draws are kept and later ones are dropped.
      map_of_draws.getOrElseUpdate(column, new_draws)
      summary_map = summary_map :+ Seq(column, "Gaussian", "Mean=" + mean(col_data).toString + ", Variance="+variance(col_data).toString)
    }
    // 4b. (Copy and paste of the code in 4a) For each Poisson finish the distribution, get_sample(num_samples) of them and put them in a list.
    val columnsPoisson = MonteCarloUtil.getColumnsToKeep(params, MonteCarloUtil.COLUMNS_POISSON_KEY)
    val map_of_draws_Poisson = mutable.Map[String,Array[Double]]()
    for (column <- columnsPoisson) {
      // Get the column as an RDD.
      val col_data = dataFrame.select(column).rdd.map{_.getAs[Number](0).doubleValue}.takeSample(false, 1000,0) // 1000 at a time if data is really big.
      // Find the distribution
      val lambda : Double = mean(col_data)
      val new_dist = new Poisson(lambda)
      // Draw from the distribution.
      val new_draws =  new_dist.sample(num_samples).toArray.map(_.toDouble)
      map_of_draws_Poisson.getOrElseUpdate(column, new_draws);
      summary_map = summary_map :+ Seq(column, "Poisson", "Lambda=" + mean(col_data).toString)
    }
    // 5. Take each subarray of length num_cols that you get from draws and Row.fromSeq() it.
    // The columns are those of defineOutputSchemaColumns: the input's order, each column once.
    val columnsOutput = dataFrame.columns.filter(c => columnsGaussian.contains(c) || columnsPoisson.contains(c))
    var df_rdd = Array[Row]()
    // Every draw array holds exactly num_samples values, so index row is always in range; all rows
    // are built on the driver before being parallelized.
    for (row <- 0 until num_samples) {// run through the ith entry of all the draws.
      var row_data = Array[Double]()
      // Values follow columnsOutput, as tab_schema below does, or values land under the wrong
      // names. A column fitted both ways takes its Gaussian draws.
      for (column <- columnsOutput) {
        row_data = row_data :+ map_of_draws.getOrElse(column, map_of_draws_Poisson(column))(row)
      }
      //then add to row RDD
      df_rdd = df_rdd :+ Row.fromSeq(row_data)
    }
    // Construct the output schema
    val tab_schema = TabularSchema(columnsOutput.map(column => new ColumnDef(column, ColumnType.Double)))
    // 6. Put the rows together into an RDD:
    // 7. Wrap the RDD in a DataFrame
    val outputDF = sqlContext.createDataFrame(
      sc.parallelize(df_rdd),
      sparkUtils.convertTabularSchemaToSparkSQLSchema(tab_schema)
    )
    // This key must match the one read in onOutputVisualization, or the Summary tab shows empty
    // HTML.
    val addendum = Map[String, AnyRef](MonteCarloUtil.SUMMARY_TABLE_ID -> HtmlTabulator.format(summary_map))
    (outputDF,addendum)
  }
}

class MonteCarloRuntime extends SparkDataFrameRuntime[MonteCarloJob]
