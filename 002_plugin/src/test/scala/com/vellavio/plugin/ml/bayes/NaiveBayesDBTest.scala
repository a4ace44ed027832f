/*
 * Checks the database Naive Bayes trainer end to end. train recreates public.i6_nb with the given
 * rows, runs the trainer on it with kind as the dependent column, and returns the model together
 * with everything the run printed. summary reduces the model to plain maps with rounded Gaussian
 * parameters or category counts, so whole models compare with one equality. The tests cover mixed
 * features, text features alone, fallback to whole-table statistics, and failure on an all-null
 * column.
 */
package com.vellavio.plugin.ml.bayes

import java.io.{ByteArrayOutputStream, PrintStream}

import com.vellavio.host.{Host, Settings}
import com.vellavio.model.pack.ml.bayes._
import com.vellavio.plugin.core.spark.OperatorFailedException
import com.vellavio.plugin.model.ClassificationModelWrapper
import org.junit.Assert._
import org.junit.Test

class NaiveBayesDBTest {
  private def train(rows: String, columns: String): (NaiveBayesModel, String) = {
    // The drop, create and insert run in one execute call, and finally closes the connection even
    // when that SQL fails.
    val connection = Settings.connect()
    try connection.createStatement().execute("DROP TABLE IF EXISTS public.i6_nb; CREATE TABLE public.i6_nb(kind text, " +
      s"weight float8, height int, colour text, legs int, empty float8); INSERT INTO public.i6_nb VALUES $rows")
    finally connection.close()
    // The run's printed messages are captured here so the tests can assert on the trainer's notes.
    val printed = new ByteArrayOutputStream()
    val output = Host.run(classOf[NaiveBayesDBSignature].getName, Seq("public.i6_nb"),
      Map("dependentColumns" -> "kind", "independentColumns" -> columns), new PrintStream(printed)).output
    (output.asInstanceOf[ClassificationModelWrapper].model.asInstanceOf[NaiveBayesModel], printed.toString)
  }

  /** Per class: the count, then each feature's (mean, standard deviation) or category counts. */
  private def summary(model: NaiveBayesModel): Map[String, (Double, Seq[Any])] =
    model.distributions.map(d => d.classLabel -> (d.priorProbability, d.likelihoods.map(_.value match {
      // Rounding to four decimals lets computed means and deviations match the literal
      // expectations exactly.
      case GaussianLikelihood(mu, sigma) => (math.rint(mu * 1e4) / 1e4, math.rint(sigma * 1e4) / 1e4)
      case CategoricalLikelihood(counts) => counts.map(c => c.category -> c.count).toMap
    }))).toMap

  @Test def trainsGaussiansAndCategoryCountsPerClass(): Unit = {
    // The row whose kind is NULL belongs to neither class. legs is 4 in every row, so the trainer
    // drops it and three features remain.
    val (model, printed) = train("('cat',1,10,'red',4),('cat',2,12,'red',4),('cat',3,11,'blue',4)," +
      "('dog',5,20,'blue',4),('dog',6,22,'green',4),('dog',8,21,'blue',4),(NULL,7,15,'red',4)", "weight,height,colour,legs")
    assertEquals(Seq("weight", "height", "colour"), model.inputFeatures.map(_.columnName))
    // dog's weights 5, 6 and 8 have mean 6.3333, and their squared deviations sum to 4.6667, which
    // divided by 2 and rooted gives the sample deviation 1.5275.
    assertEquals(Map(
      "cat" -> (3.0, Seq((2.0, 1.0), (11.0, 1.0), Map("red" -> 2, "blue" -> 1))),
      "dog" -> (3.0, Seq((6.3333, 1.5275), (21.0, 1.0), Map("blue" -> 2, "green" -> 1)))), summary(model))
    assertTrue(printed, printed.contains("Dropping column legs because it contains only one value."))
    assertTrue(printed, printed.contains("The dependent (predicted) column is kind."))
    assertTrue(printed, printed.contains("frequency: cat: 3.0, dog: 3.0"))
  }

  @Test def trainsOnTextColumnsAlone(): Unit = {
    val (model, printed) = train("('cat',1,10,'red',4),('cat',2,12,'red',4),('cat',3,11,'blue',4)," +
      "('dog',5,20,'blue',4),('dog',6,22,'green',4),(NULL,7,15,'red',4)", "colour")
    // dog has only two rows here, so its first value is 2.0 where cat's is 3.0.
    assertEquals(Map("cat" -> (3.0, Seq(Map("red" -> 2, "blue" -> 1))), "dog" -> (2.0, Seq(Map("blue" -> 1, "green" -> 1)))),
      summary(model))
    assertTrue(printed, printed.contains("frequency: cat: 3.0, dog: 2.0"))
  }

  /** All of dog's weights and colours are null: the whole table's; cat's heights are constant: a thousandth of its sigma. */
  @Test def fallsBackToTheWholeTable(): Unit = {
    val (model, printed) = train("('cat',1,10,'red',4),('cat',2,10,'blue',4),('cat',3,10,'red',4)," +
      "('dog',NULL,20,NULL,4),('dog',NULL,24,NULL,4)", "weight,height,colour")
    // dog takes the whole table's weights 1, 2 and 3 (mean 2, deviation 1) and colours red 2, blue
    // 1. Its own heights 20 and 24 give mean 22 and deviation sqrt(8) = 2.8284. The table's
    // heights 10, 10, 10, 20 and 24 have sample deviation about 6.72, and a thousandth of that
    // rounds to 0.0067.
    assertEquals(Map(
      "cat" -> (3.0, Seq((2.0, 1.0), (10.0, 0.0067), Map("red" -> 2, "blue" -> 1))),
      "dog" -> (2.0, Seq((2.0, 1.0), (22.0, 2.8284), Map("red" -> 2, "blue" -> 1)))), summary(model))
    assertTrue(printed, printed.contains("No non-null entries found for the column colour when kind is 'dog'"))
    assertTrue(printed, printed.contains("The column height is constant when kind is 'cat'"))
  }

  @Test def failsOnAnEntirelyNullColumn(): Unit =
    try {
      // empty is NULL in every row, so no whole-table fallback exists and training must throw
      // OperatorFailedException.
      train("('cat',1,10,'red',4,NULL),('dog',2,12,'red',4,NULL)", "weight,empty")
      fail("an entirely null column was accepted")
    } catch {
      case e: OperatorFailedException =>
        assertEquals("The dataset contained all null values for the column empty.", e.getMessage)
    }
}
