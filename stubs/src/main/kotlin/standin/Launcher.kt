// The stand-in's launcher: it does the IntelliJ Platform host's part and no more. It loads the plugin
// from its directory, starts it, opens the projects named on its command line, and then takes host
// gestures from standard input, one a line.
package standin

import com.intellij.diff.DiffManager
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Path
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.listDirectoryEntries
import kotlin.system.exitProcess
import org.w3c.dom.Element

object Launcher {
    /** The project opened last, which the gestures act in. */
    @Volatile private var project: Project? = null
    private val projectEvents get() = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC)

    /** Reads the plugin's plugin.xml: registers it with its directory and its actions, and starts its listeners. */
    fun loadPlugin(pluginDir: Path, loader: ClassLoader) = onEdt {
        val xml = loader.getResourceAsStream("META-INF/plugin.xml")!!
            .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        fun elements(tag: String) = xml.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
        fun create(element: Element) = loader.loadClass(element.getAttribute("class")).getDeclaredConstructor().newInstance()
        PluginManagerCore.plugins[PluginId.getId(elements("id").single().textContent.trim())] = IdeaPluginDescriptor(pluginDir)
        elements("action").forEach { ActionManager.registerAction(it.getAttribute("id"), create(it) as AnAction) }
        // Every listener element is taken to be an AppLifecycleListener and gets appStarted at
        // once, with its topic attribute unread, whereas the platform subscribes each listener to
        // the topic that plugin.xml names for it.
        elements("listener").forEach { (create(it) as AppLifecycleListener).appStarted() }
    }

    fun gesture(line: String) = onEdt {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "" -> {}
            "open" -> editors().openEditor(OpenFileDescriptor(project!!, file(words[1])), true)
            "close" -> editors().closeFile(file(words[1]))
            "caret" -> selectedEditor().let { editor ->
                editor.caretModel.currentCaret.logicalPosition = LogicalPosition(words[1].toInt(), words[2].toInt())
                EditorFactory.eventMulticaster.caretListeners.forEach { it.caretPositionChanged(CaretEvent(editor)) }
            }
            "select" -> selectedEditor().let { editor ->
                editor.caretModel.currentCaret.selectedText = editor.document.text.substring(words[1].toInt(), words[2].toInt())
                EditorFactory.eventMulticaster.selectionListeners.forEach { it.selectionChanged(SelectionEvent(editor)) }
            }
            "save" -> (EditorFactory.allEditors.map { it.document } +
                DiffManager.openRequests.flatMap { listOf(it.content1.document, it.content2.document) })
                .forEach { FileDocumentManager.saveDocument(it) }
            "open-project" -> Project(absolute(words[1])).let {
                ProjectManager.openProjects += it
                project = it
                projectEvents.projectOpened(it)
            }
            "close-project" -> ProjectManager.openProjects.first { it.basePath == absolute(words[1]) }.let {
                ProjectManager.openProjects -= it
                project = ProjectManager.openProjects.lastOrNull()
                projectEvents.projectClosed(it)
            }
            "quit" -> {
                ApplicationManager.getApplication().dispose()
                exitProcess(0)
            }
            else -> {
                val action = ActionManager.getAction(words[0]) ?: error("no action ${words[0]}")
                val event = AnActionEvent(project)
                action.update(event)
                if (event.presentation.isEnabled) action.actionPerformed(event) else println("${words[0]} is disabled")
            }
        }
    }

    private fun absolute(path: String) = Path.of(path).toAbsolutePath().normalize().toString()

    private fun editors() = FileEditorManager.getInstance(project ?: error("no project is open"))

    private fun selectedEditor() = editors().selectedTextEditor ?: error("no editor is selected")

    /** A file named relative to the project's directory. */
    private fun file(name: String) = Path.of(project?.basePath ?: "").resolve(name).normalize().toString()
        .let { LocalFileSystem.getInstance().findFileByPath(it) ?: error("no file $it") }

    private fun onEdt(block: () -> Unit) = try {
        SwingUtilities.invokeAndWait(block)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/** Arguments: the plugin's directory, then the project directories to open. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: java -jar intellij-stand-in.jar PLUGIN_DIR [PROJECT_DIR...]" }
    val pluginDir = Path.of(args[0]).toAbsolutePath()
    val jars = pluginDir.resolve("lib").listDirectoryEntries("*.jar").map { it.toUri().toURL() }
    Launcher.loadPlugin(pluginDir, URLClassLoader(jars.toTypedArray(), Launcher::class.java.classLoader))
    args.drop(1).forEach { Launcher.gesture("open-project $it") }
    while (true) {
        val line = readLine() ?: "quit"
        try {
            Launcher.gesture(line)
        } catch (e: Exception) {
            println("Failed: $line: $e")
        }
    }
}
