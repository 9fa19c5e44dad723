// Stands in for the IntelliJ Platform: the message bus, which delivers to every subscribed handler.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    internal val subscriptions = CopyOnWriteArrayList<Triple<MessageBusConnection, Topic<*>, Any>>()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

    /** The host's side: calling a method of the publisher calls it on every handler of the topic. */
    fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscriptions.filter { it.second == topic }.forEach {
                try {
                    method.invoke(it.third, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
    )
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscriptions += Triple(this, topic, handler)
    }

    override fun dispose() {
        bus.subscriptions.removeIf { it.first === this }
    }
}
