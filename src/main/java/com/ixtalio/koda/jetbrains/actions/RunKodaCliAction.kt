package com.ixtalio.koda.jetbrains.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import org.jetbrains.plugins.terminal.TerminalView

/**
 * Opens a new local terminal tab in the current project's root directory and
 * sends `koda\n` to start the Koda CLI.
 */
class RunKodaCliAction : AnAction(), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Projects without a base path, such as the default project, do nothing.
        val dir = project.basePath ?: return
        val terminalView = TerminalView.getInstance(project)
        val widget = terminalView.createLocalShellWidget(dir, "Koda CLI")
        // The trailing newline submits the command to the shell.
        widget.executeCommand("koda\n")
    }
}
