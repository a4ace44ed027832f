/*
 * Runs the collaborative filtering trainer, predictor and recommender through Host.run on small
 * CSV files in one temporary directory, and calls two helpers directly. The companion object holds
 * the synthetic ratings and a CSV writer. It trains an integer-id model and a string-id model
 * lazily, so each is built at most once and shared by the tests that need it. Its rows helper
 * collects an operator's output dataset. The tests check the trainer's outputs, predictions for
 * known and unknown ids, recommendation order, parameter generation, RMSE arithmetic and key
 * joining.
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import java.nio.file.{Files, Path}

import com.vellavio.host.{Host, RunResult}
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, HdfsTabularDataset, TSVAttributes, TabularSchema}
import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import org.apache.spark.mllib.recommendation.{MatrixFactorizationModel, Rating}
import org.junit.Assert._
import org.junit.Test

/** Users 1-6 rate products 1-4 with 5 and 5-8 with 1, users 7-12 the other way round; a quarter of the pairs unrated. */
object CollaborativeFilteringTest {
  val dir: Path = Files.createTempDirectory("cf")
  val utils = new SparkRuntimeUtils(Host.sparkContext)
  /**
   * (u + p) % 4 != 0 leaves out two products per user, 24 of the 96 pairs. For example, user 1 has
   * no rating for product 3, rates product 2 with 5, and user 7 rates product 2 with 1.
   */
  private val ratings = for (u <- 1 to 12; p <- 1 to 8 if (u + p) % 4 != 0) yield (u, p, if ((u <= 6) == (p <= 4)) 5 else 1)

  def csv(name: String, header: String, rows: Seq[String]): String =
    // The header line names each column as name:Type and precedes the data rows.
    Files.write(dir.resolve(name), (header +: rows).mkString("\n").getBytes).toString

  /**
   * Product ids are offset by 100 before id is applied, so products appear as 101 to 108, or id101
   * to id108. The extra values are added after the base parameters and so override any key they
   * repeat.
   */
  def train(name: String, header: String, id: Int => String, values: (String, String)*): RunResult =
    Host.run(classOf[CollaborativeFilterTrainerSignature].getName,
      Seq(csv(name + ".csv", header, ratings.map { case (u, p, r) => s"${id(u)},${id(100 + p)},$r" })),
      Map("userIdCol" -> "user", "productIdCol" -> "product", "Rating_Col" -> "rating",
        "outputDirectory" -> dir.resolve(name).toString) ++ values)

  /**
   * Being lazy, this model is trained on first use and then reused by every later test.
   */
  lazy val intModel = train("int", "user:Int,product:Int,rating:Double", _.toString)
  /**
   * Ids become text such as id1 and id101, and this model tries several parameter combinations,
   * whose training table the first test reads.
   */
  lazy val stringModel = train("string", "user:String,product:String,rating:Double", "id" + _,
    "addModels" -> "yes", "numModels" -> "2")

  def rows(result: RunResult) = utils.getDataFrame(result.output.asInstanceOf[HdfsTabularDataset]).collect()
}

class CollaborativeFilteringTest {
  import CollaborativeFilteringTest._

  @Test def trainerWritesFactorsKeysAndOneRowPerModelTried(): Unit = {
    val model = stringModel.output.asInstanceOf[HdfsCollaborativeFilteringModel]
    assertEquals(12, utils.getDataFrame(model.userFactorsDataset).count())
    assertEquals(8, utils.getDataFrame(model.productKeys.get).count())
    // Column 4 of the training table is read as a double, and the assertion below requires the
    // rows to be in ascending order of that column.
    val table = utils.getDataFrame(HdfsDelimitedTabularDatasetDefault(model.addendum(CFParamUtils.trainingTableKey).toString,
      CFModelTrainingUtils.modelTrainingSchemaAlpine, TSVAttributes.defaultCSV)).collect().map(_.getDouble(4))
    assertEquals(8, table.length) // 2 ranks x 2 lambdas x 2 iteration counts
    assertArrayEquals(table.sorted, table, 0)
    assertTrue(model.addendum(CFParamUtils.trainingInfo).toString.contains("RMSE of Final Model"))
  }

  @Test def predictorRatesSeenPairsAndGivesNaNToUnseenIds(): Unit = {
    // User 99 and product 142 never occur in training, where products are 101 to 108, so their
    // predictions must be NaN.
    val pairs = csv("pairs.csv", "user:Int,product:Int", Seq("1,101", "7,102", "99,101", "1,142"))
    val predicted = rows(Host.run(classOf[CollaborativeFilterPredictorSignature].getName,
      Seq(pairs, intModel.savedTo.toString), Map("userIdCol" -> "user", "productIdCol" -> "product",
        "outputDirectory" -> dir.toString))).map(r => (r.getInt(0), r.getInt(1)) -> r.getDouble(2)).toMap
    // The tolerance of 0.3 allows for the factorization only approximating the ratings of 5 and 1.
    assertEquals(5, predicted((1, 101)), 0.3)
    assertEquals(1, predicted((7, 102)), 0.3)
    assertTrue(predicted((99, 101)).isNaN && predicted((1, 142)).isNaN)
  }

