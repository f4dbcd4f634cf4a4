// Stand-in for the IntelliJ Platform class com.intellij.psi.PsiFile.
package com.intellij.psi;

public interface PsiFile {
}
