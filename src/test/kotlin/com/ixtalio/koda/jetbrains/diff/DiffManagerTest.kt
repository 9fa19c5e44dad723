/*
 * Tests the openDiff and closeDiff tools end to end. Each call goes over a fresh MCP session. The
 * stub diff manager's list of open requests shows which windows the plugin has open, and the
 * session's event stream carries the ide/diffAccepted and ide/diffClosed notifications the plugin
 * sends back. Host gestures drive the accept, cancel and save paths, and the bottom panel's
 * buttons are clicked directly. Each test writes under its own subdirectory, and notifications are
 * matched by exact path.
 */
package com.ixtalio.koda.jetbrains.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.ixtalio.koda.jetbrains.TestHost.EventStream
import com.ixtalio.koda.jetbrains.TestHost.callTool
import com.ixtalio.koda.jetbrains.TestHost.eventually
import com.ixtalio.koda.jetbrains.TestHost.file
import com.ixtalio.koda.jetbrains.TestHost.gesture
import com.ixtalio.koda.jetbrains.TestHost.printed
import com.ixtalio.koda.jetbrains.TestHost.projectDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiffManagerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own session and event
     * stream.
     */
    private val stream = EventStream()
    /**
     * This is the stub's live list: a request stays in it until its window is disposed, so last()
     * is the window opened or reused most recently.
     */
    private val windows = com.intellij.diff.DiffManager.getInstance().openRequests

    private fun openDiff(file: Any, newContent: String) =
        callTool(stream.session, "openDiff", mapOf("filePath" to file.toString(), "newContent" to newContent))

    private fun closeDiff(file: Any) =
        callTool(stream.session, "closeDiff", mapOf("filePath" to file.toString()))["result"]["content"][0]["text"].asText()

    /**
     * Waits up to ten seconds for a notification of this method for exactly this path. Lines that
     * don't match, including notifications for other paths, are taken off the queue and dropped.
     */
    private fun reported(method: String, file: Path) = stream.await(method) { it["filePath"].asText() == file.toString() }

    /**
     * Finds the one button with this label in the panel the plugin stored under BOTTOM_PANEL;
     * single throws if there is none or more than one.
     */
    private fun button(request: SimpleDiffRequest, text: String) =
        request.getUserData(DiffUserDataKeysEx.BOTTOM_PANEL)!!.components.filterIsInstance<JButton>().single { it.text == text }

    @Test
    fun `openDiff shows the current text against the proposed one`() {
        val file = file("show/a.txt", "old\r\n")
        assertEquals("Showing diff for $file", openDiff(file, "new\n")["result"]["content"][0]["text"].asText())
        // The file on disk ends in CRLF, but the left side shows "old\n", so line separators are
        // normalized before the text is shown.
        assertEquals(listOf("old\n", "new\n"), windows.last().let { listOf(it.content1.document.text, it.content2.document.text) })
        closeDiff(file)
    }

    @Test
    fun `closeDiff returns the proposed content and reports the diff closed`() {
        val file = file("close/a.txt", "old\n")
        openDiff(file, "new\n")
        val shown = windows.last()
        // The tool answers with a JSON string holding the proposed content. It also sends
        // ide/diffClosed with that content on the stream, and its window leaves the open list.
        assertEquals("""{"content":"new\n"}""", closeDiff(file))
        assertEquals("new\n", reported("ide/diffClosed", file)["content"].asText())
        assertTrue(shown !in windows)
    }

    @Test
    fun `the accept action and the Apply to CLI button report the proposed content accepted`() {
        val file = file("accept/a.txt", "old\n")
        openDiff(file, "new\n")
        // The accept action takes no path; it acts on the diff that is open, and the notification
        // names this file.
        gesture("KodaCli.AcceptDiff")
        assertEquals("new\n", reported("ide/diffAccepted", file)["content"].asText())
        openDiff(file, "newer\n")
        // A second openDiff for the same path reuses the window, so last() is still this file's
        // request, now showing "newer\n".
        button(windows.last(), "Apply to CLI").doClick()
        assertEquals("newer\n", reported("ide/diffAccepted", file)["content"].asText())
    }

    @Test
    fun `the cancel action and the Discard button report the diff closed`() {
        val file = file("cancel/a.txt", "old\n")
        openDiff(file, "new\n")
        gesture("KodaCli.CancelDiff")
        assertEquals("new\n", reported("ide/diffClosed", file)["content"].asText())
        openDiff(file, "newer\n")
        button(windows.last(), "Discard").doClick()
        assertEquals("newer\n", reported("ide/diffClosed", file)["content"].asText())
    }

    @Test
    fun `saving the proposed side reports it accepted and writes the file`() {
        val file = file("save/a.txt", "old\n")
        openDiff(file, "saved\n")
        // The host's save gesture saves the proposed side. This sends ide/diffAccepted and writes
        // the file; the write is polled rather than checked once.
        gesture("save")
        assertEquals("saved\n", reported("ide/diffAccepted", file)["content"].asText())
        eventually { Files.readString(file).takeIf { it == "saved\n" } }
    }

    @Test
    fun `saving writes a file that did not exist yet`() {
        val file = projectDir.resolve("new/dir/b.txt")
        openDiff(file, "created\n")
        // A file that does not exist yet shows an empty left side.
        assertEquals("", windows.last().content1.document.text)
        gesture("save")
        // The directories new/dir never existed, so saving also creates the missing parents.
        eventually { file.takeIf(Files::exists)?.let(Files::readString)?.takeIf { it == "created\n" } }
    }

    @Test
    fun `a second openDiff for the same path reuses its window`() {
        val file = file("reuse/a.txt", "old\n")
        openDiff(file, "one\n")
        val opened = windows.size
        openDiff(file, "two\n")
        // The window count is unchanged, and the right side now shows the second proposal.
        assertEquals(opened, windows.size)
        assertEquals("two\n", windows.last().content2.document.text)
        closeDiff(file)
    }

    @Test
    fun `a path spelled with dot segments finds its session`() {
        val file = file("dots/a.txt", "old\n")
        openDiff(file, "new\n")
        // The sub directory does not exist on disk, yet the dotted spelling still finds the
        // session opened under the plain path.
        assertEquals("""{"content":"new\n"}""", closeDiff("${file.parent}/./sub/../a.txt"))
    }

    @Test
    fun `a closed diff whose content matches the file on disk is reported accepted`() {
        val file = file("same/a.txt", "same\n")
        openDiff(file, "same\n")
        closeDiff(file)
        // Closing when the proposal equals the file on disk sends ide/diffAccepted, not
        // ide/diffClosed.
        assertEquals("same\n", reported("ide/diffAccepted", file)["content"].asText())
    }

    @Test
    fun `the actions are disabled and say so when no diff is open`() {
        val project = ProjectManager.getInstance().openProjects.first()
        // Maps each action id to the verb its message uses.
        mapOf("KodaCli.AcceptDiff" to "accept", "KodaCli.CancelDiff" to "close").forEach { (id, verb) ->
            val action = ActionManager.getInstance().getAction(id)!!
            // Retries update until it disables the action, which waits out any diff still open
            // from earlier tests.
            val event = eventually { AnActionEvent(project).also(action::update).takeIf { !it.presentation.isEnabled } }
            // Runs the disabled action anyway; printed captures standard output, where the stub
            // shows the IDE's messages.
            assertTrue(printed { action.actionPerformed(event) }.contains("There is no Koda CLI diff to $verb."))
        }
    }
}
