/*
 * The two outcomes of classifying a file: outside or inside the project's sources.
 */
package com.jetbrains.cidr.lang.daemon

enum class ProjectSourceLocationKind { NON_PROJECT, IN_PROJECT }
