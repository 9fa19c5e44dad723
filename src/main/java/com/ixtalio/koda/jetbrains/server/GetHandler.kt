/*
 * Hands a GET request on the routed pipeline to KodaIdeServer.handleGet, which opens the session's
 * server-sent event stream.
 */
package com.ixtalio.koda.jetbrains.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

/**
 * Handles a GET request via [KodaIdeServer.handleGet].
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleGetCall(server: KodaIdeServer) {
    server.handleGet(call)
}
