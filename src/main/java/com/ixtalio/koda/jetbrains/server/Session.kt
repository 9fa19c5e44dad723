package com.ixtalio.koda.jetbrains.server

import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicLong

/**
 * Represents a single client session.
 */
internal data class Session(
    val id: String,
    val outbound: Channel<SseEvent>,
    val lastEventId: AtomicLong = AtomicLong(0),
) {
    /**
     * Indicates whether this session has been initialized or not.
     */
    @Volatile
    var initialized: Boolean = false
}
