/*
 * Adds a new-file action that creates a C++ module file from the "C++ Module File.ixx" template.
 * Availability picks a resolve configuration, finds compiler switches for it or for another
 * configuration, and enables the action when the language standard from those switches is unknown
 * or supports C++20. A typed name gains a module extension, taken from the dialog's chosen
 * extension pair or else from the first known module extension. The derived name is then validated
 * part by part. The dialog offers only extension pairs that have no header extension.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CidrLangBundle;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileLangBackendHandlerProvider;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileWithSelectedExtensionAction;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;

import icons.CidrLangIcons;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNewModuleFileAction extends OCNewFileWithSelectedExtensionAction<OCNewModuleFileAction.MyCreateFileDialog> {
  public OCNewModuleFileAction() {
    super(OCNewFileLangBackendHandlerProvider.getHandler().getFileType(), CidrLangBundle.message("create.cpp.module.title"), CidrLangBundle.message("create.cpp.module.title"), CidrLangIcons.FileTypes.Cpp);
  }

  @Override
  protected boolean isAvailable(final DataContext dataContext) {
    if (!super.isAvailable(dataContext)) {
      return false;
    }

    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return false;
    }

    @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
    if (config == null) {
      return false;
    }

    @Nullable CidrCompilerSwitches compilerSwitches = getBestCompilerSwitches(config);
    if (compilerSwitches == null) {
      // fall back to the first configuration that has usable compiler switches
      for (OCResolveConfiguration curConfig : configs) {
        compilerSwitches = getBestCompilerSwitches(curConfig);
        if (compilerSwitches != null) {
          break;
        }
      }
    }
    if (compilerSwitches == null) {
      return false;
    }

    // The standard is parsed from the raw switch list. A null result means no standard could be
    // found, and the action stays available in that case.
    OCLanguageStandard langStandard =
      OCLanguageStandard.findLanguageStandard(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    return langStandard == null || langStandard.supports(OCLanguageStandard.CPP20);
  }

  /**
   * Searches the C++ settings first, then the C settings, then every compiler setting in turn.
   * Switches equal to EMPTY count as absent, so a configuration with only empty switches yields
   * null.
   */
  private static @Nullable CidrCompilerSwitches getBestCompilerSwitches(OCResolveConfiguration config) {
    @Nullable CidrCompilerSwitches switches = config.getCompilerSettings(CLanguageKind.CPP).getCompilerSwitches();
    if (switches != null && !switches.equals(CidrCompilerSwitches.EMPTY)) {
      return switches;
    }

    switches = config.getCompilerSettings(CLanguageKind.C).getCompilerSwitches();
    if (switches != null && !switches.equals(CidrCompilerSwitches.EMPTY)) {
      return switches;
    }

    for (OCCompilerSettings settings : config.getAllCompilerSettings().toList()) {
      switches = settings.getCompilerSwitches();
      if (switches != null && !switches.equals(CidrCompilerSwitches.EMPTY)) {
        return switches;
      }
    }
    return null;
  }

  @Override
  protected @NotNull OCNewFileActionBase.NewFileNames getNewFileNames(String selectedName, @NotNull PsiFile sampleFile) {
    return getNewFileNames(selectedName);
  }

  @Override
  protected @NotNull OCNewFileActionBase.NewFileNames getNewFileNames(String selectedName) {
    // A name that already carries a module extension is used unchanged.
    if (OCFileTypeHelpers.isModuleFile(selectedName)) {
      return new OCNewFileActionBase.NewFileNames(selectedName, null);
    }

    OCNewFileActionBase.DisposableState<MyCreateFileDialog> state = getState();

    // For example, a typed "math" becomes "math." plus the source extension of the dialog's chosen
    // pair. If the dialog state or its pair is missing, the first module extension is used
    // instead.
    final String extension = state != null && state.dialogPeer.getFileExtensionPair() != null
                             ? state.dialogPeer.getFileExtensionPair().mySourceExt
                             : OCFileTypeHelpers.moduleExtensions().stream().toList().get(0);
    return new OCNewFileActionBase.NewFileNames(selectedName + "." + extension, null);
  }

  @Override
  protected boolean isValidName(@NotNull String selectedName) {
    // The name is validated in its completed form, so the extension rule and the base-class checks
    // see the real file name.
    String sourceName = getNewFileNames(selectedName).getSourceName();
    if (sourceName == null || !super.isValidName(sourceName) || !OCFileTypeHelpers.isModuleFile(sourceName)) {
      return false;
    }

    String nameWithoutExtension = FileUtilRt.getNameWithoutExtension(sourceName);
    // The separator is dropped and empty strings are kept, so doubled dots still leave an empty
    // part. For example, "geo.shapes.ixx" yields "geo" and "shapes", which passes; "geo..shapes"
    // yields an empty part, and "3d" is not an identifier, so both are rejected.
    List<String> moduleNameParts = StringUtil.split(nameWithoutExtension, ".", true, false);
    for (String part : moduleNameParts) {
      if (StringUtil.isEmpty(part) || !StringUtil.isJavaIdentifier(part)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected String getFileTemplate(String fileName) {
    return "C++ Module File.ixx";
  }

  @Override
  protected String getName() {
    // The module extension is stripped so the template receives the bare module name.
    if (OCFileTypeHelpers.isModuleFile(mySelectedName)) {
      return FileUtilRt.getNameWithoutExtension(mySelectedName);
    }
    return mySelectedName;
  }

  @Override
  protected @NotNull MyCreateFileDialog createDialog(@NlsContexts.Label @NotNull String defaultName) {
    return new MyCreateFileDialog(defaultName, getHelpId());
  }

  protected class MyCreateFileDialog extends OCNewFileWithSelectedExtensionAction.CreateFileDialog {
    MyCreateFileDialog(@NlsContexts.Label String defaultName, @Nullable String helpId) {
      super(OCNewModuleFileAction.this, defaultName, helpId);
    }

    @Override
    protected boolean isAllowed(FileExtensionPair pair) {
      // A pair is offered only when its header extension is empty, because a module is created as
      // a single source file.
      return pair.myHeaderExt.isEmpty();
    }

    @Override
    protected @NotNull String getPresentableName(@NotNull FileExtensionPair pair) {
      // The list entry shows the pair's source extension with a leading dot.
      return "." + pair.mySourceExt;
    }
  }
}
