// Stands in for the IntelliJ Platform: documents and editors, whose caret and selection the host moves.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.EditorEventMulticaster
import java.util.concurrent.CopyOnWriteArrayList

class Document(@Volatile private var content: String) {
    val text: String get() = content

    fun setText(text: CharSequence) {
        content = text.toString()
    }

    /** Nothing here edits a read-only document, so the flag is not kept. */
    fun setReadOnly(isReadOnly: Boolean) {}
}

class Editor(val document: Document) {
    val caretModel = CaretModel()
}

class CaretModel {
    val currentCaret = Caret()
}

class Caret {
    @Volatile var logicalPosition = LogicalPosition(0, 0)
    @Volatile var selectedText: String? = null
}

class LogicalPosition(val line: Int, val column: Int)

object EditorFactory {
    /** The editors of the open files; the host adds and removes them. */
    val allEditors = CopyOnWriteArrayList<Editor>()
    val eventMulticaster = EditorEventMulticaster()

    fun getInstance(): EditorFactory = this

    fun createDocument(text: CharSequence) = Document(text.toString())
}
