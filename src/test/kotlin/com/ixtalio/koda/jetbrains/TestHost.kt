package com.ixtalio.koda.jetbrains

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.ixtalio.koda.jetbrains.services.KodaCliService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.fail
import standin.Launcher

/**
 * The plugin, loaded once from this checkout by the stand-in's launcher as the IDE loads it, with a
 * project open; and the CLI's side of its server.
 */
object TestHost {
    /**
     * Resolved to its real path because the tests compare this string with paths the plugin
     * reports, and a symlinked temp directory would not match.
     */
    val projectDir: Path = Files.createTempDirectory("koda-project").toRealPath()
    val json = jacksonObjectMapper()
    val http: HttpClient = HttpClient.newHttpClient()

    init {
        // The empty path resolves to the working directory, the checkout the plugin is loaded
        // from.
        Launcher.loadPlugin(Path.of("").toAbsolutePath(), TestHost::class.java.classLoader)
        // Opened once, when the object is first used, so every test class shares this one project.
        Launcher.gesture("open-project $projectDir")
    }

    /** A host gesture, as the launcher takes it from standard input. */
    fun gesture(line: String) = Launcher.gesture(line)

    val service: KodaCliService get() = ApplicationManager.getApplication().getService(KodaCliService::class.java)

    /**
     * A port of zero or less means the server is not listening yet, so this waits for it.
     */
    fun port(): Int = eventually { service.currentPort().takeIf { it > 0 } }

    fun request(session: String?): HttpRequest.Builder =
        HttpRequest.newBuilder(URI("http://127.0.0.1:${port()}/mcp")).apply { session?.let { header("mcp-session-id", it) } }

    fun post(body: String, session: String? = null): HttpResponse<String> =
        http.send(request(session).POST(BodyPublishers.ofString(body)).build(), BodyHandlers.ofString())

    /**
     * Throws when the response carries no session header.
     */
    fun initialize(): String =
        post("""{"jsonrpc":"2.0","id":1,"method":"initialize"}""").headers().firstValue("mcp-session-id").get()

    fun callTool(session: String, name: String, arguments: Map<String, String>): JsonNode {
        val call = mapOf("jsonrpc" to "2.0", "id" to 2, "method" to "tools/call", "params" to mapOf("name" to name, "arguments" to arguments))
        return json.readTree(post(json.writeValueAsString(call), session).body())
    }

    fun file(name: String, text: String): Path =
        projectDir.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /**
     * Retries every 20 ms for up to 10 s until the check gives a non-null value, and fails the
     * test if it never does.
     */
    fun <T : Any> eventually(check: () -> T?): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (System.nanoTime() < end) {
            check()?.let { return it }
            Thread.sleep(20)
        }
        return fail("timed out")
    }

    /** What the block printed, as the stand-in prints the IDE's messages. */
    fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        // Autoflush is on so nothing printed stays buffered after the old stream is restored.
        System.setOut(PrintStream(buffer, true))
        try {
            block()
        } finally {
            // Restored even when the block throws, so a failing test leaves standard output
            // working.
            System.setOut(out)
        }
        return buffer.toString()
    }

    /** A GET /mcp stream of a new session: every line it sends, read on its own thread. */
    class EventStream(val session: String = initialize()) {
        val lines = LinkedBlockingQueue<String>()
        @Volatile var ended = false

        init {
            thread(isDaemon = true) {
                // Blocks until the server ends the stream, for example when the session is
                // deleted.
                http.send(request(session).GET().build(), BodyHandlers.ofLines()).body().forEach(lines::add)
                ended = true
            }
        }

        /** The params of the next notification of this method that passes the check. */
        fun await(method: String, check: (JsonNode) -> Boolean = { true }): JsonNode = eventually {
            // Each poll waits at most 100 ms so the deadline is still checked. Lines without the
            // data prefix and other methods' notifications are taken off the queue and lost.
            lines.poll(100, TimeUnit.MILLISECONDS)?.takeIf { it.startsWith("data: ") }
                ?.let { json.readTree(it.removePrefix("data: ")) }
                ?.takeIf { it["method"].asText() == method && check(it["params"]) }?.get("params")
        }
    }
}
