/*
 * Checks the ide/contextUpdate notifications the plugin sends on a session's stream: which files
 * are listed, in what order, and what the active file carries. Host gestures open files and move
 * the caret or selection. VFS change events are published straight on the application bus after
 * the matching change is made on disk. Every assertion waits for the first update that passes its
 * check and skips earlier ones, so intermediate states are never asserted.
 */
package com.ixtalio.koda.jetbrains.open

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.ixtalio.koda.jetbrains.TestHost.EventStream
import com.ixtalio.koda.jetbrains.TestHost.file
import com.ixtalio.koda.jetbrains.TestHost.gesture
import com.ixtalio.koda.jetbrains.TestHost.projectDir
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OpenFilesManagerTest {
    private val stream = EventStream()

    /** The open files of the next context update that passes the check. */
    private fun openFiles(check: (List<JsonNode>) -> Boolean) =
        stream.await("ide/contextUpdate") { check(it["workspaceState"]["openFiles"].toList()) }["workspaceState"]["openFiles"].toList()

    /**
     * Waits for an update whose first entry, the active file, has this path and passes the check,
     * and returns that entry.
     */
    private fun activeFile(path: Any, check: (JsonNode) -> Boolean = { true }) =
        openFiles { it.firstOrNull()?.let { first -> first["path"].asText() == path.toString() && check(first) } == true }.first()

    /**
     * Delivers the event synchronously to VFS_CHANGES listeners. Nothing watches the disk, so each
     * rename, move or delete on disk needs a matching event.
     */
    private fun publish(event: VFileEvent) =
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(mutableListOf(event))

    @Test
    fun `opening a file and moving the caret or selection sends the active file with its cursor and selected text`() {
        val file = file("context/a.txt", "line one\nline two\nline three\n")
        gesture("open $file")
        gesture("caret 2 3")
        // "line one\n" takes offsets 0 to 8, so offsets 9 to 17 cover exactly "line two".
        gesture("select 9 17")
        // Waits for the update that carries the selection; the one sent after the caret move alone
        // has none.
        val active = activeFile(file) { it.has("selectedText") }
        assertEquals(true, active["isActive"].asBoolean())
        assertEquals(listOf(3, 3), listOf(active["cursor"]["line"].asInt(), active["cursor"]["character"].asInt()))
        assertEquals("line two", active["selectedText"].asText())
    }

    @Test
    fun `keeps the ten files activated last, most recent first, and only the active one with cursor and selection`() {
        // Eleven files, f0 to f10, which is one more than the list keeps.
        val files = (0..10).map { file("many/f$it.txt", "text $it\n") }
        gesture("open ${files[0]}")
        gesture("open ${files[1]}")
        // Selects text in f1; once f1 is no longer active, its entry must carry no selection.
        gesture("select 0 4")
        files.drop(2).forEach { gesture("open $it") }
        val open = openFiles { it.firstOrNull()?.get("path")?.asText() == files[10].toString() }
        // Expects f10 down to f1: f0, activated first, falls off.
        assertEquals(files.drop(1).reversed().map { it.toString() }, open.map { it["path"].asText() })
        assertTrue(open.drop(1).none { it["isActive"].asBoolean() || it.has("cursor") || it.has("selectedText") })
    }

    @Test
    fun `cuts a selection over 16384 characters and marks it`() {
        val file = file("long.txt", "x".repeat(20000))
        gesture("open $file")
        gesture("select 0 20000")
        // Of the 20000 selected characters, the first 16384 come back, followed by the marker.
        assertEquals("x".repeat(16384) + "... [TRUNCATED]", activeFile(file) { it.has("selectedText") }["selectedText"].asText())
    }

    @Test
    fun `follows a tracked file renamed or moved, also with its directory, and drops it when deleted`() {
        val file = file("vfs/old.txt", "text\n")
        gesture("open $file")
        val renamed = Files.move(file, file.resolveSibling("new.txt"))
        // A rename event carries the file under its new path together with the old name.
        publish(VFilePropertyChangeEvent(VirtualFile(renamed.toString()), VirtualFile.PROP_NAME, "old.txt"))
        activeFile(renamed)
        val moved = Files.move(renamed, Files.createDirectories(projectDir.resolve("vfs/sub")).resolve("new.txt"))
        // A move event carries the moved file and its old parent directory.
        publish(VFileMoveEvent(VirtualFile(moved.toString()), VirtualFile(renamed.parent.toString())))
        activeFile(moved)
        val directory = Files.move(moved.parent, moved.parent.resolveSibling("dir"))
        // Renaming the directory sub to dir must update the tracked file inside it, which no event
        // names directly.
        publish(VFilePropertyChangeEvent(VirtualFile(directory.toString()), VirtualFile.PROP_NAME, "sub"))
        val inDirectory = directory.resolve("new.txt")
        activeFile(inDirectory)
        Files.delete(inDirectory)
        publish(VFileDeleteEvent(VirtualFile(inDirectory.toString())))
        // Waits for an update that no longer lists the deleted path.
        openFiles { files -> files.none { it["path"].asText() == inDirectory.toString() } }
    }
}
