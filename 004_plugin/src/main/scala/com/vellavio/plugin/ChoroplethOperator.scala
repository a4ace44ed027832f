/*
 * Turns one tabular dataset into a choropleth map with no data output, only a visual result. The
 * GUI node registers dialog parameters under the keys in ChoroplethOperatorUtil. The runtime reads
 * the same keys back and finds the chosen columns in a tabular visualization of the input. It then
 * packs each row and the map settings into a JavaScript visual model for "execute". onExecution
 * returns an empty IONone, so the map is the operator's only product.
 */
package com.vellavio.plugin

import com.vellavio.plugin.core._
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.{ColumnFilter, OperatorDialog}
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.io.defaults.IONoneDefault
import com.vellavio.plugin.core.spark.SparkExecutionContext
import com.vellavio.plugin.core.spark.SparkRuntime
import com.vellavio.plugin.core.visualization._
import com.vellavio.plugin.core.icon._


class ChoroplethOperatorSignature
  extends OperatorSignature[ChoroplethOperatorGUINode, ChoroplethOperatorRuntime] {
  override def getMetadata: OperatorMetadata = {
    new OperatorMetadata(name = "Choropleth",
      category = "Explore",
      authorOption = Some("Example Vendor"),
      versionOption = 1,
      helpURLOption = None,
      iconNameOption = Some(OperatorIcon("ChoroplethOperator", Octagon)),
      shortDescriptionOption = Some("An Exploration Operator used to create a map that is colored or shaded in relation to the selected data column. Best used with normalized rather than raw data."),
      isSparkOperator = true
    )
  }
}

/**
 * Parameter keys shared by the dialog and the runtime; a key renamed on only one side makes the
 * runtime lookup miss its value.
 */
object ChoroplethOperatorUtil  {

  val COL_LOCATION: String = "location"
  val COL_LABEL: String = "label"
  val COL_VALUE: String = "value"
  val MAP_NAME: String = "mapname"
  val MAP_LOCATIONMODE: String = "locationmode"
  val COLOR_SCALE: String = "colorscale"
  val SHOW_SCALE: String = "showscale"
  val REVERSE_SCALE: String = "reversescale"

}

class ChoroplethOperatorGUINode extends OperatorGUINode[
  HdfsTabularDataset,
  IONone] {

  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {

    // The trailing true makes Location required, while Label below passes false and may be left
    // unset.
    operatorDialog.addTabularDatasetColumnDropdownBox(
      ChoroplethOperatorUtil.COL_LOCATION,
      "Location",
      ColumnFilter.All,
      "main", true)

    operatorDialog.addTabularDatasetColumnDropdownBox(
      ChoroplethOperatorUtil.COL_LABEL,
      "Label",
      ColumnFilter.All,
      "main", false)

    // ColumnFilter.NumericOnly limits the Value choices to numeric columns, which the shading
    // scale is built from.
    operatorDialog.addTabularDatasetColumnDropdownBox(
      ChoroplethOperatorUtil.COL_VALUE,
      "Value",
      ColumnFilter.NumericOnly,
      "main", true)

    operatorDialog
      .addStringBox(ChoroplethOperatorUtil.MAP_NAME,
        "Map Label",
        "",
        "",
        required = true)

    operatorDialog
      .addDropdownBox(
        ChoroplethOperatorUtil.MAP_LOCATIONMODE,
        "Map Location Mode",
        Seq("ISO-3", "USA-states", "country names"),
        "country names")

    operatorDialog
      .addDropdownBox(
        ChoroplethOperatorUtil.COLOR_SCALE,
        "Color Scale",
        Seq(
          "Blackbody",
          "Bluered",
          "Blues",
          "Greens",
          "Greys",
          "Earth",
          "Electric",
          "Hot",
          "Jet",
          "Picnic",
          "PoliticalBlueRed",
          "PoliticalWhiteRed",
          "Portland",
          "Rainbow",
          "RdBu" ,
          "Reds",
          "Viridis",
          "YlGnBu",
          "YlOrRd"),
          "Blackbody")

    // Show Scale and Reverse Scale are kept as the strings "True" or "False" and reach the visual
    // model as text, not booleans.
    operatorDialog
      .addRadioButtons(
        ChoroplethOperatorUtil.SHOW_SCALE,
        "Show Scale",
        Seq(
          "True",
          "False"),
        "True"
        )

    operatorDialog
      .addRadioButtons(
        ChoroplethOperatorUtil.REVERSE_SCALE,
        "Reverse Scale",
        Seq(
          "True",
          "False"),
        "False"
        )

  }
}

