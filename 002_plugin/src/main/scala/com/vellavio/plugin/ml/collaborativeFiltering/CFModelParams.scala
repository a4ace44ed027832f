package com.vellavio.plugin.ml.collaborativeFiltering

/**
 * Stores parameter setting for tuning Collaborative Filtering model
 *
 * @param ranks ranks used for model creation (number of hidden factors)
 * @param lambdas lambda values used for model creation
 * @param numIters numIters values used for model creation (number of iterations to run)
 */
class CFModelParams(val ranks: List[Int], val lambdas: List[Double], val numIters: List[Int],
                    val permutations: Int) extends Serializable{

  /**
   * The three split fractions sum to 1.0 (0.6 + 0.2 + 0.2), so a change to one needs a matching
   * change to another.
   */
  val TRAINING_SIZE = 0.6
  val TEST_SIZE = 0.2
  val VALIDATION_SIZE = 0.2
  val NUM_PARTITIONS = 4

  val totalModels = ranks.length * lambdas.length * numIters.length

  override def toString(): String = {
    s"Ranks: $ranks\nlamdas: $lambdas\nnumIters: $numIters"
  }
}
