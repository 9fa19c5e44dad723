// Stands in for the IntelliJ Platform: the application's shared scheduler.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
    /**
     * One thread runs every task in turn here, while the platform hands tasks to a pool.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "ApplicationScheduler").apply { isDaemon = true }
    }

    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduler
}
