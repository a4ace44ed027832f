/*
 * Trains a Naive Bayes classifier on a database table using only SQL aggregate queries, and wraps
 * the result as a classification model. The signature supplies the operator metadata. The GUI node
 * builds the dialog and renders a text summary of the trained model. The runtime first reads
 * whole-table statistics, which are used to drop constant columns and to supply fallback
 * likelihoods. It then runs queries grouped by the dependent column to get per-label Gaussian
 * parameters, category counts and row counts, and builds one Distribution per label. All queries
 * run on one shared Statement, and each result set is closed before the next query starts.
 */
package com.vellavio.plugin.ml.bayes

import com.vellavio.common.serialization.json.TypeWrapper
import com.vellavio.model.pack.ml.bayes._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.sql.{SQLGenerator, DatabaseType}
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.db.{DBExecutionContext, DBRuntime}
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.icon.{Hexagon, OperatorIcon}
import com.vellavio.plugin.core.io.{OperatorSchemaManager, ColumnDef, ColumnType, DBTable}
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.core.visualization.{TextVisualModel, VisualModel, VisualModelFactory}
import com.vellavio.plugin.model.ClassificationModelWrapper
import com.vellavio.plugin.common.HelpLinks

import scala.collection.immutable.HashSet
import scala.collection.mutable.ListBuffer

/**
 * Links the GUI node and runtime types to the operator's name, category, help link, icon and HTML
 * description.
 */
class NaiveBayesDBSignature extends OperatorSignature[NaiveBayesDBGUINode, NaiveBayesDBRuntime] {
  override def getMetadata: OperatorMetadata =
    new OperatorMetadata(
      "Naive Bayes (DB)", OperatorCategories.MODEL,
      "Sam Rivera", 1, HelpLinks.NaiveBayes,
      OperatorIcon("naiveBayes", Hexagon),
      "A <b>Classification Modeling Operator</b> that combines the <i>Bayes</i> " +
        "classification theorem with an <i>assumption of strong independence among " +
        "the predictors</i>. Specifically, the <i>Na&#239;ve Bayes</i> theorem calculates " +
        "the probability of occurrence given a prior event has occurred. Regardless " +
        "of actuality, a Na&#239;ve Bayes classifier considers the influence of predictors " +
        "on the outcome independently. Na&#239;ve Bayes is an extremely simple and fast " +
        "classification modeling technique that works with a large number of input " +
        "variables and can tolerate training on a small set of observations. " +
        "<p>" +
        "An <b><i>example</b></i> use case is determining the probability of an email " +
        "message's being SPAM based on the presence of certain keywords, but " +
        "treating each keyword independently without taking into account grammar or position."
    )
}

/**
 * The dialog stores the user's selections under these keys, and the runtime reads them back with
 * the same strings, so the two must stay identical.
 */
object NaiveBayesConstants {
  val independentKey = "independentColumns"
  val dependKey = "dependentColumns"

  /**
   * Only integer, long, string and boolean columns can be chosen as the label, because the classes
   * must be discrete values; the runtime reads every label through getString.
   */
  val dependentColumnFilter = new ColumnFilter(HashSet(ColumnType.Int, ColumnType.Long,
    ColumnType.String, ColumnType.TypeValue("BOOLEAN"), ColumnType.TypeValue("BOOL")))

}

class NaiveBayesDBGUINode extends OperatorGUINode[DBTable, ClassificationModelWrapper] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // The runtime reads this choice back with getTabularDatasetSelectedColumn under dependKey.
    operatorDialog.addTabularDatasetColumnDropdownBox(
      NaiveBayesConstants.dependKey,
      "Dependent Column",
      NaiveBayesConstants.dependentColumnFilter,
      "main",
      required = true)

    // Any column type is accepted here; the runtime treats String columns as categorical and every
    // other type as numeric, summarised by average and standard deviation.
    operatorDialog.addTabularDatasetColumnCheckboxes(
      NaiveBayesConstants.independentKey,
      "Independent Columns",
      ColumnFilter.All,
      "main",
      required = true)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: ClassificationModelWrapper,
                                     visualFactory: VisualModelFactory): VisualModel = {
    // The runtime only ever wraps a NaiveBayesModel, so this cast matches what onExecution
    // returns.
    val model = output.model.asInstanceOf[NaiveBayesModel]
    val outputString =
      s"""A Na&#239;ve Bayes has been trained.
         |The Model is a classification model and can be used with the Confusion Matrix, ROC, Lift and Goodness of Fit operators in addition to the predictor.
         |The dependent (predicted) column is ${model.dependentFeature.columnName}.
         |The class labels (predicted values) are: ${model.classLabels.mkString(", ")}.
         |The class labels appeared in the training set with frequency: ${model.distributions.map(d => d.classLabel + ": " + d.priorProbability).mkString(", ")}.
         |The independent columns are ${model.inputFeatures.map(_.columnName).mkString(", ")}.
       """.stripMargin
    new TextVisualModel(outputString)
  }

}

