// Stand-in for the platform SDK's default dataset classes (com.vellavio.plugin.core.io.defaults).
package com.vellavio.plugin.core.io.defaults

import com.vellavio.plugin.core.io._

case class HdfsDelimitedTabularDatasetDefault(path: String,
                                              tabularSchema: TabularSchema,
                                              tsvAttributes: TSVAttributes,
                                              sourceOperatorInfo: Option[OperatorInfo] = None,
                                              addendum: Map[String, AnyRef] = Map[String, AnyRef]())
  extends HdfsDelimitedTabularDataset

case class HdfsParquetDatasetDefault(path: String,
                                     tabularSchema: TabularSchema,
                                     sourceOperatorInfo: Option[OperatorInfo] = None,
                                     addendum: Map[String, AnyRef] = Map[String, AnyRef]())
  extends HdfsParquetDataset

case class DBTableDefault(schemaName: String,
                          tableName: String,
                          tabularSchema: TabularSchema,
                          isView: Boolean,
                          dbName: String,
                          dbURL: String,
                          addendum: Map[String, AnyRef] = Map[String, AnyRef](),
                          sourceOperatorInfo: Option[OperatorInfo] = None)
  extends DBTable {
  /** The form Java callers use: a table (not a view) in the database the operator ran on. */
  def this(schemaName: String, tableName: String, tabularSchema: TabularSchema, addendum: Map[String, AnyRef]) =
    this(schemaName, tableName, tabularSchema, false, "", "", addendum)
}

case class IONoneDefault(addendum: Map[String, AnyRef] = Map[String, AnyRef]()) extends IONone
