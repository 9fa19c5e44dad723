// Stands in for the IntelliJ Platform: events of the file system.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val file: VirtualFile)

class VFileDeleteEvent(file: VirtualFile) : VFileEvent(file)

class VFilePropertyChangeEvent(file: VirtualFile, val propertyName: String, val oldValue: Any?) : VFileEvent(file)

class VFileMoveEvent(file: VirtualFile, val oldParent: VirtualFile) : VFileEvent(file)