class NaiveBayesDBRuntime extends DBRuntime[DBTable, ClassificationModelWrapper] {

  var stopped = false

  @throws[Exception]
  override def onExecution(context: DBExecutionContext,
                           input: DBTable,
                           params: OperatorParameters,
                           listener: OperatorListener): ClassificationModelWrapper = {
    // The selection is a pair whose second element holds the column name or names, so ._2 keeps
    // only the names.
    val dependentColumn = params.getTabularDatasetSelectedColumn(NaiveBayesConstants.dependKey)._2
    val independentColumns =
      // Converted to a Set because it is only used for membership tests; feature order comes from
      // the table schema, not from the order of the checkboxes.
      params.getTabularDatasetSelectedColumns(NaiveBayesConstants.independentKey)._2.toSet

    val connection = context.getDBConnectionInfo.connection
    // One Statement serves every query in this run; each result set is closed in a finally block
    // before the next executeQuery.
    val statement = connection.createStatement()

    val candidateSelectedColumns =
      // Filtering the schema keeps schema order, so a selected name that is not in the schema is
      // silently dropped.
      input.tabularSchema.definedColumns.filter(p => independentColumns.contains(p.columnName))
    val categoricalColumns = candidateSelectedColumns.filter(p => p.columnType == ColumnType.String)
    val numericColumns = candidateSelectedColumns.filter(p => p.columnType != ColumnType.String)

    val sqlGenerator = context.getSQLGenerator
    val quotedDependentColumn = sqlGenerator.quoteIdentifier(dependentColumn)
    val fromInputSQL = " FROM " + sqlGenerator.quoteObjectName(input.schemaName, input.tableName)

    // On SQL Server, AVG over an integer column returns an integer, so the average of 1 and 2
    // would come back as 1; casting to FLOAT gives 1.5.
    def avgFunction(arg: String): String = {
      if (sqlGenerator.dbType == DatabaseType.sqlserver) {
        s"AVG(CAST ($arg AS FLOAT))" //Cast to avoid floor function
      } else {
        s"AVG($arg)"
      }
    }

    // Maps each non-null label to its row count; whichever grouped query runs fills it, and its
    // keys define the set of classes.
    val classLabelCounts = collection.mutable.Map[String, Long]()

    // choose mean and standard deviation for continuous Gaussian distribution
    // mu is the mean, and sigma the standard deviation.
    // We will have a likelihood for each (dependent value, independent column) pair.
    val numericColumnResults = collection.mutable.Map[String, Map[String, GaussianLikelihood]]()
    var numericColumnsToDrop = Seq[String]()

    if (numericColumns.nonEmpty) {
      //If numeric columns exist,
      // first get the distribution for the whole dataset for the numeric columns
      // so we can use this as a back up if the grouped one fails.
      val wholeDatasetNumericDistributions: Map[String, GaussianLikelihood] =
      getWholeDatasetNumericLikelihoods(numericColumns, sqlGenerator, avgFunction,
        fromInputSQL, statement)
      // A standard deviation of zero across the whole table means the column holds one value, so
      // it cannot separate the classes.
      numericColumnsToDrop = wholeDatasetNumericDistributions.filter(p => p._2.sigma == 0).keys.toSeq

      if (numericColumnsToDrop.nonEmpty) {
        if (numericColumnsToDrop.size == 1) {
          listener.notifyMessage(s"Dropping column ${numericColumnsToDrop.head} " +
            s"because it contains only one value.")
        } else {
          listener.notifyMessage(s"Dropping columns ${numericColumnsToDrop.mkString(", ")} " +
            s"because they contain only one value each.")
        }
      }
      val filteredNumericColumns = numericColumns.filterNot(c => numericColumnsToDrop.contains(c.columnName))

      //writing SQL to get likelihoods for each (dependent column, numeric explanatory variable) pair.
      val toSelect: Seq[String] =
        // For n columns the result holds the average at position 2i+1 and the deviation at 2i+2,
        // then the label at 2n+1 and the count at 2n+2; with n = 2, positions 1 to 4 are
        // statistics, 5 is the label and 6 is the count.
        filteredNumericColumns.
          map(c => sqlGenerator.quoteIdentifier(c.columnName)).
          flatMap(name =>
            Seq(avgFunction(name), sqlGenerator.getStandardDeviationFunctionName + "(" + name + ")")) ++
          Seq(quotedDependentColumn, "COUNT(*)")

      //"SELECT AVG(column1), STDDEV(column1), AVG(column2), STDDEV(column2), dependentColumn, COUNT(*) FROM table GROUP BY dependentColumn"
      val numericSQL = "SELECT " + toSelect.mkString(", ") + fromInputSQL + " GROUP BY " + quotedDependentColumn

      val resultSet = statement.executeQuery(numericSQL)
      try {
        while (resultSet.next()) {
          // The label sits just after the 2n statistic columns.
          val dependentColumnValue = resultSet.getString(filteredNumericColumns.size * 2 + 1)

          // The null-label group is skipped, so those rows belong to no class, although they still
          // count in the whole-table statistics.
          if (dependentColumnValue != null) {
            val rowResult =
              filteredNumericColumns.zipWithIndex.map {
                case (c, i) =>
                  // Both values are read before wasNull, so wasNull reports on the standard
                  // deviation, the last value read.
                  val basicLikelihood = GaussianLikelihood(resultSet.getDouble(i * 2 + 1), resultSet.getDouble(i * 2 + 2))
                  if (resultSet.wasNull()) {
                    listener.notifyMessage(s"No non-null entries found for the column ${c.columnName} when $dependentColumn is '$dependentColumnValue'." +
                      s" Falling back to the general distribution.")
                    (c.columnName, wholeDatasetNumericDistributions(c.columnName))
                  } else if (basicLikelihood.sigma == 0) {
                    val newLikelihood =
                      // The per-label mean is kept and the width is narrowed to one thousandth of
                      // the whole-table deviation; for example, a whole-table deviation of 5.0
                      // gives 0.005. The whole-table value is nonzero because zero-deviation
                      // columns were already dropped.
                      GaussianLikelihood(basicLikelihood.mu, wholeDatasetNumericDistributions(c.columnName).sigma / 1000)
                    listener.notifyMessage(s"The column ${c.columnName} is constant when $dependentColumn is '$dependentColumnValue'." +
                      s" Approximating this with a Gaussian distribution with mean ${newLikelihood.mu} and variance ${newLikelihood.sigma}")
                    (c.columnName, newLikelihood)
                  } else {
                    (c.columnName, basicLikelihood)
                  }
              }
            // Every kept numeric column gets an entry, either its own group statistics or the
            // fallback.
            numericColumnResults.put(dependentColumnValue, rowResult.toMap)
            // COUNT(*) counts every row with this label, including rows where some numeric columns
            // are null.
            classLabelCounts.put(dependentColumnValue, resultSet.getLong(filteredNumericColumns.size * 2 + 2))
          }
        }
      } finally {
        resultSet.close()
      }
    } else {
      // With no numeric column, one grouped count by the dependent column gives the labels.
      val resultSet = statement.executeQuery(
        "SELECT " + quotedDependentColumn + ", COUNT(*)" + fromInputSQL + " GROUP BY " + quotedDependentColumn)
      try {
        while (resultSet.next()) {
          val dependentColumnValue = resultSet.getString(1)
          if (dependentColumnValue != null) {
            numericColumnResults.put(dependentColumnValue, Map())
            classLabelCounts.put(dependentColumnValue, resultSet.getLong(2))
          }
        }
      } finally {
        resultSet.close()
      }
    }
    // Class labels and their counts come from the grouped numeric query, or the grouped count
    // without numeric columns. Rows whose label is null never become a class.
    val classLabels = classLabelCounts.keySet

    // This call throws if any categorical column is entirely null, which ends the run before any
    // per-label query.
    val categoricalColumnResultsWholeDataset: Map[String, ListBuffer[CategoryCount]] =
      getWholeDatasetCategoricalLikelihoods(categoricalColumns, sqlGenerator, fromInputSQL, statement)

    // A column with a single distinct non-null value cannot separate classes. A column with no
    // non-null values at all has already failed the run.
    val categoricalColumnsToDrop = categoricalColumnResultsWholeDataset.filter(p => p._2.size == 1).keys.toSeq
    if (categoricalColumnsToDrop.nonEmpty) {
      if (categoricalColumnsToDrop.size == 1) {
        listener.notifyMessage(s"Dropping column ${categoricalColumnsToDrop.head} " +
          s"because it contains only one value.")
      } else {
        listener.notifyMessage(s"Dropping columns ${categoricalColumnsToDrop.mkString(", ")} " +
          s"because they contain only one value each.")
      }
    }

    val categoricalColumnResults = collection.mutable.Map[String, collection.mutable.Map[String, ListBuffer[CategoryCount]]]()
    //initialize Map
    classLabels.foreach(label => categoricalColumnResults.put(label, collection.mutable.Map[String, ListBuffer[CategoryCount]]()))
    categoricalColumns.foreach(column =>
      if (!categoricalColumnsToDrop.contains(column.columnName)) {
        val quotedIndepName = sqlGenerator.quoteIdentifier(column.columnName)
        // Groups by label and value together, so each row gives how often one value occurs within
        // one class.
        val selectSQL = "SELECT " + Seq(quotedIndepName, quotedDependentColumn, "COUNT(*)").mkString(", ") +
          fromInputSQL + " GROUP BY " + quotedDependentColumn + ", " + quotedIndepName

        val resultSet = statement.executeQuery(selectSQL)
        try {
          while (resultSet.next()) {
            val independentColumnValue = resultSet.getString(1)
            val dependentColumnValue = resultSet.getString(2)
            val count = resultSet.getLong(3)

            // Rows with a null independent or dependent value are ignored.
            if (independentColumnValue != null && dependentColumnValue != null) {
              val listSoFar =
                categoricalColumnResults(dependentColumnValue).getOrElseUpdate(column.columnName, ListBuffer[CategoryCount]())
              listSoFar += CategoryCount(independentColumnValue, count)
            }
          }
        } finally {
          resultSet.close()
        }
      }
    )

    // Kept in schema order; this same order becomes the model's input features and the order of
    // likelihoods in every distribution, so the two must match.
    val actualSelectedColumns =
      candidateSelectedColumns.filterNot(
        c => numericColumnsToDrop.contains(c.columnName) || categoricalColumnsToDrop.contains(c.columnName))

    val distributions: Seq[Distribution] =
      // classLabels is a Set, so the distributions follow the set's iteration order rather than
      // label or count order.
      classLabels.map { classLabel =>
        val numericResults = numericColumnResults(classLabel)
        val categoricalResults = categoricalColumnResults(classLabel)
        val likelihoods = actualSelectedColumns.map {
          case ColumnDef(name, ColumnType.String) =>
            val categoryCounts = categoricalResults.getOrElse(name, {
              listener.notifyMessage(s"No non-null entries found for the column $name when $dependentColumn is '$classLabel'." +
                s" Falling back to the general distribution.")
              categoricalColumnResultsWholeDataset(name)
            })
            CategoricalLikelihood(categoryCounts)
          case ColumnDef(name, _) =>
            numericResults(name)
        }
        // Each likelihood is wrapped in a TypeWrapper typed to the BayesLikelihood base type, and
        // the distribution also stores the label's row count.
        Distribution(classLabel, classLabelCounts(classLabel), likelihoods.map(x => new TypeWrapper[BayesLikelihood](x)))
      }.toSeq

    // The feature list passed here is the same sequence that ordered each distribution's
    // likelihoods.
    val model = NaiveBayesModel(actualSelectedColumns, dependentColumn, distributions, 0.001)
    new ClassificationModelWrapper(model)
  }

