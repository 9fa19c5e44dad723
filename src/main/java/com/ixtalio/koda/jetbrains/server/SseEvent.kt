package com.ixtalio.koda.jetbrains.server

/**
 * Represents an SSE event to be sent to a client.
 */
internal data class SseEvent(val payload: String, val id: Long)
