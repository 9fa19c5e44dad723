/*
 * Application-wide service that starts the local IDE server on a background IO coroutine and keeps
 * it supplied with the canonical base paths of all open projects, refreshing them at startup and
 * on every project open or close. The open-files and diff managers are created first and handed to
 * the server, so both sides share the same instances. A one-time info dialog is shown on the EDT,
 * guarded by a persisted flag. Disposal shuts down the server, cancels the coroutine scope and
 * releases the managers.
 */
package com.ixtalio.koda.jetbrains.services

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.ui.Messages
import com.ixtalio.koda.jetbrains.diff.DiffManager
import com.ixtalio.koda.jetbrains.open.OpenFilesManager
import com.ixtalio.koda.jetbrains.server.KodaIdeServer
import com.ixtalio.koda.jetbrains.util.KodaLogger
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class KodaCliService : Disposable {
    private val log = KodaLogger("KodaCliService")
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val openFilesManager = OpenFilesManager(log)
    val diffManager = DiffManager(log)
    private val ideServer = KodaIdeServer(log, openFilesManager, diffManager)
    @Volatile private var cliTerminal: ShellTerminalWidget? = null

    companion object {
        private const val INFO_MESSAGE_SHOWN_KEY = "kodaCliInfoMessageShown"

        fun getInstance(): KodaCliService? = ApplicationManager.getApplication().getService(KodaCliService::class.java)
    }

    init {
        // Start server in background
        scope.launch {
            // Throwable is caught so a startup failure is logged instead of escaping the launched
            // coroutine.
            try { ideServer.start() } catch (err: Throwable) {
                log.error("Failed to start IDE server", err)
            }
        }
        // Keep workspace paths synced as the app-level service persists across opens/closes
        refreshWorkspacePaths()
        // Connecting with this as parent ends the subscription when the service is disposed.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
            override fun projectOpened(project: Project) { refreshWorkspacePaths() }
            override fun projectClosed(project: Project) { refreshWorkspacePaths() }
        })
        // Show info message once on EDT
        ApplicationManager.getApplication().invokeLater {
            val pc = PropertiesComponent.getInstance()
            if (!pc.getBoolean(INFO_MESSAGE_SHOWN_KEY, false)) {
                try {
                    Messages.showInfoMessage("Koda CLI Companion installed and ready.", "Koda CLI Companion")
                } finally {
                    pc.setValue(INFO_MESSAGE_SHOWN_KEY, true)
                }
            }
        }
    }

    private fun refreshWorkspacePaths() {
        val openProjects = ProjectManager.getInstance().openProjects
        val raw = openProjects.mapNotNull { p -> p.basePath }.distinct()
        // Canonicalize symlinks (e.g., /tmp -> /private/tmp)
        val canonical = raw.map { canonicalize(it) }.distinct()
        ideServer.updateWorkspacePaths(canonical)
        log.info("Updated workspace paths: ${canonical.joinToString(":")}")
    }

    private fun canonicalize(p: String): String {
        return try {
            Paths.get(p).toRealPath().toString().ifEmpty { p }
        } catch (e: Throwable) {
            p
        }
    }

    fun currentPort(): Int = ideServer.currentPort()

    override fun dispose() {
        ideServer.dispose()
        scope.cancel()
        openFilesManager.dispose()
        diffManager.dispose()
        cliTerminal = null
    }
}