class ChoroplethOperatorRuntime extends SparkRuntime[
  HdfsTabularDataset,
  IONone ] {
  override def createVisualResults(context: SparkExecutionContext,
                          input: HdfsTabularDataset,
                          output: IONone,
                          params: OperatorParameters,
                          listener: OperatorListener): VisualModel = {

    val tabularModel = context.visualModelHelper.createTabularDatasetVisualization(input)

    // Only the second element of the returned pair, the selected column name, is used for
    // matching.
    val locationCol = params.getTabularDatasetSelectedColumn(ChoroplethOperatorUtil.COL_LOCATION)._2
    val labelCol = params.getTabularDatasetSelectedColumn(ChoroplethOperatorUtil.COL_LABEL)._2
    val valueCol = params.getTabularDatasetSelectedColumn(ChoroplethOperatorUtil.COL_VALUE)._2

    // indexWhere yields -1 when no column definition has that name, as happens for an unset Label.
    val locationColNum = tabularModel.columnDefs.indexWhere(columnDef => columnDef.columnName == locationCol)
    val labelColNum = tabularModel.columnDefs.indexWhere(columnDef => columnDef.columnName == labelCol)
    val valueColNum = tabularModel.columnDefs.indexWhere(columnDef => columnDef.columnName == valueCol)

    //code for handling cases where labelCol is, or is not set.  Value must be set. Location must be set.
    if (locationColNum != (-1) && valueColNum != (-1) ){
      // Without a label each row becomes a pair, for example ("FRA", 3.2); with one it becomes a
      // triple, for example ("FRA", "France", 3.2). The visual model therefore carries either
      // shape.
      val valuesSet = labelColNum match {
        case (-1) => tabularModel.content.map(row =>
          (row(locationColNum),row(valueColNum)))
        case _ => tabularModel.content.map(row =>
          (row(locationColNum),row(labelColNum),row(valueColNum)))
      }
      // Payload order is rows, map label, location mode, color scale, show scale, reverse scale;
      // changing the order changes what each position holds.
      new JavascriptVisualModel("execute", Option(
        (valuesSet,
          params.getStringValue(ChoroplethOperatorUtil.MAP_NAME),
          params.getStringValue(ChoroplethOperatorUtil.MAP_LOCATIONMODE),
          params.getStringValue(ChoroplethOperatorUtil.COLOR_SCALE),
          params.getStringValue(ChoroplethOperatorUtil.SHOW_SCALE),
          params.getStringValue(ChoroplethOperatorUtil.REVERSE_SCALE)
          )
        )
      )
    } else {
      // Reached when the location or value column is not found in the visualization, so a text
      // message replaces the map data.
      new JavascriptVisualModel("execute", Option("No results"))
    }
  }

  override def onExecution(context: SparkExecutionContext,
                           input: HdfsTabularDataset,
                           params: OperatorParameters,
                           listener: OperatorListener): IONone = {

    // The output carries an empty map because the operator produces no data.
    new IONoneDefault(Map())
  }

  /**
   * Left empty because onExecution starts no work that would need stopping.
   */
  override def onStop(context: SparkExecutionContext,
                      listener: OperatorListener
                       ): Unit = {
  }

}
