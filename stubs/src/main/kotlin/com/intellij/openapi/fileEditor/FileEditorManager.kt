// Stands in for the IntelliJ Platform: the documents of files, and the editors a project has open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FileDocumentManager {
    private val documents = ConcurrentHashMap<String, Document>()

    fun getInstance(): FileDocumentManager = this

    /** One document per file, loaded from disk on first use. */
    fun getDocument(file: VirtualFile): Document? =
        documents.getOrPut(file.path) { Document(VfsUtilCore.loadText(file)) }

    fun getFile(document: Document): VirtualFile? =
        documents.entries.firstOrNull { it.value === document }?.let { VirtualFile(it.key) }

    /**
     * Always writes the text after telling listeners, even when nothing changed; the platform
     * saves only a document with unsaved changes.
     */
    fun saveDocument(document: Document) {
        ApplicationManager.getApplication().messageBus
            .syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        getFile(document)?.setBinaryContent(document.text.toByteArray())
    }
}

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        val TOPIC = Topic("file document events", FileDocumentManagerListener::class.java)
    }
}

interface FileEditor

class TextEditor(val editor: Editor) : FileEditor

class OpenFileDescriptor(val project: Project, val file: VirtualFile)

class FileEditorManagerEvent(val newFile: VirtualFile?, val newEditor: FileEditor?)

interface FileEditorManagerListener {
    fun selectionChanged(event: FileEditorManagerEvent) {}
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}

class FileEditorManager private constructor() {
    private val editors = CopyOnWriteArrayList<Pair<VirtualFile, TextEditor>>()
    /**
     * Events go out on the application bus, so listeners hear the editors of every project; the
     * platform publishes this topic on the project's own bus.
     */
    private val publisher get() = ApplicationManager.getApplication().messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    @Volatile var selectedTextEditor: Editor? = null
        private set

    fun getAllEditors(file: VirtualFile): Array<FileEditor> =
        editors.filter { it.first.path == file.path }.map { it.second }.toTypedArray()

    /** Opens the file, or selects its editor when it is open already. */
    fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
        val file = descriptor.file
        val known = getAllEditors(file).firstOrNull() as TextEditor?
        val textEditor = known ?: TextEditor(Editor(FileDocumentManager.getDocument(file)!!))
        selectedTextEditor = textEditor.editor
        if (known == null) {
            editors += file to textEditor
            EditorFactory.allEditors += textEditor.editor
            println("Opened ${file.path}")
            publisher.fileOpened(this, file)
        }
        publisher.selectionChanged(FileEditorManagerEvent(file, textEditor))
        return listOf(textEditor)
    }

    /** The host's side: closing the selected file selects the editor opened last of those left. */
    fun closeFile(file: VirtualFile) {
        val closing = editors.filter { it.first.path == file.path }
        if (closing.isEmpty()) return
        editors.removeAll(closing)
        val closedEditors = closing.map { it.second.editor }
        EditorFactory.allEditors.removeAll(closedEditors.toSet())
        publisher.fileClosed(this, file)
        if (selectedTextEditor !in closedEditors) return
        val next = editors.lastOrNull()
        selectedTextEditor = next?.second?.editor
        if (next != null) publisher.selectionChanged(FileEditorManagerEvent(next.first, next.second))
    }

    companion object {
        private val managers = ConcurrentHashMap<Project, FileEditorManager>()

        fun getInstance(project: Project): FileEditorManager = managers.getOrPut(project) { FileEditorManager() }
    }
}
