// Stand-in for the IntelliJ Platform class com.intellij.openapi.util.PairKt.
package com.intellij.openapi.util

operator fun <A> Pair<A, *>.component1(): A = first

operator fun <B> Pair<*, B>.component2(): B = second
