/*
 * Runs a loopback-only HTTP server that speaks JSON-RPC over POST, GET and DELETE on /mcp and
 * keeps one Session per client, keyed by the id handed out by initialize. POST answers requests
 * directly and serves tool calls by driving the DiffManager. Diff changes, open-file changes and a
 * per-session keep-alive are serialized, pushed into each session's unlimited channel and drained
 * by that session's GET event stream. start must run first: it registers the listeners, picks the
 * port, launches Netty, writes port files into temp directories and publishes the port and
 * workspace paths. dispose stops the engine, closes every session channel and deletes the recorded
 * port file.
 */
package com.ixtalio.koda.jetbrains.server

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.Disposable
import com.ixtalio.koda.jetbrains.diff.DiffManager
import com.ixtalio.koda.jetbrains.model.IdeContext
import com.ixtalio.koda.jetbrains.model.JsonRpcNotification
import com.ixtalio.koda.jetbrains.open.OpenFilesManager
import com.ixtalio.koda.jetbrains.util.KodaLogger
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.util.logging.KtorSimpleLogger
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Header that carries the session id; initialize sets it on the response, and every later call but
 * ping, tools/list and logging/log reads it from the request.
 */
private const val MCP_SESSION_ID_HEADER = "mcp-session-id"
private const val IDE_SERVER_PORT_ENV = "KODA_CLI_IDE_SERVER_PORT"
private const val IDE_WORKSPACE_PATH_ENV = "KODA_CLI_IDE_WORKSPACE_PATH"
/**
 * Sent as protocolVersion in every initialize result.
 */
private const val LATEST_PROTOCOL_VERSION = "2025-06-18"

