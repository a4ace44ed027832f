/*
 * The dialog, the training job and the result view all use the parameter ids and loss labels
 * defined here. onGUINodePlacement registers the boxes under those ids. onJobExecution reads them
 * back, drops rows with nulls, and looks up the chosen loss label in losses to get both the loss
 * and the mode for BoostingStrategy; it then trains a GradientBoostedTreesDefault.
 * onGUINodeOutputVisualization turns that trained model and the same parameters into an HTML
 * table. Renaming an id or a label means changing it everywhere it appears here.
 */
package com.vellavio.plugin.ml.common

import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io.{HdfsTabularDataset, OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HtmlTabulator
import com.vellavio.plugin.core.visualization.{HtmlVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.core.{OperatorListener, OperatorParameters}
import org.apache.spark.SparkContext
import org.apache.spark.mllib.tree.configuration.{BoostingStrategy, FeatureType}
import org.apache.spark.mllib.tree.loss._
import org.apache.spark.mllib.tree.model.DecisionTreeModel
import org.apache.spark.sql.functions.col
import spark_ml.model.gb.GradientBoostedTreesDefault

/**
  * The dialog, training and visualization shared by Gradient Boosting Classification and Regression.
  */
object GradientBoostingCommon {
  /**
   * These labels are both the loss dropdown choices and the keys of losses, which onJobExecution
   * looks up with apply. A label with no entry in losses fails that lookup with
   * NoSuchElementException. The mode is taken from the Boolean in losses, not from the operator's
   * forRegression flag.
   */
  val adaBoostLossLabel = "AdaBoost (Exponential Loss)"
  val logLossLabel = "Log Loss (Bernoulli)"
  val truncHingeLossLabel = "Truncated Hinge Loss"
  val gaussianLossLabel = "Gaussian (Squared Error)"
  val laplacianLossLabel = "Laplacian (Absolute Error)"
  val poissonLossLabel = "Poisson"

  /** The loss each label names, and whether it trains a regression. */
  val losses: Map[String, (Loss, Boolean)] = Map(
    adaBoostLossLabel -> (ExponentialLoss, false),
    logLossLabel -> (LogLoss, false),
    truncHingeLossLabel -> (TruncatedHingeLoss, false),
    gaussianLossLabel -> (SquaredError, true),
    laplacianLossLabel -> (AbsoluteError, true),
    poissonLossLabel -> (PoissonLoss, true))

  /**
   * The dialog registers these ids and onJobExecution and the visualization read them, so each
   * must stay identical in all three places.
   */
  val dependentColumnParamId = "dependentColumn"
  val independentColumnsParamId = "independentColumns"
  val lossTypeParamId = "lossType"
  val numTreesParamId = "numTrees"
  val learningRateParamId = "learningRate"
  val maxDepthParamId = "maxDepth"
  val minInstancesPerNodeParamId = "minInstancesPerNode"
  val maxBinsParamId = "maxBins"
  val subsamplingRateParamId = "subsamplingRate"
  val useOptNumTreesParamId = "useOptimalNumTrees"
  val validationFractionParamId = "validationFraction"

  /**
   * lossTypes and defaultLoss let each operator offer its own subset of the labels. forRegression
   * only limits the dependent column to numeric columns.
   */
  def onGUINodePlacement(operatorDialog: OperatorDialog,
                         operatorDataSourceManager: OperatorDataSourceManager,
                         operatorSchemaManager: OperatorSchemaManager,
                         lossTypes: Seq[String],
                         defaultLoss: String,
                         forRegression: Boolean): Unit = {
    operatorDialog.addTabularDatasetColumnDropdownBox(dependentColumnParamId, "Dependent Column",
      if (forRegression) ColumnFilter.NumericOnly else ColumnFilter.All, "main")
    operatorDialog.addTabularDatasetColumnCheckboxes(independentColumnsParamId, "Independent Columns",
      ColumnFilter.All, "main")
    operatorDialog.addDropdownBox(lossTypeParamId, "Loss Function", lossTypes, defaultLoss)
    // Each integer box takes a minimum, a maximum and a default, so the number of trees is 1 to
    // 1000 with 20 by default.
    operatorDialog.addIntegerBox(numTreesParamId, "Number of Trees", 1, 1000, 20)
    // The flags after the bounds are inclusiveMin and inclusiveMax, as in the Correlation Filter
    // dialog, so the learning rate must lie in (0, 1].
    operatorDialog.addDoubleBox(learningRateParamId, "Learning Rate", 0, 1, false, true, 0.1)
    operatorDialog.addIntegerBox(maxDepthParamId, "Maximum Tree Depth", 1, 30, 3)
    operatorDialog.addIntegerBox(minInstancesPerNodeParamId, "Minimum Rows per Leaf", 1, Int.MaxValue, 1)
    operatorDialog.addIntegerBox(maxBinsParamId, "Number of Bins for Numeric Columns", 2, 1000, 32)
    // Same bounds as the learning rate: the fraction of rows per tree lies in (0, 1], defaulting
    // to the whole sample.
    operatorDialog.addDoubleBox(subsamplingRateParamId, "Fraction of Rows per Tree", 0, 1, false, true, 1.0)
    operatorDialog.addRadioButtons(useOptNumTreesParamId, "Use the Optimal Number of Trees", Seq("yes", "no"), "no")
    // Both bounds are exclusive, so the fraction lies strictly between 0 and 1. It is read only
    // when the optimal-trees option is "yes".
    operatorDialog.addDoubleBox(validationFractionParamId, "Fraction of Rows Held Out to Find the Optimal Number",
      0, 1, false, false, 0.2)
  }

  /**
    * Trains on the rows without nulls in the chosen columns. The rows held out to find the optimal
    * number of trees are only held out when that number is used.
    */
  def onJobExecution(sparkContext: SparkContext,
                     sparkUtils: SparkRuntimeUtils,
                     input: TabularDataset,
                     operatorParameters: OperatorParameters,
                     listener: OperatorListener): GradientBoostedTreesDefault = {
    val labelName = operatorParameters.getTabularDatasetSelectedColumnName(dependentColumnParamId)
    // The label is removed from the features, so a column checked in both boxes is never used to
    // predict itself.
    val featureNames = operatorParameters.getTabularDatasetSelectedColumnNames(independentColumnsParamId)
      .filterNot(_ == labelName).toSeq
    // The input must be an HdfsTabularDataset. The label comes first in the selection, followed by
    // the features in their selected order.
    val selected = sparkUtils.getDataFrame(input.asInstanceOf[HdfsTabularDataset])
      .select((labelName +: featureNames).map(col): _*)
    // Drops every row with a null in any selected column. For example, 100 selected rows with 7
    // holding a null give "Training on 93 rows; rows removed due to null values: 7". Getting the
    // two counts takes two Spark actions.
    val data = selected.na.drop()
    val rows = data.count()
    listener.notifyMessage(s"Training on $rows rows; rows removed due to null values: ${selected.count() - rows}")

    val (loss, forRegression) = losses(operatorParameters.getStringValue(lossTypeParamId))
    val strategy = BoostingStrategy.defaultParams(if (forRegression) "Regression" else "Classification")
    strategy.loss = loss
    // numIterations is the number of trees in the ensemble.
    strategy.numIterations = operatorParameters.getIntValue(numTreesParamId)
    strategy.learningRate = operatorParameters.getDoubleValue(learningRateParamId)
    strategy.treeStrategy.maxDepth = operatorParameters.getIntValue(maxDepthParamId)
    strategy.treeStrategy.minInstancesPerNode = operatorParameters.getIntValue(minInstancesPerNodeParamId)
    strategy.treeStrategy.maxBins = operatorParameters.getIntValue(maxBinsParamId)
    strategy.treeStrategy.subsamplingRate = operatorParameters.getDoubleValue(subsamplingRateParamId)
    // With None no rows are held out, so training uses every non-null row.
    val validationFraction =
      if (operatorParameters.getStringValue(useOptNumTreesParamId) == "yes") {
        Some(operatorParameters.getDoubleValue(validationFractionParamId))
      } else None

    val gbTrees = GradientBoostedTreesDefault.train(data, labelName, featureNames, strategy, validationFraction)
    listener.notifyMessage(s"Trained ${gbTrees.model.trees.length} trees; " +
      s"the optimal number of trees is ${gbTrees.optimalTreeCount}")
    gbTrees
  }

  /**
    * The settings, then one row per tree: weight, depth, node count, root split (rows up to a numeric
    * threshold or in the listed categories go left) and the validation loss of the trees so far.
    */
  def onGUINodeOutputVisualization(params: OperatorParameters,
                                   gbTrees: GradientBoostedTreesDefault,
                                   visualFactory: VisualModelFactory): VisualModel = {
    val trees = gbTrees.model.trees
    // Validation losses are shown with 4 decimals. Each row gets its tree's loss through lift(i),
    // so a tree with no recorded loss simply gets a shorter row.
    val errors = gbTrees.validationErrors.map(e => f"$e%.4f")
    val rows = trees.indices.map { i =>
      // Trees are numbered from 1; weights are shown with 3 decimals.
      Seq((i + 1).toString, f"${gbTrees.model.treeWeights(i)}%.3f", trees(i).depth.toString,
        trees(i).numNodes.toString, rootSplit(gbTrees, trees(i))) ++ errors.lift(i)
    }
    // The "Validation loss" header appears only when validationErrors is non-empty, matching rows
    // that then carry a loss.
    val header = Seq("Tree", "Weight", "Depth", "Nodes", "Root split") ++ errors.headOption.map(_ => "Validation loss")
    HtmlVisualModel(
      s"Dependent column: ${gbTrees.labelName}<br>" +
        s"Independent columns: ${gbTrees.featureNames.mkString(", ")}<br>" +
        s"Loss: ${params.getStringValue(lossTypeParamId)}<br>" +
        s"Trees: ${trees.length}; optimal number of trees: ${gbTrees.optimalTreeCount}" +
        s" (used for predictions: ${params.getStringValue(useOptNumTreesParamId)})<br>" +
        HtmlTabulator.format(header +: rows))
  }

  /**
   * A tree with no root split is a single leaf.
   */
  private def rootSplit(gbTrees: GradientBoostedTreesDefault, tree: DecisionTreeModel): String =
    tree.topNode.split.map { split =>
      val name = gbTrees.featureNames(split.feature)
      // A continuous split shows its threshold with 4 significant digits: 12.345678 gives "x at
      // 12.35". For a categorical split, categories maps category names to indices; the names
      // whose index, as a Double, is in split.categories are listed in sorted order. For example,
      // {"a"->0, "b"->1, "c"->2} with categories 0.0 and 2.0 gives "color in {a, c}".
      if (split.featureType == FeatureType.Continuous) f"$name at ${split.threshold}%.4g"
      else gbTrees.categories(split.feature).get.filter { case (_, index) => split.categories.contains(index.toDouble) }
        .keys.toSeq.sorted.mkString(s"$name in {", ", ", "}")
    }.getOrElse("(a single leaf)")
}