  private def recommend(input: String, model: RunResult, kind: String) = rows(Host.run(
    classOf[CollaborativeFilterRecSignature].getName, Seq(input, model.savedTo.toString),
    Map("target" -> "id", "userOrProduct" -> kind, "num" -> "3", "outputDirectory" -> dir.toString)))

  @Test def recommenderGivesTheBestIdsFirstForUsersAndForProducts(): Unit = {
    // Id 1 appears twice in the input, and only ids 1 and 12 may appear in the output.
    val forUsers = recommend(csv("users.csv", "id:Int", Seq("1", "1", "12")), intModel, RecommenderParamConstants.usersValue)
    assertEquals(Set(1, 12), forUsers.map(_.getInt(0)).toSet)
    // Each row holds the id, then three recommended ids at positions 1, 3 and 5, with their scores
    // at 2, 4 and 6. Users 1 to 6 must get products 101 to 104 and the others 105 to 108. Scores
    // must not rise along the row.
    for (row <- forUsers; i <- 0 until 3) {
      assertEquals(row.getInt(0) <= 6, row.getInt(1 + 2 * i) <= 104)
      if (i > 0) assertTrue(row.getDouble(2 * i) >= row.getDouble(2 + 2 * i))
    }
    val forProducts = recommend(csv("products.csv", "id:String", Seq("id101")), stringModel,
      RecommenderParamConstants.productsValue)
    // drop(2) strips the id prefix. Product 101 is rated 5 only by users 1 to 6, so every
    // recommended user must be one of those.
    assertTrue(forProducts.head.toSeq.toString, Seq(1, 3, 5).forall(i => forProducts.head.getString(i).drop(2).toInt <= 6))
    // a text column of ids the model knows as integers: the ids stay text, the recommended ones integers
    val textIds = recommend(csv("textIds.csv", "id:String", Seq("12")), intModel, RecommenderParamConstants.usersValue)
    assertEquals("12", textIds.head.getString(0))
    assertTrue(textIds.head.toSeq.toString, Seq(1, 3, 5).forall(i => textIds.head.getInt(i) > 104))
  }

  @Test def modelParametersStartWithTheUsersChoiceAndStayInTheirRanges(): Unit = {
    // With one model requested, each list holds just the user's rank, lambda and iteration count.
    val one = CFModelTrainingUtils.generateCFModelParams(1, 7, 0.5, 12)
    assertEquals((List(7), List(0.5), List(12)), (one.ranks, one.lambdas, one.numIters))
    val many = CFModelTrainingUtils.generateCFModelParams(30, 7, 0.5, 12)
    // Thirty models give 30 ranks and lambdas but 21 iteration counts, and each list starts with
    // the user's values.
    assertEquals((30, 30, 21), (many.ranks.length, many.lambdas.length, many.numIters.length))
    assertEquals((7, 0.5, 12), (many.ranks.head, many.lambdas.head, many.numIters.head))
    // The generated ranks lie in 1 to 99 and the iteration counts in 1 to 19. A second call
    // returns the same ranks, so generation is repeatable.
    assertTrue(many.ranks.tail.forall(r => r >= 1 && r < 100) && many.numIters.tail.forall(i => i >= 1 && i < 20))
    assertEquals(many.ranks, CFModelTrainingUtils.generateCFModelParams(30, 7, 0.5, 12).ranks)
  }

  @Test def rmseIsTheRootOfTheMeanSquaredErrorOverTheScoredPairs(): Unit = {
    val sc = Host.sparkContext
    // rank 1: user 1 is 2.0, products 1 and 2 are 1.0 and 3.0, so the predictions are 2 and 6;
    // user 9 was not seen in training, so its rating is not scored
    val model = new MatrixFactorizationModel(1, sc.parallelize(Seq(1 -> Array(2.0))),
      sc.parallelize(Seq(1 -> Array(1.0), 2 -> Array(3.0))))
    // The scored errors are 2 - 3 and 6 - 5, so the RMSE is sqrt((1 + 1) / 2) = 1.
    val data = sc.parallelize(Seq(Rating(1, 1, 3.0), Rating(1, 2, 5.0), Rating(9, 1, 4.0)))
    assertEquals(1.0, CFModelTrainingUtils.computeRmse(model, data), 1e-12)
    // When no rating can be scored, the result must be NaN.
    assertTrue(CFModelTrainingUtils.computeRmse(model, sc.parallelize(Seq(Rating(9, 1, 4.0)))).isNaN)
  }

  @Test def keyJoinReplacesKnownKeysByTheirIndexAndDropsTheOthers(): Unit = {
    // The keys file maps key strings to integer indices. plum is absent from it, so its pair is
    // dropped from the join.
    val keys = Files.write(dir.resolve("keys.csv"), "apple,0\npear,1".getBytes).toString
    val joined = HdfsModelUtils.joinWithKeys(utils, HdfsDelimitedTabularDatasetDefault(keys,
      TabularSchema(Seq(ColumnDef("StringValue", ColumnType.String), ColumnDef("Hashcode", ColumnType.Int))),
      TSVAttributes.defaultCSV), Host.sparkContext.parallelize(Seq("pear" -> "a", "plum" -> "b", "apple" -> "c")))
    assertEquals(Set(1 -> "a", 0 -> "c"), joined.collect().toSet)
  }
}
