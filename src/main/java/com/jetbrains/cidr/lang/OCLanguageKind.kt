/*
 * Declares the language-kind marker type, its C and C++ values, and a mutable flag that starts as
 * true.
 */
package com.jetbrains.cidr.lang

interface OCLanguageKind

enum class CLanguageKind : OCLanguageKind { C, CPP }

object CidrProjectSettings {
  var isReadActionInOCWorkspaceAllowed = true
}
