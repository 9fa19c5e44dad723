// Stands in for the IntelliJ Platform: the keys of a diff request's user data.
package com.intellij.diff.util

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key
import javax.swing.JComponent

object DiffUserDataKeys {
    val CONTEXT_ACTIONS = Key<List<AnAction>>("CONTEXT_ACTIONS")
}

object DiffUserDataKeysEx {
    val BOTTOM_PANEL = Key<JComponent>("BOTTOM_PANEL")
}
