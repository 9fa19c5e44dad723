// Stands in for the IntelliJ Platform: the diff viewer, which prints what it shows.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.WindowWrapper
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.util.concurrent.CopyOnWriteArrayList

object DiffManager {
    /** The requests of the diff windows that are open. */
    val openRequests = CopyOnWriteArrayList<SimpleDiffRequest>()

    fun getInstance(): DiffManager = this

    /**
     * This stub prints the titles and both texts and keeps the request listed until the window is
     * disposed; the platform opens a diff viewer instead.
     */
    fun showDiff(project: Project?, request: SimpleDiffRequest, hints: DiffDialogHints) {
        println("=== ${request.title}")
        println("--- ${request.title1}\n${request.content1.document.text}")
        println("+++ ${request.title2}\n${request.content2.document.text}")
        val window = WindowWrapper()
        openRequests += request
        Disposer.register(window, Disposable { openRequests -= request })
        hints.windowConsumer(window)
    }
}

class DiffDialogHints(mode: Any?, parent: Component?, val windowConsumer: (WindowWrapper) -> Unit)

object DiffContentFactory {
    fun getInstance(): DiffContentFactory = this

    fun create(project: Project?, document: Document, fileType: FileType?) = DocumentContent(document)
}

class DocumentContent(val document: Document)