  /**
    * Get the Gaussian likelihood information for the whole dataset.
    * This is the fallback for columns whose entries are all null, or constant,
    * for a particular dependent column value.
    * This will NOT be used if all entries of a column are null or a
    * particular column is constant across the whole dataset.
    */
  def getWholeDatasetNumericLikelihoods(numericColumns: Seq[ColumnDef],
                                        sqlGenerator: SQLGenerator,
                                        avgFunction: (String) => String,
                                        fromInputSQL: String,
                                        statement: java.sql.Statement): Map[String, GaussianLikelihood] = {
    // Uses the same layout as the grouped query but without the label and count columns, so column
    // i's average is at position 2i+1 and its deviation at 2i+2.
    val toSelect: Seq[String] =
      numericColumns.map(c => sqlGenerator.quoteIdentifier(c.columnName)).flatMap(doubleName =>
        Seq(avgFunction(doubleName), sqlGenerator.getStandardDeviationFunctionName + "(" + doubleName + ")"))
    //"SELECT AVG(column1), STDDEV(column1), AVG(column2), STDDEV(column2) FROM table"
    val numericSQL = "SELECT " + toSelect.mkString(", ") + fromInputSQL

    val resultSet = statement.executeQuery(numericSQL)
    try {
      // An aggregate query without GROUP BY returns exactly one row, even for an empty table, so a
      // single next() is enough.
      resultSet.next()
      val rowResult =
        numericColumns.zipWithIndex.map {
          case (c, i) =>
            val likelihood = GaussianLikelihood(resultSet.getDouble(i * 2 + 1), resultSet.getDouble(i * 2 + 2))
            // A null standard deviation leaves no fallback for this column, so the whole run fails
            // instead of producing a partial model.
            if (resultSet.wasNull()) {
              throw new OperatorFailedException(
                s"The dataset contained all null values for the column ${c.columnName}.")
            } else {
              (c.columnName, likelihood)
            }
        }
      rowResult.toMap
    } finally {
      resultSet.close()
    }
  }

