package com.vellavio.plugin.ml.NeuralNetworks

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV}
import org.apache.spark.mllib.linalg.Vector

/**
  * The network of a trained spark.ml MultilayerPerceptronClassifier, built from the model's layer sizes
  * and weight vector (`model.layers`, `model.weights`).
  */
class MultilayerPerceptronClassificationModelAlpine(layers: Array[Int], weights: Vector) extends Serializable {
  val mlpModel: FeedForwardModelAlpine = FeedForwardModelAlpine(layers, weights)
}

trait LayerModelAlpine extends Serializable

/** The activation applied to the output of the affine layer before it: sigmoid, or softmax at the output. */
case class ActivationLayerModelAlpine(function: String) extends LayerModelAlpine

/** Output = weights * input + bias; weights has one row per output neuron and one column per input. */
case class AffineLayerModelAlpine(weights: BDM[Double], bias: BDV[Double]) extends LayerModelAlpine {
  val size: Int = weights.rows * weights.cols + bias.length
}

object AffineLayerModelAlpine {
  /** As Spark stores a layer from offset on: the numOut x numIn weight matrix column by column, then the numOut biases. */
  def unroll(weights: Vector, offset: Int, numIn: Int, numOut: Int): (BDM[Double], BDV[Double]) = {
    val values = weights.toArray
    (new BDM[Double](numOut, numIn, values, offset), new BDV[Double](values, offset + numOut * numIn, 1, numOut))
  }
}

/** One affine layer per pair of consecutive layer sizes, each followed by its activation layer. */
case class FeedForwardModelAlpine(layerModels: Array[LayerModelAlpine])

object FeedForwardModelAlpine {
  def apply(layers: Array[Int], weights: Vector): FeedForwardModelAlpine = {
    var offset = 0
    FeedForwardModelAlpine((0 until layers.length - 1).flatMap { i =>
      val (weightsMatrix, bias) = AffineLayerModelAlpine.unroll(weights, offset, layers(i), layers(i + 1))
      val affine = AffineLayerModelAlpine(weightsMatrix, bias)
      offset += affine.size
      Seq(affine, ActivationLayerModelAlpine(if (i == layers.length - 2) "softmax" else "sigmoid"))
    }.toArray)
  }
}
