/*
 * Holds the shared prefix from which the transformations build help links.
 */
package com.vellavio.plugin.transformations.common

object HelpLinks {

  val helpLinkPrefix = "https://wiki.example/wiki/display/V6/"

}
