package com.vellavio.plugin.transformations.Resample

import com.vellavio.plugin.core.spark.utils.{BadDataReportingUtils, SparkRuntimeUtils}
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.utils.{AddendumWriter, HdfsParameterUtils}
import com.vellavio.plugin.core.{OperatorParameters, OperatorListener}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.utils.{SparkParameterUtils, HtmlTabulator}
import org.apache.spark.sql.{Row, DataFrame}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.SparkContext._

class ResampleSparkJob extends SparkDataFrameJob {

    override def transformWithAddendum(operatorParameters: OperatorParameters,
                              rawDataFrame: DataFrame,
                              sparkUtils: SparkRuntimeUtils,
                              listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    // get values from operatorParameters
    val classColName = operatorParameters.getTabularDatasetSelectedColumn(ResampleParameters.resampleColKey)._2
    val balanceAll = operatorParameters.getStringValue(ResampleParameters.balanceAllUserSelection)
    val classToReBalanced = operatorParameters.getStringValue(ResampleParameters.classNameKey)
    val resampleFraction = operatorParameters.getDoubleValue(ResampleParameters.resampleFraction)
    val computeExact = operatorParameters.getStringValue(ResampleParameters.computeExactUserSelection)
    val userSetSeed = operatorParameters.getStringValue(ResampleParameters.useRandomSeedUserSelection)
    val randomSeed = operatorParameters.getIntValue(ResampleParameters.randomSeed)
    val withReplacementSelection = operatorParameters.getStringValue(ResampleParameters.withReplacementUserSelection)
    /**
     * Any value other than "Yes" means sampling without replacement.
     */
    val replaceBool = withReplacementSelection == "Yes"

    // persist dataframe according to the spark setting
    rawDataFrame.persist(StorageLevel.fromString(SparkParameterUtils.getStorageLevel(operatorParameters).getOrElse("NONE")))

    // filter out null in class column
    val (dfFilteredNullsRemoved, nullDataMessage) =
      // Nulls must be removed here because the class values later go through r(0).toString, which
      // would throw on a null.
      BadDataReportingUtils.filterNullDataAndReportGeneral(
        row => row.isNullAt(row.fieldIndex(classColName)), rawDataFrame, operatorParameters, sparkUtils,
        BadDataReportingUtils.defaultDataRemovedMessage)

    // check whether the column for classification has the value for re-balanced
    val classIsEmpty = dfFilteredNullsRemoved.filter(dfFilteredNullsRemoved(classColName) === classToReBalanced).rdd.isEmpty()
    // The missing-class check only applies when a single class is being rebalanced.
    if (balanceAll == "No" && classIsEmpty) {
      throw new OperatorFailedException(s"The value $classToReBalanced does not occur in the column $classColName.")
    }

    // check the number of class is not over the limit
    val limitDistinct = 100
    val nDistinct = dfFilteredNullsRemoved.select(classColName).distinct.count
    // The per-class counts are collected to the driver and turned into the fractions map, so this
    // cap bounds their size.
    if (nDistinct > limitDistinct) {
      throw new OperatorFailedException(s"The column $classColName contains more than $limitDistinct distinct values.")
    }

    // calculate the fraction for each class in classColName and map the class name to its fraction
    // sampleByKey(Exact) takes a map as a parameter to sample the data
    val origClassAndNumber = dfFilteredNullsRemoved.groupBy(classColName).count().collect()
    val newClassAndFraction = calculateNewFractions(colName = classColName, classToAdjust = classToReBalanced,
      balanceSelection = balanceAll, dataFrame = dfFilteredNullsRemoved, classToReBalanced = classToReBalanced,
      resampleFraction = resampleFraction, origClassAndNumber = origClassAndNumber)

    // Using zip to pair up each row and the class name in that row
    val dfClass = dfFilteredNullsRemoved.select(classColName).rdd.map(r => r(0).toString)
    /**
     * zip needs both sides to have the same partitions and the same row count in each. Both come
     * from dfFilteredNullsRemoved through narrow maps only, so they line up. Adding a filter or
     * shuffle to just one side would break the pairing.
     */
    val pairedRDD = dfClass.zip(dfFilteredNullsRemoved.rdd)

    // use sampleByKey(Exact) on the RDD[(String, Row)] keyed by class name
    val resampled = (computeExact, userSetSeed) match {
      case ("No", "No") => pairedRDD.sampleByKey(withReplacement = replaceBool, fractions = newClassAndFraction)
      case ("No", "Yes") => pairedRDD.sampleByKey(withReplacement = replaceBool, fractions = newClassAndFraction, seed = randomSeed)
      case ("Yes", "No") => pairedRDD.sampleByKeyExact(withReplacement = replaceBool, fractions = newClassAndFraction)
      case ("Yes", "Yes") => pairedRDD.sampleByKeyExact(withReplacement = replaceBool, fractions = newClassAndFraction, seed = randomSeed)
    }
    /**
     * The class key is dropped, so each output row keeps the original schema.
     */
    val resampledDF = dfFilteredNullsRemoved.sqlContext.createDataFrame(resampled.map(_._2), dfFilteredNullsRemoved.schema)

    // calculate the new distribution for the addendum
    val outputClassAndNumber = resampledDF.groupBy(classColName).count().collect()

    // prepare the addendum for the message part
    val headerMessage = List(
      List("<b>Selected Parameters:</b>", " "),
      List(" ", " "),
      List("Select Column for Resampling:", classColName)
    )
    // These messages depend on whether balancing all classes was selected or not
    val ifBalanceAllMessage = if (balanceAll == "Yes") {
      List(List("Balance All Values in Selected Column:", balanceAll))
    } else {
      List(List("Balance All Values in Selected Column:", balanceAll),
        List("Single Value from Selected Column for Resampling:", classToReBalanced),
        List("Multiplier for Up-Sampling or Down-Sampling:", resampleFraction.toString))
    }
    // These messages are always displayed, regardless of selected parameters
    val alwaysMessage = List(
      List("Sample with Replacement:", withReplacementSelection),
      List("Exact (Slower):", computeExact)
    )
    // If random seed was set by user, display in messages
    val randomMessage = if (userSetSeed == "Yes") {
      List(List("Use Random Seed:", userSetSeed),
        List("Random Seed:", randomSeed.toString))
    } else {
      List(List("Use Random Seed:", userSetSeed))
    }
    // Sort the classes by number of instances, descending
    val sortedOrigClassAndNumber = origClassAndNumber.toSeq.sortBy(r => -1L * r(1).asInstanceOf[Long]).toList
    val sortedOutputClassAndNumber = outputClassAndNumber.toSeq.sortBy(r => -1L * r(1).asInstanceOf[Long]).toList
    // Create messages for top 10 classes' distributions for the addendum
    val inputClassMessage = List(AddendumWriter.emptyRow) ++
      List(List("<b>Input Distribution (Top 10):</b>", "")) ++
      List(List("Class Name", "Count")) ++
      // show classes which have top 10 numbers of rows
      sortedOrigClassAndNumber.map(r => List(r(0).toString, r(1).toString)).take(10)
    val outputClassMessage = List(AddendumWriter.emptyRow) ++
      List(List("<b>Output Distribution (Top 10):</b>", "")) ++
      List(List("Class Name", "Count")) ++
      sortedOutputClassAndNumber.map(r => List(r(0).toString, r(1).toString)).take(10) ++
      List(AddendumWriter.emptyRow)
    // Put together all messages
    val parametersMessage = HtmlTabulator.format(headerMessage ++ ifBalanceAllMessage ++ alwaysMessage ++ randomMessage) +
      HtmlTabulator.format(inputClassMessage) +
      HtmlTabulator.format(outputClassMessage) +
      nullDataMessage +
      AddendumWriter.reportOutputLocation(HdfsParameterUtils.getOutputPath(operatorParameters))
    val addendum = AddendumWriter.createStandardAddendum(parametersMessage)

    (resampledDF, addendum)
  }