  /**
   * Runs one query per categorical column and returns, for each column, the count of every
   * non-null value across the whole table.
   */
  def getWholeDatasetCategoricalLikelihoods(categoricalColumns: Seq[ColumnDef],
                                            sqlGenerator: SQLGenerator,
                                            fromInputSQL: String,
                                            statement: java.sql.Statement): Map[String, ListBuffer[CategoryCount]] = {
    val categoricalColumnResults = collection.mutable.Map[String, ListBuffer[CategoryCount]]()
    categoricalColumns.foreach(column => {
      val quotedIndepName = sqlGenerator.quoteIdentifier(column.columnName)
      // Rows are grouped by value only, ignoring the label, which gives the fallback used when a
      // label has no values for a column.
      val selectSQL = s"SELECT $quotedIndepName, COUNT(*) $fromInputSQL GROUP BY $quotedIndepName"

      val resultSet = statement.executeQuery(selectSQL)
      try {
        while (resultSet.next()) {
          val independentColumnValue = resultSet.getString(1)
          val count = resultSet.getLong(2)

          if (independentColumnValue != null) {
            // We choose to ignore null independentColumnValue.
            val listSoFar =
              categoricalColumnResults.getOrElseUpdate(column.columnName, ListBuffer[CategoryCount]())
            listSoFar += CategoryCount(independentColumnValue, count)
          }
        }
      } finally {
        resultSet.close()
      }
      // As for a numeric column, no usable value anywhere leaves no fallback, so the run fails.
      if (!categoricalColumnResults.contains(column.columnName)) {
        throw new OperatorFailedException(s"The dataset contained all null values for the column ${column.columnName}.")
      }
    })
    // A column whose list has exactly one entry is the single-value case that onExecution drops.
    categoricalColumnResults.toMap
  }

  override def onStop(context: DBExecutionContext,
                      listener: OperatorListener): Unit = {
    // Only sets the flag; queries already running are not interrupted here.
    stopped = true
  }
}
