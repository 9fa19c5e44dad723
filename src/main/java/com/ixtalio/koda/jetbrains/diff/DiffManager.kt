/*
 * Opens a side-by-side diff of a file's current text against content proposed by a client, and
 * reports how each diff ends through "ide/diffAccepted" or "ide/diffClosed" notifications to
 * registered listeners. showDiff reads the file under a read action, then builds the window on the
 * EDT and records the session in two path maps plus an active-session reference. Closing paths
 * (closeSession, handleDocumentSave) each flip the session's isClosing flag with compare-and-set
 * first, so a session reports at most once. The file on disk is written only from the
 * document-save path. runOnEdt lets the suspending methods hand UI work to the event dispatch
 * thread.
 */
package com.ixtalio.koda.jetbrains.diff

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.WindowWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.ixtalio.koda.jetbrains.model.DiffAcceptedParams
import com.ixtalio.koda.jetbrains.model.DiffClosedParams
import com.ixtalio.koda.jetbrains.model.JsonRpcNotification
import com.ixtalio.koda.jetbrains.util.KodaLogger
import java.awt.FlowLayout
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JPanel
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class DiffManager(
  private val log: KodaLogger
) : Disposable {
  /**
   * Copy-on-write lets emit iterate while other threads register or dispose listeners.
   */
  private val listeners = CopyOnWriteArrayList<(JsonRpcNotification<*>) -> Unit>()
  /**
   * Holds the same session as sessionsByOriginal, keyed by the normalized path; showDiff uses this
   * key to spot an already-open diff for a file.
   */
  private val sessionsByNormalized = ConcurrentHashMap<String, DiffSession>()
  /**
   * Keyed by the exact path string the caller passed, so findSession can match that string before
   * normalizing.
   */
  private val sessionsByOriginal = ConcurrentHashMap<String, DiffSession>()
  /**
   * The session that acceptActiveDiff, cancelActiveDiff and hasOpenDiff prefer;
   * updateActiveSession moves it when that session closes.
   */
  private val activeSession = AtomicReference<DiffSession?>(null)
  /**
   * SupervisorJob keeps one failing close coroutine from cancelling the others; IO threads are
   * used because close paths block waiting on the EDT.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Connected with this as parent, so the subscription also ends when the manager is disposed.
   */
  private val documentSaveConnection = ApplicationManager.getApplication().messageBus.connect(this)

  init {
    documentSaveConnection.subscribe(
      FileDocumentManagerListener.TOPIC,
      object : FileDocumentManagerListener {
        // Called for every document saved in the application; handleDocumentSave ignores any
        // document that is not a session's right-hand side.
        override fun beforeDocumentSaving(document: Document) {
          handleDocumentSave(document)
        }
      }
    )
  }

  private enum class DiffOutcome {
    ACCEPTED,
    CLOSED
  }

  private data class VirtualFileHolder(
    val file: VirtualFile,
    val text: String
  )

  /**
   * AtomicBoolean keeps identity equality, so two sessions are equal only when they share one
   * flag; the remove(key, value) calls therefore match only the exact session passed.
   */
  private data class DiffSession(
    val normalizedPath: String,
    val originalPath: String,
    val project: Project?,
    val document: Document,
    val windowWrapper: WindowWrapper?,
    val virtualFile: VirtualFile?,
    val isClosing: AtomicBoolean = AtomicBoolean(false)
  )

  /**
   * Disposing the returned handle removes one occurrence of the listener; a lambda added twice
   * must be disposed twice.
   */
  fun onDidChange(listener: (JsonRpcNotification<*>) -> Unit): Disposable {
    listeners += listener
    return Disposable { listeners -= listener }
  }

  suspend fun showDiff(filePath: String, newContent: String?) {
    log.info("showDiff requested for $filePath (bytes=${newContent?.length ?: 0})")

    val normalizedPath = normalizePath(filePath)
    val systemIndependentPath = toSystemIndependentPath(normalizedPath)

    // A path absent from the VFS yields null, so a new file is diffed against empty text;
    // unreadable files also read as empty via loadTextSafely.
    val virtualFileHolder = ReadAction.compute<VirtualFileHolder?, RuntimeException> {
      LocalFileSystem.getInstance().findFileByPath(systemIndependentPath)?.let { VirtualFileHolder(it, loadTextSafely(it)) }
    }

    // Converting to "\n" keeps later comparisons with document text consistent, e.g. "a\r\nb"
    // becomes "a\nb"; a null newContent shows the file unchanged on both sides.
    val originalText = virtualFileHolder?.text.orEmpty().let { StringUtil.convertLineSeparators(it) }
    val normalizedProposed = newContent?.let { StringUtil.convertLineSeparators(it) }
    val proposedText = normalizedProposed ?: originalText

    val project = findProjectFor(normalizedPath)
    val fileType = determineFileType(normalizedPath, virtualFileHolder?.file?.fileType)

    // Session maps are changed and windows built on the EDT.
    runOnEdt {
      val existingSession = sessionsByNormalized[normalizedPath]
      if (existingSession != null && !existingSession.isClosing.get()) {
        // Reuse needs the same original string as well: "/p/x/../b.txt" and "/p/b.txt" share a
        // normalized key but differ here, so the old window is closed and a new one opened.
        if (existingSession.originalPath == filePath) {
          if (existingSession.document.text != proposedText) {
            WriteAction.run<RuntimeException> {
              existingSession.document.setText(proposedText)
            }
          }
          sessionsByOriginal[filePath] = existingSession
          activeSession.set(existingSession)
          return@runOnEdt
        }
      }

      // Reached with a session that is already closing (closeSession then returns at once) or one
      // opened under another original path; the close runs later, but its remove(key, session)
      // calls cannot evict the session stored below.
      existingSession?.let {
        scope.launch { closeSession(it, DiffOutcome.CLOSED) }
      }

      // The left side shows the current text and cannot be edited; only the right document's text
      // is ever reported.
      val leftDocument = EditorFactory.getInstance().createDocument(originalText).apply {
        setReadOnly(true)
      }
      val rightDocument = EditorFactory.getInstance().createDocument(proposedText)

      val contentFactory = DiffContentFactory.getInstance()
      val leftContent = contentFactory.create(project, leftDocument, fileType)
      val rightContent = contentFactory.create(project, rightDocument, fileType)

      // fileName is null for a root path, so the whole normalized path becomes the title.
      val diffTitle = Paths.get(normalizedPath).fileName?.toString() ?: normalizedPath
      val diffRequest = SimpleDiffRequest(
        "Koda CLI Review",
        leftContent,
        rightContent,
        "$diffTitle · Current file",
        "$diffTitle · Proposed by Koda"
      )

      attachDiffActions(diffRequest, project)

      // The hint callback fills this reference; if it has not run when showDiff returns, the
      // session keeps a null wrapper and has no window to close.
      val windowWrapperRef = AtomicReference<WindowWrapper?>(null)
      val hints = DiffDialogHints(null, null) { wrapper ->
        windowWrapperRef.set(wrapper)
      }
      com.intellij.diff.DiffManager.getInstance().showDiff(project, diffRequest, hints)

      val session = DiffSession(
        normalizedPath = normalizedPath,
        originalPath = filePath,
        project = project,
        document = rightDocument,
        windowWrapper = windowWrapperRef.get(),
        virtualFile = virtualFileHolder?.file
      )

      sessionsByNormalized[normalizedPath] = session
      sessionsByOriginal[filePath] = session
      activeSession.set(session)

      // When the window is disposed by the user, the session is reported as closed; disposal
      // caused by closeSession itself is skipped because isClosing is already set.
      session.windowWrapper?.let { wrapper ->
        Disposer.register(wrapper, Disposable {
          if (!session.isClosing.get()) {
            scope.launch {
              closeSession(session, DiffOutcome.CLOSED)
            }
          }
        })
      }
    }
  }

  /**
   * Returns the right-hand text, or null when no session matches or another close already claimed
   * it.
   */
  suspend fun closeDiff(filePath: String): String? {
    log.info("closeDiff requested for $filePath")
    val session = findSession(filePath)
    return if (session == null) {
      null
    } else {
      closeSession(session, DiffOutcome.CLOSED)
    }
  }

  suspend fun acceptDiff(filePath: String) {
    log.info("acceptDiff requested for $filePath")
    val session = findSession(filePath)
    session?.let { closeSession(it, DiffOutcome.ACCEPTED) }
  }

  suspend fun cancelDiff(filePath: String) {
    log.info("cancelDiff requested for $filePath")
    val session = findSession(filePath)
    session?.let { closeSession(it, DiffOutcome.CLOSED) }
  }

  /**
   * Returns true once a session is chosen; the close and its notification finish asynchronously.
   */
  fun acceptActiveDiff(project: Project?): Boolean {
    val session = selectSession(project) ?: return false
    scope.launch {
      closeSession(session, DiffOutcome.ACCEPTED)
    }
    return true
  }

  fun cancelActiveDiff(project: Project?): Boolean {
    val session = selectSession(project) ?: return false
    scope.launch {
      closeSession(session, DiffOutcome.CLOSED)
    }
    return true
  }

  fun hasOpenDiff(project: Project?): Boolean {
    return selectSession(project) != null
  }

  /**
   * Order of preference: the active session when it fits the project (or project is null), then
   * any session of that project, then any session at all, even one from another project.
   */
  private fun selectSession(project: Project?): DiffSession? {
    val current = activeSession.get()
    if (current != null && (project == null || current.project == project)) {
      return current
    }
    if (project != null) {
      sessionsByNormalized.values.firstOrNull { it.project == project }?.let { return it }
    }
    return sessionsByNormalized.values.firstOrNull()
  }

  override fun dispose() {
    listeners.clear()
    // Cancelling the scope first means close coroutines launched by the window disposals below
    // never run, so disposal sends no notifications.
    scope.cancel()
    documentSaveConnection.dispose()
    sessionsByNormalized.values.forEach { session ->
      session.windowWrapper?.let { wrapper ->
        if (!Disposer.isDisposed(wrapper)) {
          Disposer.dispose(wrapper)
        }
      }
    }
    sessionsByNormalized.clear()
    sessionsByOriginal.clear()
    activeSession.set(null)
  }

  private suspend fun closeSession(session: DiffSession, outcome: DiffOutcome): String? {
    // Only the first closer proceeds; later or concurrent calls get null.
    if (!session.isClosing.compareAndSet(false, true)) {
      return null
    }

    // Removed before the window closes, so a new showDiff for the same path does not find this
    // session.
    sessionsByNormalized.remove(session.normalizedPath, session)
    sessionsByOriginal.remove(session.originalPath, session)
    updateActiveSession(session)

    // Text is captured on the EDT before the window closes.
    val documentText = runOnEdt { session.document.text }
    session.windowWrapper?.let { wrapper ->
      if (!Disposer.isDisposed(wrapper)) {
        runOnEdt {
          try {
            wrapper.close()
          } catch (throwable: Throwable) {
            log.warn("Failed to close diff window for ${session.originalPath}", throwable)
          }
        }
      }
    }

    // A CLOSED request may become ACCEPTED when the file already holds the proposed text.
    val resolvedOutcome = determineOutcome(session, outcome, documentText)

    when (resolvedOutcome) {
      DiffOutcome.ACCEPTED -> emit(
        JsonRpcNotification(
          method = "ide/diffAccepted",
          params = DiffAcceptedParams(
            filePath = session.originalPath,
            content = documentText
          )
        )
      )
      DiffOutcome.CLOSED -> emit(
        JsonRpcNotification(
          method = "ide/diffClosed",
          params = DiffClosedParams(
            filePath = session.originalPath,
            content = documentText
          )
        )
      )
    }

    return documentText
  }

  /**
   * Missing action ids are dropped; context actions are attached only when at least one is
   * registered.
   */
  private fun attachDiffActions(request: SimpleDiffRequest, project: Project?) {
    val actionManager = ActionManager.getInstance()
    val accept = actionManager.getAction("KodaCli.AcceptDiff")
    val cancel = actionManager.getAction("KodaCli.CancelDiff")
    val actions = listOfNotNull(accept, cancel)
    if (actions.isNotEmpty()) {
      request.putUserData(DiffUserDataKeys.CONTEXT_ACTIONS, actions)
    }

    val bottomPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 12, 6))
    val cancelButton = JButton("Discard").apply {
      icon = AllIcons.Actions.Cancel
      toolTipText = "Close without sending changes to the CLI"
      // The buttons act on whichever session selectSession picks for this project, not necessarily
      // this window's session when several are open.
      addActionListener { ApplicationManager.getApplication().invokeLater { cancelActiveDiff(project) } }
    }
    val acceptButton = JButton("Apply to CLI").apply {
      icon = AllIcons.Actions.Checked
      toolTipText = "Send the proposed content back to the CLI"
      addActionListener { ApplicationManager.getApplication().invokeLater { acceptActiveDiff(project) } }
    }
    bottomPanel.add(cancelButton)
    bottomPanel.add(acceptButton)

    request.putUserData(DiffUserDataKeysEx.BOTTOM_PANEL, bottomPanel)
  }

  private fun applyAcceptedContent(session: DiffSession, content: String) {
    val app = ApplicationManager.getApplication()
    // File changes go through a write command on the EDT; from other threads invokeAndWait blocks
    // the caller until the write ends.
    val runnable = Runnable {
      WriteCommandAction.runWriteCommandAction(session.project, Runnable {
        val bytes = content.toByteArray(Charsets.UTF_8)
        val fileDocumentManager = FileDocumentManager.getInstance()
        // An invalid VirtualFile is treated as missing and the file is recreated through NIO.
        val existingVirtualFile = session.virtualFile?.takeIf { it.isValid }

        if (existingVirtualFile != null) {
          // With a loaded document, the text is set and saved so editor and disk agree; otherwise
          // raw UTF-8 bytes are written.
          val document = fileDocumentManager.getDocument(existingVirtualFile)
          if (document != null) {
            document.setText(content)
            fileDocumentManager.saveDocument(document)
          } else {
            existingVirtualFile.setBinaryContent(bytes)
          }
          existingVirtualFile.refresh(false, false)
        } else {
          val nioPath = runCatching { Paths.get(session.normalizedPath) }.getOrNull()
          if (nioPath == null) {
            log.warn("Failed to resolve path for accepted diff ${session.originalPath}")
            return@Runnable
          }
          // A failure to create parents is only logged; the write below then usually fails and is
          // logged as an error.
          nioPath.parent?.let { parent ->
            try {
              Files.createDirectories(parent)
            } catch (ioException: IOException) {
              log.warn("Failed to create parent directories for ${session.originalPath}", ioException)
            }
          }
          try {
            Files.write(nioPath, bytes)
          } catch (ioException: IOException) {
            log.error("Failed to write accepted diff for ${session.originalPath}", ioException)
            return@Runnable
          }
          // Refreshing makes the new file visible to the VFS.
          LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath)
        }
      })
    }

    try {
      if (app.isDispatchThread) {
        runnable.run()
      } else {
        app.invokeAndWait(runnable, ModalityState.NON_MODAL)
      }
    } catch (cancelled: ProcessCanceledException) {
      throw cancelled
    } catch (throwable: Throwable) {
      log.error("Error applying accepted diff for ${session.originalPath}", throwable)
    }
  }

  // A closed diff whose proposed content already matches the file is reported as accepted.
  private fun determineOutcome(
    session: DiffSession,
    requested: DiffOutcome,
    proposedContent: String
  ): DiffOutcome {
    // Only CLOSED can be upgraded.
    if (requested != DiffOutcome.CLOSED) {
      return requested
    }

    // The VFS copy is checked first; an invalid file counts as no match.
    session.virtualFile?.let { vFile ->
      val matches = ReadAction.compute<Boolean, RuntimeException> {
        vFile.isValid && StringUtil.convertLineSeparators(loadTextSafely(vFile)) == proposedContent
      }
      if (matches) {
        return DiffOutcome.ACCEPTED
      }
    }

    // Falls back to reading the disk directly; a read failure gives null, which never equals the
    // proposed text.
    val nio = runCatching { Path.of(session.normalizedPath) }.getOrNull()
    if (nio != null && Files.exists(nio)) {
      val disk = runCatching { StringUtil.convertLineSeparators(Files.readString(nio)) }.getOrNull()
      if (disk == proposedContent) {
        return DiffOutcome.ACCEPTED
      }
    }

    return requested
  }

  /**
   * The exact caller string wins; otherwise "/a/./b.txt" still finds a session stored under
   * "/a/b.txt".
   */
  private fun findSession(path: String): DiffSession? {
    val direct = sessionsByOriginal[path]
    if (direct != null) {
      return direct
    }
    val normalized = normalizePath(path)
    return sessionsByNormalized[normalized]
  }

  /**
   * Each listener's exception is logged so the rest still run; listeners run on the thread of
   * whichever close called emit.
   */
  private fun emit(notification: JsonRpcNotification<*>) {
    listeners.forEach { listener ->
      try {
        listener(notification)
      } catch (throwable: Throwable) {
        log.warn("DiffManager listener threw", throwable)
      }
    }
  }

  /**
   * Acts only when the closed session was the active one, then picks an arbitrary remaining
   * session, or null when none remain.
   */
  private fun updateActiveSession(session: DiffSession) {
    if (activeSession.compareAndSet(session, null)) {
      activeSession.set(sessionsByNormalized.values.firstOrNull())
    }
  }

  private fun handleDocumentSave(document: Document) {
    // A linear scan; the session maps are keyed by path, not by document.
    val session = sessionsByNormalized.values.firstOrNull { it.document == document } ?: return
    if (session.isClosing.get()) {
      return
    }

    scope.launch {
      // The check above runs outside this coroutine, so the flag is claimed again here to win any
      // race with closeSession.
      if (!session.isClosing.compareAndSet(false, true)) {
        return@launch
      }

      val content = document.text

      session.windowWrapper?.let { wrapper ->
        if (!Disposer.isDisposed(wrapper)) {
          runOnEdt {
            try {
              wrapper.close()
            } catch (throwable: Throwable) {
              log.warn("Failed to close diff window for ${session.originalPath}", throwable)
            }
          }
        }
      }

      // Unlike closeSession, the notification goes out before the session leaves the maps and
      // before the file is written.
      emit(
        JsonRpcNotification(
          method = "ide/diffAccepted",
          params = DiffAcceptedParams(
            filePath = session.originalPath,
            content = content
          )
        )
      )

      sessionsByNormalized.remove(session.normalizedPath, session)
      sessionsByOriginal.remove(session.originalPath, session)
      updateActiveSession(session)

      // The only place an accepted diff reaches the real file.
      applyAcceptedContent(session, content)
    }
  }

  /**
   * The VFS file's type wins; otherwise the name decides, and an unrecognized name falls back to
   * plain text.
   */
  private fun determineFileType(path: String, existing: FileType?): FileType {
    if (existing != null) return existing
    val name = runCatching { Paths.get(path).fileName?.toString() }.getOrNull() ?: return PlainTextFileType.INSTANCE
    val byName = FileTypeManager.getInstance().getFileTypeByFileName(name)
    return if (byName == FileTypes.UNKNOWN) PlainTextFileType.INSTANCE else byName
  }

  /**
   * Path.startsWith compares whole components, so base "/p/app" does not claim "/p/app2/x"; with
   * no match the first open project is used, and null results when none are open or the path fails
   * to parse.
   */
  private fun findProjectFor(path: String): Project? {
    val target = runCatching { Paths.get(path) }.getOrNull() ?: return null
    val projects = ProjectManager.getInstance().openProjects
    return projects.firstOrNull { project ->
      project.basePath?.let { base ->
        runCatching { target.startsWith(Paths.get(base)) }.getOrElse { false }
      } ?: false
    } ?: projects.firstOrNull()
  }

  private fun loadTextSafely(file: VirtualFile): String {
    return try {
      VfsUtilCore.loadText(file)
    } catch (io: IOException) {
      log.warn("Failed to read ${file.path}", io)
      ""
    }
  }

  /**
   * Runs the block directly on the EDT, otherwise queues it with ModalityState.any() so it still
   * runs while a modal dialog is showing; a block queued before cancellation is skipped, and
   * exceptions reach the caller.
   */
  private suspend fun <T> runOnEdt(block: () -> T): T = suspendCancellableCoroutine { continuation ->
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) {
      try {
        continuation.resume(block())
      } catch (throwable: Throwable) {
        continuation.resumeWithException(throwable)
      }
    } else {
      app.invokeLater(
        {
          if (!continuation.isCancelled) {
            try {
              continuation.resume(block())
            } catch (throwable: Throwable) {
              continuation.resumeWithException(throwable)
            }
          }
        },
        ModalityState.any()
      )
    }
  }

  /**
   * Collapses "." and ".." segments, e.g. "/a/./b/../c.txt" becomes "/a/c.txt"; a string that
   * fails to parse is returned unchanged.
   */
  private fun normalizePath(path: String): String =
    runCatching { Paths.get(path).normalize().toString() }.getOrElse { path }

  /**
   * Uses forward slashes as LocalFileSystem expects.
   */
  private fun toSystemIndependentPath(path: String): String = FileUtil.toSystemIndependentName(path)
}
