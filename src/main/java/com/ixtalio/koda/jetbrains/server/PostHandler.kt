package com.ixtalio.koda.jetbrains.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.util.pipeline.PipelineContext

/**
 * Handles a POST request by passing its body text to [KodaIdeServer.handlePost].
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handlePostCall(server: KodaIdeServer) {
    // The whole body is read into memory as text before being handed on.
    val bodyText = call.receiveText()
    // The call is passed along too, so handlePost writes the response itself.
    server.handlePost(call, bodyText)
}
