// Stands in for the Terminal plugin of the IntelliJ Platform: a terminal tab runs each command in a
// shell started in its directory, and its output goes to the console.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.project.Project
import java.io.File

object TerminalView {
    fun getInstance(project: Project): TerminalView = this

    fun createLocalShellWidget(workingDirectory: String?, tabName: String?) = ShellTerminalWidget(workingDirectory, tabName)
}

class ShellTerminalWidget(private val workingDirectory: String?, private val tabName: String?) {
    fun executeCommand(command: String) {
        println("[$tabName] $workingDirectory$ ${command.trim()}")
        // Each command gets a new shell, so a cd or a variable does not carry over to the next
        // one, unlike a real terminal tab.
        val shell = ProcessBuilder("sh").directory(workingDirectory?.let(::File)).inheritIO()
            .redirectInput(ProcessBuilder.Redirect.PIPE).start()
        shell.outputStream.use { it.write(command.toByteArray()) }
    }
}
