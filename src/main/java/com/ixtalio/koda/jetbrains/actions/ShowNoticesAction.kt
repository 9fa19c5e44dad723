/*
 * Opens the plugin's bundled NOTICES.txt in an editor tab. It looks the plugin up by id, resolves
 * the file under the plugin's install path, finds it in the virtual file system and opens it. If
 * any step fails, it shows a warning dialog and stops.
 */
package com.ixtalio.koda.jetbrains.actions

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/** Opens the bundled NOTICES.txt file in an editor tab. */
class ShowNoticesAction : AnAction(), DumbAware {

    companion object {
        /**
         * Must match the id the plugin is registered under, or the lookup finds no plugin and the
         * first warning is shown.
         */
        private const val PLUGIN_ID = "com.ixtalio.koda.jetbrains.ide-companion"
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID))
        val noticesPath = plugin?.pluginPath?.resolve("NOTICES.txt")
        if (noticesPath == null) {
            Messages.showWarningDialog(project, "Could not locate NOTICES.txt inside the plugin archive.", "Koda CLI Companion")
            return
        }
        // Refreshes the file system before the lookup so a file on disk that is not yet known is
        // still found, and falls back to VfsUtil.findFile.
        val vf: VirtualFile? = VirtualFileManager.getInstance()
            .refreshAndFindFileByNioPath(noticesPath)
            ?: VfsUtil.findFile(noticesPath, true)
        if (vf == null) {
            Messages.showWarningDialog(project, "Could not open NOTICES.txt.", "Koda CLI Companion")
            return
        }
        // True moves focus to the opened editor.
        FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, vf), true)
    }
}
