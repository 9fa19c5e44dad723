/*
 * Keeps a most-recently-activated list of up to ten local files shown in editors, recording caret
 * and selection only on the active entry. Editor selection, open and close events, file system
 * delete, rename and move events, and caret and selection changes from any editor all update one
 * shared list under its own lock. Each change schedules a debounced notification that runs the
 * registered callbacks on a background scheduler about 50 ms later. Subscriptions are tied to this
 * Disposable, and an initial resync on the UI thread seeds the list from editors that are already
 * open.
 */
package com.ixtalio.koda.jetbrains.open

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretAdapter
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.concurrency.AppExecutorUtil
import com.ixtalio.koda.jetbrains.model.CursorPosition
import com.ixtalio.koda.jetbrains.model.IdeContext
import com.ixtalio.koda.jetbrains.model.IdeFile
import com.ixtalio.koda.jetbrains.model.WorkspaceState
import com.ixtalio.koda.jetbrains.util.KodaLogger

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Cap on tracked entries; activating an eleventh file drops the entry at the end of the list.
 */
private const val MAX_FILES = 10
/**
 * Selections longer than this are cut to this many characters and get a truncation marker.
 */
private const val MAX_SELECTED_TEXT_LENGTH = 16384

class OpenFilesManager(private val log: KodaLogger) : Disposable {

    /**
     * Copy-on-write lets a notification iterate the callbacks while others are added or removed on
     * other threads.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Ordered newest-activated first. Multi-step changes lock on this list itself, because the
     * synchronized wrapper guards only single calls.
     */
    private val openFiles = Collections.synchronizedList(mutableListOf<IdeFile>())
    private val scheduler = AppExecutorUtil.getAppScheduledExecutorService()
    /**
     * Volatile so that a later scheduleNotify on another thread sees this future and can cancel
     * it.
     */
    @Volatile
    private var pendingFuture: ScheduledFuture<*>? = null

