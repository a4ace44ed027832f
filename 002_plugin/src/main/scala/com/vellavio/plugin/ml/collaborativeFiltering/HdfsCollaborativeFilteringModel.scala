/*
 * Describes a collaborative-filtering model stored on HDFS as comma-delimited tables, one for user
 * factors and one for product factors, each built from the shared addendum. Each factor table has
 * an Int id column followed by rank Double factor columns, and optional key tables pair string
 * values with Int hash codes. The dataset members are defs, so each call builds a new dataset
 * object.
 */
package com.vellavio.plugin.ml.collaborativeFiltering

import com.vellavio.plugin.core.io.defaults.HdfsDelimitedTabularDatasetDefault
import com.vellavio.plugin.core.io._

/**
 * IOList of HdfsDelimitedTabularDataset.
 */
class HdfsCollaborativeFilteringModel(
    val userPath: String,
    val productPath: String,
    val rank: Int,
    val addendum: Map[String, AnyRef],
    val userKeysPath: Option[String],
    val productKeyPath: Option[String]) extends IOList[HdfsDelimitedTabularDataset] {

  // This should say Factor here and not Array[Double]
  val userSchema = TabularSchema(
    Seq(ColumnDef("UserId", ColumnType.Int)) ++
      (0 until rank).map(i => ColumnDef("Factor" + i, ColumnType.Double)))

  /**
   * Same layout as userSchema apart from the id column, so rank 2 gives ProductId, Factor0,
   * Factor1.
   */
  val productSchema = TabularSchema(
    Seq(ColumnDef("ProductId", ColumnType.Int)) ++
      (0 until rank).map(i => ColumnDef("Factor" + i, ColumnType.Double)))

  def userFactorsDataset =
    new HdfsDelimitedTabularDatasetDefault(
      path = userPath,
      tabularSchema = userSchema,
      tsvAttributes = TSVAttributes.defaultCSV,
      addendum = addendum
    )

  def productFactorsDataset =
    new HdfsDelimitedTabularDatasetDefault(
      path = productPath,
      tabularSchema = productSchema,
      tsvAttributes = TSVAttributes.defaultCSV,
      addendum = addendum
    )

  val keysSchema = TabularSchema(Seq(ColumnDef("StringValue", ColumnType.String), ColumnDef("Hashcode", ColumnType.Int)))

  /**
   * An absent path gives None; productKeys shares keysSchema.
   */
  def userKeys =
    userKeysPath match {
      case None => None
      case Some(s) => Some(new HdfsDelimitedTabularDatasetDefault(
        path = s,
        tabularSchema = keysSchema,
        tsvAttributes = TSVAttributes.defaultCSV,
        addendum = addendum)
      )
    }

  def productKeys =
    productKeyPath match {
      case None => None
      case Some(s) => Some(new HdfsDelimitedTabularDatasetDefault(
        path = s,
        tabularSchema = keysSchema,
        tsvAttributes = TSVAttributes.defaultCSV,
        addendum = addendum)
      )
    }

  /**
   * Holds only the two factor datasets; the key tables are left out.
   */
  def elements: Seq[HdfsDelimitedTabularDataset] = Seq(userFactorsDataset, productFactorsDataset)

  /**
   * Reports no upstream operators.
   */
  override def sources: Seq[OperatorInfo] = Seq()
}
