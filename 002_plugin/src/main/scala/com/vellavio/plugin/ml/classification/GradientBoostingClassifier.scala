package com.vellavio.plugin.ml.classification

import com.vellavio.plugin.common._
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, OperatorSchemaManager, TabularDataset}
import com.vellavio.plugin.core.spark.{SparkIOTypedPluginJob, SparkJobConfiguration, SparkRuntimeWithIOTypedJob}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
import com.vellavio.plugin.ml.common.GradientBoostingCommon
import org.apache.spark.SparkContext
import com.vellavio.plugin.model.ClassificationModelWrapper
import com.vellavio.plugin.core.icon.{Hexagon, OperatorIcon}
import com.vellavio.plugin.ml.model.GradientBoostingClassifierModel

class GradientBoostingClassifierSignature
  extends OperatorSignature[GradientBoostingClassifierGUINode, GradientBoostingClassifierRuntime] {
  def getMetadata(): OperatorMetadata = {
    new OperatorMetadata(
      name = "Gradient Boosting Classification",
      category = OperatorCategories.MODEL,
      authorOption = None,
      versionOption = 1,
      helpURLOption = Some(HelpLinks.GradientBoostingClassifier),
      iconNameOption = Some(OperatorIcon("gradientBoostClassifier", Hexagon)),
      shortDescriptionOption = Some("A <b>Modeling Operator</b> that uses iteratively trained " +
        "decision trees to minimize a loss function for a classification. " +
        "Gradient Boosted Trees handle both categorical and continuous " +
        "features, extend to the multiclass classification setting, " +
        "do not require feature scaling, and are able to capture non-linearities and feature interactions.")
    )
  }
}

class GradientBoostingClassifierGUINode()
  extends OperatorGUINode[TabularDataset, ClassificationModelWrapper] {

  /**
    * Place the GUI elements on the canvas.
    */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager) = {
    // Classification offers only these three losses, with log loss preselected, and
    // forRegression=false selects the classifier variant.
    GradientBoostingCommon.onGUINodePlacement(
      operatorDialog,
      operatorDataSourceManager,
      operatorSchemaManager,
    Seq(
      GradientBoostingCommon.adaBoostLossLabel,
      GradientBoostingCommon.logLossLabel,
      GradientBoostingCommon.truncHingeLossLabel),
      defaultLoss = GradientBoostingCommon.logLossLabel,
    forRegression = false
    )
  }

  /**
    * Define the on-canvas visualization of the operator.
    * This method will be invoked every time the operator is placed on the
    * canvas and every time the operator finishes a successful run.
    */
  override def onOutputVisualization(params: OperatorParameters,
                                     output: ClassificationModelWrapper,
                                     visualFactory: VisualModelFactory): VisualModel = {

    // The cast only succeeds for a GradientBoostingClassifierModel; any other model type throws
    // ClassCastException.
    val gbTrees = output.model.asInstanceOf[GradientBoostingClassifierModel].gbTrees
    GradientBoostingCommon.onGUINodeOutputVisualization(params, gbTrees, visualFactory)
  }
}

class GradientBoostingClassifierRuntime
  extends SparkRuntimeWithIOTypedJob[
    GradientBoostingClassifierTrainingJob, TabularDataset, ClassificationModelWrapper] {

  /**
    * Specifies the configuration of the Spark job to be kicked off.
    *
    * @param parameters The Parameters filled in on the GUI by the end user.
    * @return The configuration for the Spark Job to be run.
    *         Amongst other things, this specifies the job class that will be running
    *         the job.
    */
  override def getSparkJobConfiguration(parameters: OperatorParameters,
                                        input: TabularDataset): SparkJobConfiguration = {
    // The default configuration is kept, and only this key is added to it.
    val config = super.getSparkJobConfiguration(parameters, input)

    // Turn off the display of Spark stage progress.
    config.additionalParameters += ("alpine.spark.show.stage.progress" -> "false")
    config
  }
}

class GradientBoostingClassifierTrainingJob
  extends SparkIOTypedPluginJob[TabularDataset, ClassificationModelWrapper] {

  /**
    * Alpine Plugin entry point method.
    */
  override def onExecution(sparkContext: SparkContext,
                           appConf: scala.collection.mutable.Map[String, String],
                           input: TabularDataset,
                           operatorParameters: OperatorParameters,
                           listener: OperatorListener): ClassificationModelWrapper = {
    val sparkUtils = new SparkRuntimeUtils(sparkContext)

    // Call the training commons to do the actual training.
    val gbTrees =
      GradientBoostingCommon.onJobExecution(
        sparkContext, sparkUtils, input, operatorParameters, listener)

    // Initialize the class labels array.
    val classLabels = new Array[String](2)
      // classLabels has exactly two slots, so every mapped integer must be 0 or 1; any other value
      // throws ArrayIndexOutOfBoundsException.
      if (gbTrees.labelTransformer.distinctValToInt.isDefined) {
        gbTrees.labelTransformer.distinctValToInt.get.foreach {
        case (label, integer) =>
          classLabels(integer.toInt) = label
      }
    } else {
      // With no label mapping, class indices 0 and 1 are named by their own digits.
      classLabels(0) = "0"
      classLabels(1) = "1"
    }

    // zip pairs names with flags by position and stops at the shorter list. A categorical feature
    // is declared String, and any other feature is declared Double.
    val featuresArr = gbTrees.featureNames.zip(gbTrees.featureIsCat).map {
      case (featName, featIsCat) =>
        ColumnDef(featName, if (featIsCat) ColumnType.String else ColumnType.Double)
    }

    val model = GradientBoostingClassifierModel(
      gbTrees,
      operatorParameters.getStringValue(GradientBoostingCommon.useOptNumTreesParamId).equals("yes"),
      classLabels,
      featuresArr,
      ColumnDef(gbTrees.labelName, ColumnType.String))
    new ClassificationModelWrapper(model)
  }
}