    init {
        val application = ApplicationManager.getApplication()
        // The connection is disposed with this manager, which ends both subscriptions.
        val connection = application.messageBus.connect(this)

        connection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // A non-text editor gives null here; the file is still tracked and
                    // handleFileActivated looks up a text editor on its own.
                    val editor = (event.newEditor as? TextEditor)?.editor
                    val file = event.newFile ?: return
                    handleFileActivated(file, editor)
                }

                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    handleFileActivated(file, source.selectedTextEditor)
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    removeFile(file)
                }
            }
        )

        connection.subscribe(
            VirtualFileManager.VFS_CHANGES,
            object : BulkFileListener {
                override fun after(events: MutableList<out VFileEvent>) {
                    // Gathers the whole batch into one notification.
                    var mutated = false
                    events.forEach { event ->
                        when (event) {
                            is VFileDeleteEvent -> {
                                if (removePath(event.file.path)) mutated = true
                            }
                            is VFilePropertyChangeEvent -> {
                                if (event.propertyName != VirtualFile.PROP_NAME) return@forEach
                                val parent = event.file.parent ?: return@forEach
                                // Rebuilds the old path from the unchanged parent and the previous
                                // name, e.g. parent /src and old name a.kt give /src/a.kt.
                                val oldPath = parent.path + "/" + (event.oldValue as? String ?: return@forEach)
                                if (handlePathChange(oldPath, event.file)) mutated = true
                            }
                            is VFileMoveEvent -> {
                                // After a move the file already sits in its new parent, so the old
                                // path joins the old parent with the current name.
                                val oldPath = event.oldParent.path + "/" + event.file.name
                                if (handlePathChange(oldPath, event.file)) mutated = true
                            }
                        }
                    }
                    if (mutated) {
                        scheduleNotify()
                    }
                }
            }
        )

        val multicaster = EditorFactory.getInstance().eventMulticaster
        // The multicaster reports every editor; updateActiveContext ignores editors whose file is
        // not the active entry.
        multicaster.addCaretListener(object : CaretAdapter() {
            override fun caretPositionChanged(event: CaretEvent) {
                updateActiveContext(event.editor)
            }
        }, this)
        multicaster.addSelectionListener(object : SelectionListener {
            override fun selectionChanged(event: SelectionEvent) {
                updateActiveContext(event.editor)
            }
        }, this)

        // Deferred to the UI thread so that editors opened before this manager existed are picked
        // up.
        application.invokeLater { resyncFromOpenEditors() }
    }

    /**
     * The returned Disposable unregisters the callback; registering does not call it right away.
     */
    fun onDidChange(listener: () -> Unit): Disposable {
        listeners.add(listener)
        return Disposable { listeners.remove(listener) }
    }

    /**
     * Copies the list so the returned state does not change afterwards.
     */
    fun getState(): IdeContext =
        IdeContext(WorkspaceState(openFiles = openFiles.toList()))

    /**
     * Puts the file at the front as the active entry and demotes the previous one. Example: [A*,
     * B, C] with C activated becomes [C*, A, B], and A loses its cursor and selection.
     */
    private fun handleFileActivated(file: VirtualFile, editor: Editor?) {
        if (!isEligibleFile(file)) return

        synchronized(openFiles) {
            // Compared with true because isActive is nullable.
            val previousActive = openFiles.indexOfFirst { it.isActive == true }
            if (previousActive >= 0) {
                val previous = openFiles[previousActive]
                openFiles[previousActive] = previous.copy(
                    isActive = false,
                    cursor = null,
                    selectedText = null
                )
            }

            val existingIndex = openFiles.indexOfFirst { it.path == file.path }

            // A fresh entry, so cursor and selection are refilled from the editor below rather
            // than carried over.
            val newEntry = IdeFile(
                path = file.path,
                timestamp = System.currentTimeMillis(),
                isActive = true
            )

            if (existingIndex >= 0) {
                openFiles.removeAt(existingIndex)
            }

            openFiles.add(0, newEntry)

            // Only one entry was added, so dropping one restores the cap.
            if (openFiles.size > MAX_FILES) {
                openFiles.removeLast()
            }

            // Capture initial state for the newly activated file
            val ed = editor ?: getEditorForFile(file)
            // Called while holding the lock; updateActiveContext takes the same monitor again,
            // which the JVM allows.
            if (ed != null) {
                updateActiveContext(ed)
            }
        }

        scheduleNotify()
    }

    private fun removeFile(file: VirtualFile) {
        if (removePath(file.path)) {
            scheduleNotify()
        }
    }

    /**
     * Copies caret and selection from the editor into its entry, but only when that entry is the
     * active one.
     */
    private fun updateActiveContext(editor: Editor?) {
        if (editor == null) return
        val file = fileForEditor(editor) ?: return
        
        synchronized(openFiles) {
            val index = openFiles.indexOfFirst { it.path == file.path }
            // This return leaves the whole function from inside the inline lock, so no
            // notification is scheduled.
            if (index == -1) return
            
            val entry = openFiles[index]
            if (entry.isActive != true) return
            
            val caret = editor.caretModel.currentCaret
            // The line is stored one-based and the column zero-based; a caret on the first line at
            // column 4 becomes (1, 4).
            val cursor = CursorPosition(caret.logicalPosition.line + 1, caret.logicalPosition.column)
            
            val selectedText = caret.selectedText
            // Example: a 20000-character selection keeps its first 16384 characters followed by
            // the marker.
            val truncatedText = selectedText?.let {
                if (it.length > MAX_SELECTED_TEXT_LENGTH) {
                    it.substring(0, MAX_SELECTED_TEXT_LENGTH) + "... [TRUNCATED]"
                } else it
            }
            
            openFiles[index] = entry.copy(
                cursor = cursor,
                selectedText = truncatedText
            )
        }
        scheduleNotify()
    }

    private fun removePath(path: String): Boolean {
        return synchronized(openFiles) {
            // True when any entry matched, which tells callers whether to notify.
            openFiles.removeIf { it.path == path }
        }
    }

    /**
     * Rewrites entries equal to oldPath or lying under it as a directory, and reports whether any
     * changed.
     */
    private fun renamePath(oldPath: String, newPath: String): Boolean {
        if (oldPath == newPath) return false
        return synchronized(openFiles) {
            var mutated = false
            // A renamed or moved directory carries the tracked files under it along.
            for (index in openFiles.indices) {
                val existing = openFiles[index]
                // The trailing slash keeps /src/ab from matching an oldPath of /src/a.
                if (existing.path != oldPath && !existing.path.startsWith("$oldPath/")) continue
                // Example: with oldPath /src and newPath /lib, the entry /src/x/A.kt becomes
                // /lib/x/A.kt.
                openFiles[index] = existing.copy(path = newPath + existing.path.removePrefix(oldPath))
                mutated = true
            }
            mutated
        }
    }

    /**
     * Only regular files on the local file system are tracked.
     */
    private fun isEligibleFile(file: VirtualFile?): Boolean =
        file != null && file.isInLocalFileSystem && !file.isDirectory

    private fun handlePathChange(oldPath: String, newFile: VirtualFile?): Boolean {
        // A file or directory moved or renamed outside the local file system is dropped rather than
        // renamed.
        return if (newFile != null && newFile.isInLocalFileSystem) {
            renamePath(oldPath, newFile.path)
        } else {
            removePath(oldPath)
        }
    }

    /**
     * Debounce: each call cancels a run that has not started yet and reschedules it, so a burst
     * within 50 ms notifies once. Passing false lets a run that has already started finish.
     */
    private fun scheduleNotify() {
        pendingFuture?.cancel(false)
        pendingFuture = scheduler.schedule({
            listeners.forEach { listener ->
                try {
                    listener()
                } catch (t: Throwable) {
                    // A failing callback is logged and the rest still run.
                    log.warn("OpenFilesManager listener threw", t)
                }
            }
        }, 50, TimeUnit.MILLISECONDS)
    }

    private fun fileForEditor(editor: Editor): VirtualFile? =
        FileDocumentManager.getInstance().getFile(editor.document)

    /**
     * Returns the text editor of the first open project that shows the file, or null.
     */
    private fun getEditorForFile(file: VirtualFile): Editor? {
        for (project in ProjectManager.getInstance().openProjects) {
            val mgr = FileEditorManager.getInstance(project)
            val editors = mgr.getAllEditors(file)
            for (ed in editors) {
                if (ed is TextEditor) return ed.editor
            }
        }
        return null
    }

    /**
     * Replays activation for every open editor, so the editor visited last ends up active. It can
     * be called from any thread.
     */
    fun resyncFromOpenEditors() {
        val application = ApplicationManager.getApplication()

        val task = Runnable {
            val editors = EditorFactory.getInstance().allEditors
            editors.forEach { editor ->
                fileForEditor(editor)?.let { file ->
                    handleFileActivated(file, editor)
                }
            }
            scheduleNotify()
        }

        if (application.isDispatchThread) {
            task.run()
        } else {
            // Off the UI thread, this waits for the task to run there under any modality, so an
            // open dialog does not hold it back.
            application.invokeAndWait(task, ModalityState.any())
        }
    }

    override fun dispose() {
        // Interrupts a notification that is running; the bus connection and editor listeners end
        // through this Disposable's parent.
        pendingFuture?.cancel(true)
        listeners.clear()
        openFiles.clear()
    }
}
