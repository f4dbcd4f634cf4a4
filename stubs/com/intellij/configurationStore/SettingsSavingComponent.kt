// Stand-in for the IntelliJ Platform class com.intellij.configurationStore.SettingsSavingComponent.
package com.intellij.configurationStore

interface SettingsSavingComponent {
  suspend fun save()
}
