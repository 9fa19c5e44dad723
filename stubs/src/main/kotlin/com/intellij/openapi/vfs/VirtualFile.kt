// Stands in for the IntelliJ Platform: the virtual file system, here the local disk as it is.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** A local file; valid while it exists. */
class VirtualFile(val path: String) {
    private val file get() = File(path)
    val name: String get() = file.name
    val parent: VirtualFile? get() = file.parent?.let { VirtualFile(it) }
    val isValid: Boolean get() = file.exists()
    val isDirectory: Boolean get() = file.isDirectory
    val isInLocalFileSystem: Boolean get() = true
    val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)

    /**
     * Writes to disk directly, whereas the platform needs a write action and sends file events.
     */
    fun setBinaryContent(content: ByteArray) = file.writeBytes(content)

    /** Nothing is cached, so there is nothing to refresh. */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}

    companion object {
        const val PROP_NAME = "name"
    }
}

object LocalFileSystem {
    fun getInstance(): LocalFileSystem = this

    /**
     * Each lookup builds a new object, so two files for one path are not equal, unlike the
     * platform's cached files.
     */
    fun findFileByPath(path: String): VirtualFile? = VirtualFile(path).takeIf { it.isValid }

    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
}

object VirtualFileManager {
    val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

    fun getInstance(): VirtualFileManager = this

    fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.findFileByPath(path.toString())
}

object VfsUtilCore {
    fun loadText(file: VirtualFile): String = Files.readString(Path.of(file.path))
}

object VfsUtil {
    fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.findFileByPath(file.toString())
}
