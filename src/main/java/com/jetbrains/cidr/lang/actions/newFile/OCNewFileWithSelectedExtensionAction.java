/*
 * Base for new-file actions whose dialog offers the extension pairs from
 * FileExtensionPair.DEFAULTS and takes a name; the chosen name is the dialog's name with
 * surrounding whitespace removed.
 */
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.util.List;

public abstract class OCNewFileWithSelectedExtensionAction<T extends OCNewFileWithSelectedExtensionAction.CreateFileDialog>
  extends OCNewFileActionBase<T> {
  protected OCNewFileWithSelectedExtensionAction(FileType fileType, String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected @NotNull String getSelectedName(@NotNull T dialog) {
    // " foo " becomes "foo"; a blank name becomes empty and then fails isValidName.
    return dialog.getName().trim();
  }

  public static class CreateFileDialog extends DialogWrapper {
    /**
     * isAllowed runs while this field is initialised, before any subclass constructor body, so an
     * override can only rely on state that already exists then.
     */
    private final List<FileExtensionPair> myPairs = FileExtensionPair.DEFAULTS.stream().filter(this::isAllowed).toList();
    /**
     * The first allowed pair is preselected; with none allowed the pair stays null.
     */
    private @Nullable FileExtensionPair myPair = myPairs.isEmpty() ? null : myPairs.get(0);
    private String myName;

    public CreateFileDialog(@NotNull OCNewFileActionBase<?> action, String defaultName, @Nullable String helpId) {
      super(null);
      myName = defaultName;
      setTitle(action.myText);
    }

    protected boolean isAllowed(FileExtensionPair pair) {
      return true;
    }

    protected @NotNull String getPresentableName(@NotNull FileExtensionPair pair) {
      // cpp and h give ".cpp / .h"; a module pair with an empty header gives just ".ixx".
      return "." + pair.mySourceExt + (pair.myHeaderExt.isEmpty() ? "" : " / ." + pair.myHeaderExt);
    }

    public @NotNull String getName() {
      return myName;
    }

    public void setName(@NotNull String name) {
      myName = name;
    }

    public @NotNull List<String> getChoices() {
      // Built fresh on each call in myPairs order, so a choice's index is also its pair's index.
      return myPairs.stream().map(this::getPresentableName).toList();
    }

    public void choose(@NotNull String choice) {
      // choice must be one of getChoices(); any other text gives index -1 and get throws
      // IndexOutOfBoundsException.
      myPair = myPairs.get(getChoices().indexOf(choice));
    }

    public @Nullable FileExtensionPair getFileExtensionPair() {
      return myPair;
    }
  }
}
