/*
 * Provides a blank, fully transparent 16 by 16 image as the C++ file type icon.
 */
package icons;

import javax.swing.*;
import java.awt.image.BufferedImage;

public final class CidrLangIcons {
  public static final class FileTypes {
    public static final Icon Cpp = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
