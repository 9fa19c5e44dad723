/*
 * Closes the active Koda CLI diff through the service's diff manager without accepting it, and
 * update enables the action only while hasOpenDiff reports an open diff for the project.
 */
package com.ixtalio.koda.jetbrains.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.ixtalio.koda.jetbrains.services.KodaCliService

class CancelDiffAction : AnAction(), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        // A missing service, a missing manager or a false result all count as nothing closed.
        val diffClosed = KodaCliService.getInstance()?.diffManager?.cancelActiveDiff(project) == true
        // The dialog needs a project, so with none the failure is silent.
        if (!diffClosed && project != null) {
            Messages.showInfoMessage(project, "There is no Koda CLI diff to close.", "Koda CLI Companion")
        }
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        val hasDiff = KodaCliService.getInstance()?.diffManager?.hasOpenDiff(project) == true
        e.presentation.isEnabled = hasDiff
    }
}
