/*
 * Wires a gradient boosted regression operator into the plugin framework. The signature pairs a
 * GUI node with a Spark runtime and supplies the operator's catalogue metadata. The GUI node
 * builds its dialog through shared boosting helpers, limited to three regression losses, and
 * renders a trained model by taking the tree ensemble out of the output wrapper. The runtime adds
 * one configuration entry. The training job then runs the shared boosting training and wraps the
 * trees in a regression model whose column schema comes from the trees' feature and label
 * metadata.
 */
package com.vellavio.plugin.ml.regression

import com.vellavio.plugin.common.HelpLinks
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.SparkIOTypedPluginJob
import com.vellavio.plugin.core.spark.SparkJobConfiguration
import com.vellavio.plugin.core.spark.SparkRuntimeWithIOTypedJob
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.ml.common.GradientBoostingCommon
import com.vellavio.plugin.ml.common.GradientBoostingCommon._
import com.vellavio.plugin.ml.model.GradientBoostingRegressionModel
import com.vellavio.plugin.model._
import org.apache.spark.SparkContext
import com.vellavio.plugin.core.icon.OperatorIcon
import com.vellavio.plugin.core.icon.Hexagon

/**
 * The two type parameters bind this operator's GUI node to its runtime; getMetadata adds only
 * display and catalogue details.
 */
class GradientBoostingRegressionSignature extends OperatorSignature[
  GradientBoostingRegressionGUINode,
  GradientBoostingRegressionRuntime] {

  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Gradient Boosting Regression",
      category = OperatorCategories.MODEL,
      authorOption = None,
      versionOption = 1,
      iconNameOption = Some(OperatorIcon("gradientBoostRegression", Hexagon)),
      helpURLOption = Some(HelpLinks.GradientBoostingRegression),
      shortDescriptionOption = Some(
        "A <b>Modeling Operator</b> that uses iteratively trained decision trees to minimize " +
          "a loss function for a regression. " +
          "Gradient Boosted Trees handle both categorical and continuous features, " +
          "extend to the multiclass classification setting, do not require feature scaling, " +
          "and are able to capture non-linearities and feature interactions. "))
  }
}

/**
 * Consumes a tabular dataset and produces a regression model wrapper, matching the input and
 * output types of the runtime and training job below.
 */
class GradientBoostingRegressionGUINode
  extends OperatorGUINode[TabularDataset, RegressionModelWrapper] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    // Only the three listed losses are offered, with the Gaussian label preselected; forRegression
    // = true tells the shared placement helper that it is configuring a regression operator.
    GradientBoostingCommon.onGUINodePlacement(
      operatorDialog, operatorDataSourceManager, operatorSchemaManager,
      Seq(gaussianLossLabel, laplacianLossLabel, poissonLossLabel),
      defaultLoss = gaussianLossLabel,
      forRegression = true)
  }
  override def onOutputVisualization(params: OperatorParameters,
                                     output: RegressionModelWrapper,
                                     visualFactory: VisualModelFactory): VisualModel = {
    // The cast throws ClassCastException if the wrapper holds any model other than
    // GradientBoostingRegressionModel.
    val gbTrees = output.model.asInstanceOf[GradientBoostingRegressionModel].gbTrees
    // Only the tree ensemble and the operator parameters reach the shared renderer; no other field
    // of the wrapper is read.
    GradientBoostingCommon.onGUINodeOutputVisualization(params, gbTrees, visualFactory)
  }
}

class GradientBoostingRegressionRuntime
  extends SparkRuntimeWithIOTypedJob[
    GradientBoostingRegressionTrainingJob,
    TabularDataset,
    RegressionModelWrapper] {

  override def getSparkJobConfiguration(
                                         parameters: OperatorParameters,
                                         input: TabularDataset): SparkJobConfiguration = {
    // Starting from the parent's configuration keeps every setting it builds, and the returned
    // object is that same configuration, changed in place.
    val config = super.getSparkJobConfiguration(parameters, input)
    // Only this key is added to the configuration built by the parent runtime, so stage progress
    // display is turned off for this job.
    config.additionalParameters += ("alpine.spark.show.stage.progress" -> "false")
    config
  }
}

class GradientBoostingRegressionTrainingJob
  extends SparkIOTypedPluginJob[TabularDataset, RegressionModelWrapper] {

  /**
   * Training is done entirely by the shared helper. This method then only assembles the model and
   * its schema. The use-optimal-number-of-trees flag is true only when the parameter string is
   * exactly "yes", so "Yes" or any other value gives false.
   */
  override def onExecution(sparkContext: SparkContext,
                           appConf: scala.collection.mutable.Map[String, String],
                           input: TabularDataset,
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): RegressionModelWrapper = {
    // A fresh utilities object is built on this job's SparkContext and passed into the shared
    // training call.
    val sparkUtils = new SparkRuntimeUtils(sparkContext)
    // The returned ensemble supplies featureNames, featureIsCat and labelName, which the schema
    // construction below depends on.
    val gbTrees = GradientBoostingCommon.onJobExecution(
      sparkContext, sparkUtils, input, operatorParameters, listener)

    // The label column is always typed Double, as a regression target.
    val model = new GradientBoostingRegressionModel(
      gbTrees,
      useOptimalNumTrees =
        operatorParameters.getStringValue(GradientBoostingCommon.useOptNumTreesParamId) == "yes",
      gbTrees.featureNames.zip(gbTrees.featureIsCat)
        .map { case (featName, featIsCat) =>
          // Categorical features become String columns and all others Double, for example (age,
          // false) gives a Double column named age.
          new ColumnDef(featName,
            if (featIsCat) ColumnType.String else ColumnType.Double)
        },
      new ColumnDef(gbTrees.labelName, ColumnType.Double))

    // The operator info is attached so the wrapped model keeps a reference to the operator that
    // produced it.
    RegressionModelWrapper(
      "Gradient Boosted Regression Trees", model, Some(operatorParameters.operatorInfo))
  }
}
