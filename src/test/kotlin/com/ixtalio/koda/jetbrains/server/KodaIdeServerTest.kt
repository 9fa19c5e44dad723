package com.ixtalio.koda.jetbrains.server

import com.intellij.openapi.application.ApplicationManager
import com.ixtalio.koda.jetbrains.TestHost
import com.ixtalio.koda.jetbrains.TestHost.EventStream
import com.ixtalio.koda.jetbrains.TestHost.eventually
import com.ixtalio.koda.jetbrains.TestHost.gesture
import com.ixtalio.koda.jetbrains.TestHost.json
import com.ixtalio.koda.jetbrains.TestHost.post
import com.ixtalio.koda.jetbrains.TestHost.projectDir
import java.net.ConnectException
import java.net.Socket
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.listDirectoryEntries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KodaIdeServerTest {
    /**
     * A file that can't be read or parsed counts as not matching instead of failing the test.
     */
    private fun portFiles(port: Int) = Path.of(System.getProperty("java.io.tmpdir")).listDirectoryEntries("koda-ide-server-*.json")
        .filter { runCatching { json.readTree(it.toFile())["port"].asInt() == port }.getOrDefault(false) }

    /**
     * Gives null while no port file for the current port exists yet, which makes eventually try
     * again.
     */
    private fun workspacePaths() = portFiles(TestHost.port()).firstOrNull()
        ?.let { file -> json.readTree(file.toFile())["workspacePaths"].map { it.asText() } }

    /**
     * Returns the JSON-RPC error code of the reply to this body.
     */
    private fun error(body: String, session: String) = json.readTree(post(body, session).body())["error"]["code"].asInt()

    @Test
    fun `starts the server and writes its port and the workspace paths to the port file`() {
        // Right after startup, the only workspace path is the real path of the open project.
        eventually { workspacePaths()?.takeIf { it == listOf(projectDir.toString()) } }
        // Ping needs no session: it is posted without mcp-session-id and answered with an empty
        // result that echoes id 3.
        assertEquals("""{"jsonrpc":"2.0","id":3,"result":{}}""", post("""{"jsonrpc":"2.0","id":3,"method":"ping"}""").body())
    }

    @Test
    fun `a project opened or closed rewrites the workspace paths`() {
        val other = Files.createTempDirectory("koda-other").toRealPath().toString()
        gesture("open-project $other")
        // The second project is listed after the first.
        eventually { workspacePaths()?.takeIf { it == listOf(projectDir.toString(), other) } }
        gesture("close-project $other")
        eventually { workspacePaths()?.takeIf { it == listOf(projectDir.toString()) } }
    }

    @Test
    fun `answers initialize, ping, tools-list and notifications-initialized`() {
        val initialized = post("""{"jsonrpc":"2.0","id":1,"method":"initialize"}""")
        val session = initialized.headers().firstValue("mcp-session-id").get()
        assertEquals("2025-06-18", json.readTree(initialized.body())["result"]["protocolVersion"].asText())
        // A string id is echoed back as a string, not as a number.
        assertEquals("""{"jsonrpc":"2.0","id":"p","result":{}}""", post("""{"jsonrpc":"2.0","id":"p","method":"ping"}""", session).body())
        val tools = json.readTree(post("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""", session).body())["result"]["tools"]
        // Exactly two tools are listed, in this order.
        assertEquals(listOf("openDiff", "closeDiff"), tools.map { it["name"].asText() })
        // A notification carries no id, so it gets 202 instead of a JSON-RPC answer.
        assertEquals(202, post("""{"jsonrpc":"2.0","method":"notifications/initialized"}""", session).statusCode())
    }

    @Test
    fun `streams initialized and the context to a session until it is deleted`() {
        val stream = EventStream()
        // The first line of the stream is the SSE comment ": initialized", and it comes before any
        // data line.
        assertEquals(": initialized", stream.lines.poll(10, TimeUnit.SECONDS))
        stream.await("ide/contextUpdate") { it["workspaceState"].has("openFiles") }
        val deleted = TestHost.http.send(TestHost.request(stream.session).DELETE().build(), BodyHandlers.ofString())
        assertEquals(200, deleted.statusCode())
        // After DELETE, the server ends the GET response, so the reader thread finishes and sets
        // ended.
        eventually { stream.ended.takeIf { it } }
    }

    @Test
    fun `refuses what it cannot serve`() {
        val session = TestHost.initialize()
        val openDiff = """{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"openDiff","arguments":{"filePath":"/a"}}}"""
        // Initializing again with a session header already set is refused with 400.
        assertEquals(400, post("""{"jsonrpc":"2.0","id":1,"method":"initialize"}""", session).statusCode())
        // A tools/call with no session header gets 400; with a session id the server does not
        // know, it gets 404.
        assertEquals(400, post(openDiff).statusCode())
        assertEquals(404, post(openDiff, "no-such-session").statusCode())
        // An unknown tool name gets -32601, method not found, just as an unknown method does.
        assertEquals(-32601, error(openDiff.replace("openDiff", "renameFile"), session))
        // A filePath of a single space is rejected as invalid params, -32602.
        assertEquals(-32602, error(openDiff.replace("\"/a\"", "\" \""), session))
        assertEquals(-32601, error("""{"jsonrpc":"2.0","id":5,"method":"resources/list"}""", session))
        // A body that is not JSON is refused at the HTTP level with 400.
        assertEquals(400, post("not json", session).statusCode())
    }

    @Test
    fun `disposing the service stops the server and removes the port file`() {
        val port = TestHost.port()
        // Polls until the port file appears and keeps the matching files found.
        val written = eventually { portFiles(port).takeIf { it.isNotEmpty() } }
        // Disposing the application disposes every service made so far, including the one running
        // the server.
        ApplicationManager.getApplication().dispose()
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
        // Compared by count because port files left by other runs could carry the same port.
        assertTrue(portFiles(port).size < written.size)
    }
}
