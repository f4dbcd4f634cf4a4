/*
 * Checks how OCFileScopeProvider classifies files in the withWorkspace fixture. c.cpp and a.cpp
 * are configured sources and count as in the project. inc2/z.h is not: no configuration lists it
 * as a source, though lib's search root inc2 contains it.
 */
package com.jetbrains.cidr.lang.daemon

import com.jetbrains.cidr.lang.daemon.ProjectSourceLocationKind.IN_PROJECT
import com.jetbrains.cidr.lang.daemon.ProjectSourceLocationKind.NON_PROJECT
import com.jetbrains.cidr.lang.workspace.file
import com.jetbrains.cidr.lang.workspace.withWorkspace
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OCWorkspaceFileScopeProviderTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun workspaceSourcesAreInProject() = withWorkspace(dir) { project, _ ->
    assertEquals(IN_PROJECT, OCFileScopeProvider.getProjectSourceLocationKind(project, file(dir, "src/c.cpp")))
    assertEquals(NON_PROJECT, OCFileScopeProvider.getProjectSourceLocationKindFast(project, file(dir, "inc2/z.h")))
    // The suspending lookup is driven here by runBlocking. It is checked against the same fixture
    // as the plain and fast lookups above.
    assertEquals(IN_PROJECT, runBlocking { OCFileScopeProvider.waitGetProjectSourceLocationKind(project, file(dir, "src/a.cpp")) })
  }
}
