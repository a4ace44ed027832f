// Stand-in for the platform's JSON serialization library (com.vellavio.common.serialization.json): wraps a
// value of an abstract type (a likelihood of some kind) where a model keeps it.
package com.vellavio.common.serialization.json

case class TypeWrapper[T](value: T)
