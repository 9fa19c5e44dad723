// Stands in for the IntelliJ Platform: the loaded plugins, each with the directory it was loaded from.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class IdeaPluginDescriptor(val pluginPath: Path)

object PluginManagerCore {
    /** The host registers each plugin it loads. */
    val plugins = ConcurrentHashMap<PluginId, IdeaPluginDescriptor>()

    fun getPlugin(id: PluginId): IdeaPluginDescriptor? = plugins[id]
}
