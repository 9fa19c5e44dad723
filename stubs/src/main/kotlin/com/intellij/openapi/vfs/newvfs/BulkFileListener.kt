// Stands in for the IntelliJ Platform: the listener of batches of file events.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun after(events: MutableList<out VFileEvent>) {}
}
