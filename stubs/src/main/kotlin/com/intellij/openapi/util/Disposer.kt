// Stands in for the IntelliJ Platform: the tree of disposables, and typed keys.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val disposed = HashSet<Disposable>()

    fun register(parent: Disposable, child: Disposable) {
        synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    /** Children go first, the last registered first; a second call does nothing. */
    fun dispose(disposable: Disposable) {
        val own = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        own.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}

class Key<T>(val name: String)
