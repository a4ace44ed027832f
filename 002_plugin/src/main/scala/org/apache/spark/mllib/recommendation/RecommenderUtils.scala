package org.apache.spark.mllib.recommendation

import org.apache.spark.rdd.RDD
import org.apache.spark.util.BoundedPriorityQueue

/**
 * Recommendations for only some users (or products) of a model, rather than for all of them. In
 * Spark's package to use its bounded priority queue.
 */
object RecommenderUtils {

  /** The top num products for each given user by predicted rating, best first. */
  def recommendProductsForSomeUsers(users: RDD[Int], model: MatrixFactorizationModel,
                                    num: Int): RDD[(Int, Array[Rating])] =
    recommendForSome(users, model.userFeatures, model.productFeatures, num).map { case (user, scores) =>
      (user, scores.map { case (product, score) => Rating(user, product, score) })
    }

  /** As recommendProductsForSomeUsers, each rating paired with the key string of its product. */
  def recommendProductsForSomeUsersWithString(users: RDD[Int], model: MatrixFactorizationModel, num: Int,
                                              productKeys: RDD[(Int, String)]): RDD[(Int, Array[(Rating, String)])] =
    withKeys(recommendProductsForSomeUsers(users, model, num), productKeys, _.product)

  /** The top num users for each given product by predicted rating, best first. */
  def recommendUsersForSomeProducts(products: RDD[Int], model: MatrixFactorizationModel,
                                    num: Int): RDD[(Int, Array[Rating])] =
    recommendForSome(products, model.productFeatures, model.userFeatures, num).map { case (product, scores) =>
      (product, scores.map { case (user, score) => Rating(user, product, score) })
    }

  /** As recommendUsersForSomeProducts, each rating paired with the key string of its user. */
  def recommendUsersForSomeProductsWithString(products: RDD[Int], model: MatrixFactorizationModel, num: Int,
                                              userKeys: RDD[(Int, String)]): RDD[(Int, Array[(Rating, String)])] =
    withKeys(recommendUsersForSomeProducts(products, model, num), userKeys, _.user)

  /** For each given id that has features, the num destination ids of highest score (dot product), best first. */
  private def recommendForSome(ids: RDD[Int], sourceFeatures: RDD[(Int, Array[Double])],
                               destinationFeatures: RDD[(Int, Array[Double])], num: Int): RDD[(Int, Array[(Int, Double)])] = {
    val sources = ids.distinct().map(id => (id, ())).join(sourceFeatures).mapValues(_._2)
    val ordering = Ordering.by[(Int, Double), Double](_._2)
    sources.cartesian(destinationFeatures).map { case ((source, sourceVector), (destination, destinationVector)) =>
      (source, (destination, sourceVector.zip(destinationVector).map { case (a, b) => a * b }.sum))
    }.aggregateByKey(new BoundedPriorityQueue[(Int, Double)](num)(ordering))(_ += _, _ ++= _)
      .mapValues(_.toArray.sorted(ordering.reverse))
  }

  private def withKeys(recommendations: RDD[(Int, Array[Rating])], keys: RDD[(Int, String)],
                       recommendedId: Rating => Int): RDD[(Int, Array[(Rating, String)])] = {
    val keyOf = recommendations.sparkContext.broadcast(keys.collectAsMap())
    recommendations.mapValues(_.map(rating => (rating, keyOf.value(recommendedId(rating)))))
  }
}
