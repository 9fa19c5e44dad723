// Stands in for the IntelliJ Platform: a plugin's id.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
    companion object {
        fun getId(idString: String) = PluginId(idString)
    }
}
