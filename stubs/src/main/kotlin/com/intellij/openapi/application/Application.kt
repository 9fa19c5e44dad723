// Stands in for the IntelliJ Platform: the one application, its services and its threading.
// "The EDT" is Swing's event thread.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

object ApplicationManager {
    fun getApplication(): Application = Application
}

object Application : Disposable {
    val messageBus = MessageBus()
    private val services = LinkedHashMap<Class<*>, Any>()

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    /** One instance per service class, made on the first call and kept until the host quits. */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
    }

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    /**
     * Ignores the modality state, which IntelliJ honours.
     */
    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable, state: ModalityState) {
        if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    /** The host quits: every service made so far is disposed and forgotten. */
    override fun dispose() {
        val made = synchronized(services) { services.values.toList().also { services.clear() } }
        made.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    }
}

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()
        val NON_MODAL = ModalityState()

        fun any(): ModalityState = ANY
    }
}

object ReadAction {
    /**
     * Runs without the read lock IntelliJ takes.
     */
    fun <T, E : Throwable> compute(action: () -> T): T = action()
}

object WriteAction {
    fun <E : Throwable> run(action: () -> Unit) = action()
}
