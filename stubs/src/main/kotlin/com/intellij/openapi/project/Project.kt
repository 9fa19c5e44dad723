// Stands in for the IntelliJ Platform: projects, each a directory, opened and closed by the host.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String?)

object ProjectManager {
    val TOPIC = Topic("project events", ProjectManagerListener::class.java)
    val openProjects = CopyOnWriteArrayList<Project>()

    fun getInstance(): ProjectManager = this
}

interface ProjectManagerListener {
    fun projectOpened(project: Project) {}
    fun projectClosed(project: Project) {}
}

interface DumbAware
