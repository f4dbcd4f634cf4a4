/*
 * Wraps a .framework folder that HeadersSearchRoot offers its processor.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.intellij.openapi.vfs.VirtualFile

class AppleFramework(val folder: VirtualFile)
