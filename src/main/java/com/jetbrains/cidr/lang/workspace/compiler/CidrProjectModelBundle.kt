/*
 * Formats messages from the messages.CidrProjectModelBundle resource bundle, filling MessageFormat
 * placeholders such as {0} from params.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import java.text.MessageFormat
import java.util.ResourceBundle

object CidrProjectModelBundle {
  private val bundle = ResourceBundle.getBundle("messages.CidrProjectModelBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
