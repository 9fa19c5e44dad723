// Stands in for the IntelliJ Platform: an undoable write, here run at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}
