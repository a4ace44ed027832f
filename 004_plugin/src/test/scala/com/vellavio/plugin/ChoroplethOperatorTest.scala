/*
 * Runs the choropleth operator on a two-row CSV and compares the payload of its visual model. The
 * payload is a tuple of the rows as text, the map name, the location mode, the color scale and two
 * flags, the last of which follows reversescale.
 */
package com.vellavio.plugin

import java.nio.file.Files

import com.vellavio.host.{Host, HostError}
import com.vellavio.plugin.core.visualization.JavascriptVisualModel
import org.junit.Assert._
import org.junit.Test

class ChoroplethOperatorTest {
  private val csv = Files.createTempFile("choropleth", ".csv")
  Files.write(csv, "iso:String,name:String,gdp:Double\nFRA,France,2.9\nDEU,Germany,4.1\n".getBytes)

  private def payload(values: (String, String)*): Any =
    Host.run(classOf[ChoroplethOperatorSignature].getName, Seq(csv.toString), Map("mapname" -> "GDP 2023") ++ values)
      .visualization.asInstanceOf[JavascriptVisualModel].payload.get

  @Test def mapPayloadHoldsTheRowsAndTheChoices(): Unit = {
    assertEquals((Seq(("FRA", "France", "2.9"), ("DEU", "Germany", "4.1")), "GDP 2023", "ISO-3", "Viridis", "True", "True"),
      payload("location" -> "iso", "label" -> "name", "value" -> "gdp", "locationmode" -> "ISO-3",
        "colorscale" -> "Viridis", "reversescale" -> "True"))
  }

  @Test def withoutALabelTheRowsAreLocationAndValue(): Unit = {
    // Defaults fill the location mode and the color scale, and reversescale reads False. Without a
    // label, each row shrinks to location and value.
    assertEquals((Seq(("France", "2.9"), ("Germany", "4.1")), "GDP 2023", "country names", "Blackbody", "True", "False"),
      payload("location" -> "name", "value" -> "gdp"))
  }

  @Test def refusesATextValueColumn(): Unit = {
    try {
      // String is refused as a value column, and the message names the column and its type.
      payload("location" -> "iso", "value" -> "name")
      fail("a text value column was accepted")
    } catch {
      case HostError(message) => assertTrue(message, message.contains("column 'name' of type String is not accepted"))
    }
  }
}
