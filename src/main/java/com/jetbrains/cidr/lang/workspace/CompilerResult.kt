/*
 * Carries what one compiler-settings task produced: its messages and an optional result tying the
 * gathered compiler information and settings key to the language, source and settings model it was
 * collected for.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind

/**
 * compilerResult is nullable, so a task can end with messages only.
 */
class CompilerTaskResult(val messages: List<CompilerInfoCache.Message>, val compilerResult: CompilerResult?)

class CompilerResult(
  val languageKind: OCLanguageKind,
  val compilerKind: OCCompilerKind,
  val sourcePointer: VirtualFilePointer?,
  val compilerKey: CompilerSettingsKey,
  val compilerInfo: CompilerInfo,
  val settingsModel: OCResolveConfigurationImpl.CompilerSettingsModifiableModel
)