  // function to calculate the new fraction for each class in the class column
  // returns the map that maps class name to its new fraction
  private def calculateNewFractions(colName: String, classToAdjust: String, balanceSelection: String,
       dataFrame: DataFrame, classToReBalanced: String, resampleFraction: Double, origClassAndNumber: Array[Row]): Map[String, Double] = {
    // Only "Yes" and "No" are matched, and any other value raises a MatchError.
    balanceSelection match {
      case "Yes" => {  // re-balance all the classes
        // calculate number of rows in the most numerous class
        val maxClassNum = origClassAndNumber.map(r => r(1).asInstanceOf[Long]).max
        // calculate new fraction for each class
        origClassAndNumber.map { r => {
          val className = r(0).toString
          // The largest class gets 1.0 and the others scale up to its size. For example, counts
          // a=100 and b=25 give a -> 1.0 and b -> 4.0.
          val fractionEachClass = 1.0 * maxClassNum / r(1).toString.toLong
          className -> fractionEachClass
        }}.toMap
      }
      case "No" => {
        origClassAndNumber.map { r => {
          val className = r(0).toString
          val fractionEachClass = className match {
            // The backticks compare against the existing classToReBalanced value instead of
            // binding a new name that would match every class.
            case `classToReBalanced` => resampleFraction  // re-balance only the selected class
            // A fraction of 1.0 keeps the other classes at their expected original size.
            case _ => 1.0 // other classes fraction set to 1
          }
          className -> fractionEachClass
        }
        }.toMap
      }
    }
  }
}