class KodaIdeServer(
  private val log: KodaLogger,
  internal val openFilesManager: OpenFilesManager,
  private val diffManager: DiffManager,
) : Disposable {
  /**
   * NON_NULL keeps null fields, such as unset notification members, out of every serialized
   * payload.
   */
  private val mapper: ObjectMapper = jacksonObjectMapper().apply {
    setSerializationInclusion(JsonInclude.Include.NON_NULL)
  }

  /**
   * Concurrent because Netty request handlers, keep-alive coroutines and change listeners all read
   * and remove entries at the same time.
   */
  private val sessions = ConcurrentHashMap<String, Session>()
  /**
   * SupervisorJob keeps one failing keep-alive coroutine from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var server: ApplicationEngine? = null
  private var portFile: Path? = null
  /**
   * Null until start succeeds and again after dispose; updateWorkspacePaths reads it from any
   * thread to decide whether to republish.
   */
  @Volatile private var currentPort: Int? = null
  @Volatile private var workspacePaths: List<String> = emptyList()

  fun start() {
    // A second call is a no-op while an engine is held, so listeners are not registered twice.
    if (server != null) return
    diffManager.onDidChange { notification ->
      sendNotification(notification)
    }
    openFilesManager.onDidChange {
      broadcastContext(openFilesManager.getState())
    }
    // Binds an ephemeral port, reads its number and closes the socket so Netty can bind the same
    // number.
    val port = ServerSocket(0).use { it.localPort }
    val env = applicationEngineEnvironment {
      log = KtorSimpleLogger("KodaIdeServer")
      connectors.add(EngineConnectorBuilder().apply {
        // Loopback only, so just local processes can reach the server.
        host = "127.0.0.1"
        this.port = port
      })
      module {
        install(ContentNegotiation) {
          jackson()
        }
        routing {
          post("/mcp") { handlePostCall(this@KodaIdeServer) }
          get("/mcp") { handleGetCall(this@KodaIdeServer) }
          delete("/mcp") { handleDeleteCall(this@KodaIdeServer) }
        }
      }
    }
    // Started without waiting, so start returns at once while Netty serves on its own threads.
    val eng = NettyApplicationEngine(env)
    eng.start(wait = false)
    server = eng
    // Set before the port file is written so a later updateWorkspacePaths republishes to the same
    // port.
    currentPort = port
    log.info("JetBrains IDE companion server listening on port $port")
    writePortFile(port)
    setEnvironmentVariables(port, workspacePaths)
    // Reaches only sessions already registered, so right after start it usually enqueues nothing.
    broadcastContext(openFilesManager.getState())
  }

  fun updateWorkspacePaths(paths: List<String>) {
    // Copied so the caller's later changes to its list do not leak in; before start the paths are
    // only stored and published when start runs.
    workspacePaths = paths.toList()
    val port = currentPort ?: return
    writePortFile(port)
    setEnvironmentVariables(port, workspacePaths)
  }

  /**
   * Parses the body, reads method and id, and dispatches; HTTP status signals transport errors,
   * while protocol errors come back as JSON-RPC error bodies with status 200.
   */
  internal suspend fun handlePost(call: ApplicationCall, rawBody: String): Unit = with(call) {
    val requestNode = try {
      mapper.readTree(rawBody)
    } catch (err: IOException) {
      log.warn("Failed to parse request body", err)
      respond(HttpStatusCode.BadRequest)
      return
    }

    val sessionId = request.headers[MCP_SESSION_ID_HEADER]
    val method = requestNode.path("method").asText(null)
    val idNode = requestNode.get("id")
    // A body with no method field, as with {"id":1}, gets 400.
    if (method == null) {
      respond(HttpStatusCode.BadRequest)
      return
    }

    when (method) {
      "initialize" -> {
        // initialize must not carry a session header; a client that already has one is refused.
        if (sessionId != null) {
          respond(HttpStatusCode.BadRequest)
          return
        }
        val newSessionId = UUID.randomUUID().toString()
        // UNLIMITED means trySend fails only once the channel is closed, so notifications queue
        // until a GET stream drains them.
        val queue = Channel<SseEvent>(capacity = Channel.UNLIMITED)
        val session = Session(newSessionId, queue)
        sessions[newSessionId] = session
        response.headers.append(MCP_SESSION_ID_HEADER, newSessionId)
        respondText(createInitializeResponse(idNode), ContentType.Application.Json)
        // Started after the response so the first ping is queued right away and waits for the
        // event stream.
        launchKeepAlive(newSessionId)
      }
      "ping" -> {
        respondText(createPingResponse(idNode), ContentType.Application.Json)
      }
      "tools/list" -> {
        respondText(createToolsListResponse(idNode), ContentType.Application.Json)
      }
      "tools/call" -> {
        // Tool calls need a header (400 when missing) and a live session (404 when unknown or
        // removed).
        if (sessionId == null) {
          respond(HttpStatusCode.BadRequest)
          return
        }
        if (sessions[sessionId] == null) {
          respond(HttpStatusCode.NotFound)
          return
        }
        val name = requestNode.path("params").path("name").asText("")
        val arguments = requestNode.path("params").path("arguments")
        // An unknown tool name, as with "foo", answers error -32601 "Unknown tool foo".
        val resultJson = when (name) {
          "openDiff" -> handleOpenDiff(arguments, idNode)
          "closeDiff" -> handleCloseDiff(arguments, idNode)
          else -> createErrorResponse(idNode, -32601, "Unknown tool $name")
        }
        respondText(resultJson, ContentType.Application.Json)
      }
      "logging/log" -> {
        respond(HttpStatusCode.OK)
      }
      "notifications/initialized" -> {
        // Marks the session ready and sends it a fresh context; without a header the notification
        // is still accepted with 202.
        if (sessionId != null) {
          sessions[sessionId]?.initialized = true
          openFilesManager.resyncFromOpenEditors()
          sendNotification(
            JsonRpcNotification(method = "ide/contextUpdate", params = openFilesManager.getState()),
            sessionId = sessionId
          )
        }
        respond(HttpStatusCode.Accepted)
      }
      else -> {
        respondText(
          createErrorResponse(idNode, -32601, "Unsupported method $method"),
          ContentType.Application.Json
        )
      }
    }
  }

  /**
   * Requires a known session, then holds the response open as an event stream until the session's
   * channel closes.
   */
  internal suspend fun handleGet(call: ApplicationCall): Unit = with(call) {
    val sessionId = request.headers[MCP_SESSION_ID_HEADER]
    if (sessionId == null) {
      respond(HttpStatusCode.BadRequest)
      return
    }
    val session = sessions[sessionId]
    if (session == null) {
      respond(HttpStatusCode.NotFound)
      return
    }

    // Headers must be appended before respondTextWriter commits the response.
    response.headers.append(MCP_SESSION_ID_HEADER, sessionId)
    response.headers.append(HttpHeaders.CacheControl, "no-cache")
    response.headers.append(HttpHeaders.Connection, "keep-alive")

    // Streams queued events to the client as server-sent events
    respondTextWriter(contentType = ContentType.Text.EventStream) {
      writeSessionEvents(this@KodaIdeServer, session, sessionId)
    }
  }

  /**
   * Closing the channel ends the for-loop in the session's GET stream; an unknown id still gets
   * 200.
   */
  internal suspend fun handleDelete(call: ApplicationCall): Unit = with(call) {
    val sessionId = request.headers[MCP_SESSION_ID_HEADER]
    if (sessionId == null) {
      respond(HttpStatusCode.BadRequest)
      return
    }
    val session = sessions.remove(sessionId)
    session?.outbound?.close()
    respond(HttpStatusCode.OK)
  }

  /**
   * Builds the initialize result: protocol version, server info and logging and tools
   * capabilities; the id is echoed only when the request had one.
   */
  private fun createInitializeResponse(idNode: JsonNode?): String {
    val root = JsonNodeFactory.instance.objectNode()
    root.put("jsonrpc", "2.0")
    if (idNode != null) {
      root.set<JsonNode>("id", idNode)
    }
    val result = root.putObject("result")
    result.put("protocolVersion", LATEST_PROTOCOL_VERSION)
    val serverInfo = result.putObject("serverInfo")
    serverInfo.put("name", "koda-cli-jetbrains-ide-companion")
    serverInfo.put("version", "0.0.1")
    val capabilities = result.putObject("capabilities")
    capabilities.putObject("logging")
    capabilities.putObject("tools").put("listChanged", true)
    return mapper.writeValueAsString(root)
  }

  private fun createPingResponse(idNode: JsonNode?): String {
    val root = JsonNodeFactory.instance.objectNode()
    root.put("jsonrpc", "2.0")
    if (idNode != null) {
      root.set<JsonNode>("id", idNode)
    }
    root.set<JsonNode>("result", JsonNodeFactory.instance.objectNode())
    return mapper.writeValueAsString(root)
  }

  /**
   * Lists the two tools that tools/call dispatches; each schema is parsed from its JSON literal on
   * every call.
   */
  private fun createToolsListResponse(idNode: JsonNode?): String {
    val root = JsonNodeFactory.instance.objectNode()
    root.put("jsonrpc", "2.0")
    if (idNode != null) {
      root.set<JsonNode>("id", idNode)
    }
    val result = root.putObject("result")
    val tools = result.putArray("tools")
    tools.addObject().apply {
      put("name", "openDiff")
      put("description", "Open a diff view inside the JetBrains IDE")
      set<JsonNode>(
        "inputSchema",
        mapper.readTree(
          """
            {
              "type": "object",
              "required": ["filePath"],
              "properties": {
                "filePath": {"type": "string"},
                "newContent": {"type": "string"}
              }
            }
          """.trimIndent()
        )
      )
    }
    tools.addObject().apply {
      put("name", "closeDiff")
      put("description", "Close an open diff view for the provided file")
      set<JsonNode>(
        "inputSchema",
        mapper.readTree(
          """
            {
              "type": "object",
              "required": ["filePath"],
              "properties": {
                "filePath": {"type": "string"}
              }
            }
          """.trimIndent()
        )
      )
    }
    return mapper.writeValueAsString(root)
  }

  /**
   * Needs filePath to be present, non-null and non-blank, so {"filePath":"  "} answers -32602;
   * newContent may be absent and is then passed as null.
   */
  private suspend fun handleOpenDiff(arguments: JsonNode, idNode: JsonNode?): String {
    val filePath = arguments.get("filePath")?.takeIf { !it.isNull }?.asText()?.takeIf { it.isNotBlank() }
      ?: return createErrorResponse(idNode, -32602, "filePath is required")
    val newContent = arguments.get("newContent")?.takeIf { !it.isNull }?.asText()
    try {
      diffManager.showDiff(filePath, newContent)
      val root = JsonNodeFactory.instance.objectNode()
      root.put("jsonrpc", "2.0")
      if (idNode != null) {
        root.set<JsonNode>("id", idNode)
      }
      val result = root.putObject("result")
      val content = result.putArray("content")
      content.addObject().apply {
        put("type", "text")
        put("text", "Showing diff for $filePath")
      }
      return mapper.writeValueAsString(root)
    } catch (t: Throwable) {
      log.error("Failed to open diff for $filePath", t)
      // Any throwable from showDiff becomes error -32000, using the class simple name when the
      // message is null.
      return createErrorResponse(idNode, -32000, "Failed to open diff: ${t.message ?: t::class.java.simpleName}")
    }
  }

  /**
   * Answers with a text item whose value is itself JSON: closed content "abc" gives
   * {"content":"abc"}, and a null result gives {}.
   */
  private suspend fun handleCloseDiff(arguments: JsonNode, idNode: JsonNode?): String {
    val filePath = arguments.get("filePath")?.takeIf { !it.isNull }?.asText()?.takeIf { it.isNotBlank() }
      ?: return createErrorResponse(idNode, -32602, "filePath is required")
    try {
      val content = diffManager.closeDiff(filePath)
      val root = JsonNodeFactory.instance.objectNode()
      root.put("jsonrpc", "2.0")
      if (idNode != null) {
        root.set<JsonNode>("id", idNode)
      }
      val result = root.putObject("result")
      val contentArray = result.putArray("content")
      val payload = mapper.createObjectNode()
      if (content != null) {
        payload.put("content", content)
      }
      contentArray.addObject().apply {
        put("type", "text")
        put("text", mapper.writeValueAsString(payload))
      }
      return mapper.writeValueAsString(root)
    } catch (t: Throwable) {
      log.error("Failed to close diff for $filePath", t)
      return createErrorResponse(idNode, -32000, "Failed to close diff: ${t.message ?: t::class.java.simpleName}")
    }
  }

  /**
   * Builds a JSON-RPC error body with the given code and message, echoing the id when present.
   */
  private fun createErrorResponse(idNode: JsonNode?, code: Int, message: String): String {
    val root = JsonNodeFactory.instance.objectNode()
    root.put("jsonrpc", "2.0")
    if (idNode != null) {
      root.set<JsonNode>("id", idNode)
    }
    val error = root.putObject("error")
    error.put("code", code)
    error.put("message", message)
    return mapper.writeValueAsString(root)
  }

  fun broadcastContext(context: IdeContext) {
    sendNotification(JsonRpcNotification(method = "ide/contextUpdate", params = context))
  }

  /**
   * Throws IllegalArgumentException on a wrong version or blank method, before anything is queued.
   */
  private fun <T> validateAndSerialize(n: JsonRpcNotification<T>): String {
        require(n.jsonrpc == "2.0") { "jsonrpc must be 2.0" }
        require(n.method.isNotBlank()) { "method required" }
        return mapper.writeValueAsString(n)
    }

    /**
     * With a sessionId it targets that one session and silently drops when the id is unknown;
     * without one it broadcasts to every session.
     */
    fun sendNotification(notification: JsonRpcNotification<*>, sessionId: String? = null) {
      val payload = validateAndSerialize(notification)
      println("Sending: $payload")
    if (sessionId != null) {
      sessions[sessionId]?.let { enqueue(it, payload) }
      return
    }
    sessions.values.forEach { enqueue(it, payload) }
  }

  private fun enqueue(session: Session, payload: String): Boolean {
    // The id is taken before sending, so a failed send still consumes a number and ids seen by a
    // stream can skip.
    val id = session.lastEventId.incrementAndGet()
    val res = session.outbound.trySend(SseEvent(payload, id))
      println("res is: $res, ${res.isSuccess}, ${res.isFailure}")

      if (res.isFailure) {
          val cause = res.exceptionOrNull()
          println("enqueue failed sid=${session.id} id=$id cause=${cause?.javaClass?.simpleName ?: "unknown"}")
          // Only a closed channel makes trySend fail here, and such a session is dropped from the
          // map.
          if (session.outbound.isClosedForSend) sessions.remove(session.id)
          return false
      }
      return true
  }

  /**
   * Pings the session once a minute; the loop checks membership before each send, so after DELETE
   * or dispose it exits within a minute.
   */
  private fun launchKeepAlive(sessionId: String) {
    scope.launch {
      while (sessions.containsKey(sessionId)) {
        sendNotification(
          JsonRpcNotification(method = "ping", params = emptyMap<String, Any>()),
          sessionId = sessionId
        )
        delay(Duration.ofMinutes(1).toMillis())
      }
    }
  }

  /**
   * Collects candidate temp directories; the linked set drops duplicates and keeps the order of
   * discovery.
   */
  private fun tmpRoots(): List<Path> {
    val roots = linkedSetOf<Path>()

    // Generic temp dir (all platforms)
    System.getProperty("java.io.tmpdir")?.let { roots.add(Path.of(it)) }
    System.getenv("TMPDIR")?.let { roots.add(Path.of(it)) }   // macOS/Linux
    System.getenv("TEMP")?.let    { roots.add(Path.of(it)) }   // Windows (alt)
    System.getenv("TMP")?.let     { roots.add(Path.of(it)) }   // Windows (alt)

    // Ensure real /tmp is covered on POSIX, but skip on Windows
    val os = System.getProperty("os.name").lowercase()
    if (!os.contains("win")) {
        roots.add(Path.of("/tmp"))
    }

    // Keep only existing directories to avoid obvious failures
    return roots.filter { p -> runCatching { Files.isDirectory(p) }.getOrDefault(false) }
  }

    /**
     * Walks parent processes upward and stops below the root pid (0 on Windows, 1 elsewhere); for
     * a chain 500→400→1 it returns 400, and if the JVM's own parent is root it returns the JVM
     * pid.
     */
    private fun hostAppPidFromThisProcess(): Long {
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        try {
            var current = ProcessHandle.current()
            var last = current
            while (true) {
                val parentOpt = current.parent()
                if (parentOpt.isEmpty) break
                val parent = parentOpt.get()
                val pid = parent.pid()
                val isRoot = if (isWindows) pid == 0L else pid == 1L
                if (isRoot) break
                last = parent
                current = parent
            }
            return last.pid()
        } catch (e: Throwable) {
            // Any failure while walking falls back to this JVM's pid.
            return ProcessHandle.current().pid()
        }
    }

  /**
   * Writes the same port and workspace JSON to two names in each temp root, one keyed by the top
   * ancestor pid and one by the JVM pid; when both pids match, one file is written twice.
   */
  private fun writePortFile(port: Int) {
        val hostPid = hostAppPidFromThisProcess()
        val jvmPid = ProcessHandle.current().pid()

        val payload = mapper.createObjectNode().apply {
          put("port", port)
          val arr = mapper.createArrayNode()
          workspacePaths.forEach { arr.add(it) }
          set<JsonNode>("workspacePaths", arr)
        }

        var firstSuccess: Path? = null
        tmpRoots().forEach { root ->
          val primary = root.resolve("koda-ide-server-$hostPid.json")
          val fallback = root.resolve("koda-ide-server-$jvmPid.json")
          runCatching {
            primary.writeText(mapper.writeValueAsString(payload))
          }.onSuccess { if (firstSuccess == null) firstSuccess = primary }
            .onFailure { e -> log.warn("Failed writing $primary", e) }

          runCatching {
            fallback.writeText(mapper.writeValueAsString(payload))
          }.onFailure { e -> log.warn("Failed writing $fallback", e) }
        }

        // Only the first primary file written successfully is recorded, and dispose deletes just
        // that path.
        portFile = firstSuccess
        log.info("Port file(s) written under: ${tmpRoots().joinToString()}; primary=$portFile")

  }

    /**
     * Joins paths with the platform separator, as in a;b on Windows, and tries to write both
     * values into the map held in System's env field by reflection; any throwable is swallowed.
     */
    private fun setEnvironmentVariables(port: Int, workspacePaths: List<String>) {
        val workspaceValue = workspacePaths.joinToString(File.pathSeparator)
        try {
            val f = System::class.java.getDeclaredField("env")
            f.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val env = f.get(null) as MutableMap<String, String>
            env[IDE_SERVER_PORT_ENV] = port.toString()
            env[IDE_WORKSPACE_PATH_ENV] = workspaceValue
        } catch (e: Throwable) {
            // Best-effort only; ignore if not permitted.
        }
    }

    /**
     * The engine and port are reset even if stop throws; closing channels ends open event streams
     * before the map is cleared.
     */
    override fun dispose() {
        try {
            server?.stop()
        } catch (err: Throwable) {
            log.warn("Failed to stop JetBrains IDE companion server", err)
        } finally {
            server = null
            currentPort = null
        }
        sessions.values.forEach { it.outbound.close() }
        sessions.clear()
        portFile?.let {
            try {
                Files.deleteIfExists(it)
            } catch (e: IOException) {
            }
        }
    }

    /**
     * -1 means the server has not started or has been disposed.
     */
    fun currentPort(): Int = currentPort ?: -1
}
