/*
 * Base for actions that ask for a name in a dialog and then create a source file, a header or both
 * in the target folder from internal file templates. update enables and shows the action only when
 * the context has a project and a target folder, which is the selected folder itself or the parent
 * of the selected file. actionPerformed keeps the dialog in myState only while it runs, so
 * subclasses reach it through getState, and disposes it on every exit. Subclasses supply the
 * dialog, the chosen name, the file names and the template for each file; the chosen name becomes
 * the NAME template attribute.
 */
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public abstract class OCNewFileActionBase<T extends DialogWrapper> extends AnAction {
  private static final Logger LOG = Logger.getInstance(OCNewFileActionBase.class);
  /**
   * Package-visible so the extension dialog can use it as its title.
   */
  final String myText;
  /**
   * Still set after actionPerformed returns, and set before validation, so an invalid name stays
   * here as well.
   */
  protected String mySelectedName;
  /**
   * Non-null only during actionPerformed.
   */
  private DisposableState<T> myState;

  protected OCNewFileActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
    myText = text;
  }

  protected boolean isAvailable(DataContext dataContext) {
    return CommonDataKeys.PROJECT.getData(dataContext) != null && getTargetFolder(dataContext) != null;
  }

  private static @Nullable VirtualFile getTargetFolder(DataContext dataContext) {
    VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
    // A null selection gives null; a selected src/a.cpp gives the src folder.
    return file == null || file.isDirectory() ? file : file.getParent();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable(e.getDataContext()));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile folder = getTargetFolder(e.getDataContext());
    if (project == null || folder == null) return;
    // The dialog starts with an empty default name.
    myState = new DisposableState<>(createDialog(""));
    try {
      // Cancelling returns without creating anything; the finally block still disposes the dialog.
      if (!myState.dialogPeer.showAndGet()) return;
      mySelectedName = getSelectedName(myState.dialogPeer);
      // An invalid name is only logged; no file is created and the user gets no message.
      if (!isValidName(mySelectedName)) {
        LOG.info("Invalid file name: " + mySelectedName);
        return;
      }
      PsiFile sample = e.getData(CommonDataKeys.PSI_FILE);
      // When the context holds a PSI file, subclasses may derive the names from it through the
      // two-argument overload.
      NewFileNames names = sample == null ? getNewFileNames(mySelectedName) : getNewFileNames(mySelectedName, sample);
      // Map.of rejects null values, so an overriding getName must not return null.
      Map<String, String> attributes = Map.of("NAME", getName());
      ApplicationManager.getApplication().runWriteAction(() -> {
        for (String name : Arrays.asList(names.getSourceName(), names.getHeaderName())) {
          // A null name means that file is not wanted, for example a module file without a header.
          if (name == null) continue;
          try {
            // The template is chosen per file name, so source and header can use different
            // templates.
            String text = FileTemplateManager.getInstance(project).getInternalTemplate(getFileTemplate(name)).getText(attributes);
            folder.createChildData(this, name).setBinaryContent(text.getBytes(StandardCharsets.UTF_8));
          }
          catch (IOException ex) {
            LOG.warn("Cannot create " + name, ex);
          }
        }
      });
    }
    finally {
      // Runs on every return path, including cancel and invalid names, so the dialog never
      // outlives the action call.
      myState.dispose();
      myState = null;
    }
  }

  protected @Nullable DisposableState<T> getState() {
    return myState;
  }

  protected @Nullable String getHelpId() {
    return null;
  }

  protected boolean isValidName(@NotNull String name) {
    // Rejects empty names and names with any of / \ : * ? " < > |, e.g. "a/b" or "x?"; the base
    // does not trim, so spaces stay as given.
    return !name.isEmpty() && name.chars().noneMatch(c -> "/\\:*?\"<>|".indexOf(c) >= 0);
  }

  protected String getName() {
    return mySelectedName;
  }

  /**
   * The default ignores the sample file.
   */
  protected @NotNull NewFileNames getNewFileNames(String selectedName, @NotNull PsiFile sampleFile) {
    return getNewFileNames(selectedName);
  }

  protected abstract @NotNull NewFileNames getNewFileNames(String selectedName);

  protected abstract String getFileTemplate(String fileName);

  protected abstract @NotNull T createDialog(@NotNull String defaultName);

  protected abstract @NotNull String getSelectedName(@NotNull T dialog);

  /**
   * Either name may be null, and then that file is not created.
   */
  public static final class NewFileNames {
    private final String mySourceName;
    private final String myHeaderName;

    public NewFileNames(@Nullable String sourceName, @Nullable String headerName) {
      mySourceName = sourceName;
      myHeaderName = headerName;
    }

    public @Nullable String getSourceName() {
      return mySourceName;
    }

    public @Nullable String getHeaderName() {
      return myHeaderName;
    }
  }

  /**
   * Wraps the dialog so it can be disposed as a Disposable.
   */
  public static final class DisposableState<T extends DialogWrapper> implements Disposable {
    public final T dialogPeer;

    DisposableState(T dialogPeer) {
      this.dialogPeer = dialogPeer;
    }

    @Override
    public void dispose() {
      dialogPeer.dispose();
    }
  }
}
