// Stand-in for the platform SDK's operator icons: a name and a shape, shown by the host as text.
package com.vellavio.plugin.core.icon

sealed trait IconShape extends Serializable
case object Square extends IconShape
case object Hexagon extends IconShape
case object Octagon extends IconShape
case object UpTrapezium extends IconShape
case object DownTrapezium extends IconShape
case object LeftTrapezium extends IconShape
case object RightTrapezium extends IconShape

case class OperatorIcon(iconName: String, shape: IconShape)
