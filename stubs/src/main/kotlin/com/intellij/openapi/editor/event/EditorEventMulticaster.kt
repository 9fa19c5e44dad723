// Stands in for the IntelliJ Platform: caret and selection moves of any editor reach these listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorEventMulticaster {
    /**
     * Public so the host can call the listeners itself. Unlike the platform's multicaster, nothing
     * here fires events from editors.
     */
    val caretListeners = CopyOnWriteArrayList<CaretAdapter>()
    val selectionListeners = CopyOnWriteArrayList<SelectionListener>()

    fun addCaretListener(listener: CaretAdapter, parentDisposable: Disposable) {
        caretListeners += listener
        Disposer.register(parentDisposable, Disposable { caretListeners -= listener })
    }

    fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
        selectionListeners += listener
        Disposer.register(parentDisposable, Disposable { selectionListeners -= listener })
    }
}

abstract class CaretAdapter {
    open fun caretPositionChanged(event: CaretEvent) {}
}

class CaretEvent(val editor: Editor)

interface SelectionListener {
    fun selectionChanged(event: SelectionEvent) {}
}

class SelectionEvent(val editor: Editor)
