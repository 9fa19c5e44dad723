/*
 * Hands a DELETE request on the routed pipeline to KodaIdeServer.handleDelete, which ends the
 * session named by its header.
 */
package com.ixtalio.koda.jetbrains.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

/**
 * Handles a DELETE request via [KodaIdeServer.handleDelete].
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleDeleteCall(server: KodaIdeServer) {
    server.handleDelete(call)
}
