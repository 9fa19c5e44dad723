// Stands in for the IntelliJ Platform: actions, registered by id from plugin.xml.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}
}

/**
 * Carries only a project here; the platform's event reads the project from a data context.
 */
class AnActionEvent(val project: Project?) {
    val presentation = Presentation()
}

class Presentation {
    var isEnabled = true
}

object ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun getInstance(): ActionManager = this

    fun getAction(id: String): AnAction? = actions[id]

    fun registerAction(id: String, action: AnAction) {
        actions[id] = action
    }
}
