// Stands in for the IntelliJ Platform: message dialogs, each printed as one line, and windows.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

object Messages {
    fun showInfoMessage(project: Project?, message: String, title: String) = println("[$title] $message")

    fun showInfoMessage(message: String, title: String) = println("[$title] $message")

    fun showWarningDialog(project: Project?, message: String, title: String) = println("[$title] Warning: $message")
}

/** A window; closing it disposes it, and with it what was registered under it. */
class WindowWrapper : Disposable {
    fun close() = Disposer.dispose(this)

    override fun dispose() {}
}
