/*
 * Runs the plugin's actions by id through host gestures and checks what each leaves behind: a
 * marker file in the project directory for the Run action, and the selected editor for the notices
 * action.
 */
package com.ixtalio.koda.jetbrains.actions

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.ixtalio.koda.jetbrains.TestHost.eventually
import com.ixtalio.koda.jetbrains.TestHost.gesture
import com.ixtalio.koda.jetbrains.TestHost.projectDir
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionsTest {
    @Test
    fun `the Run action runs koda in the project's directory`() {
        val started = projectDir.resolve("koda-started-here")
        gesture("KodaCli.Run")
        // Polls for up to ten seconds until the marker exists and holds non-blank text; after
        // trimming, that text must equal the project path.
        assertEquals(projectDir.toString(), eventually { started.takeIf(Files::exists)?.let(Files::readString)?.trim()?.ifEmpty { null } })
    }

    @Test
    fun `the notices action opens the plugin's NOTICES file`() {
        gesture("KodaCli.ShowNotices")
        val editor = FileEditorManager.getInstance(ProjectManager.getInstance().openProjects.first()).selectedTextEditor!!
        // The selected editor's document maps back to NOTICES.txt, resolved against the working
        // directory the tests run in.
        assertEquals(Path.of("NOTICES.txt").toAbsolutePath().toString(), FileDocumentManager.getInstance().getFile(editor.document)!!.path)
    }
}
