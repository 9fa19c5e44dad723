// Stands in for the IntelliJ Platform: a two-sided diff request.
package com.intellij.diff.requests

import com.intellij.diff.DocumentContent
import com.intellij.openapi.util.Key

class SimpleDiffRequest(
    val title: String?,
    val content1: DocumentContent,
    val content2: DocumentContent,
    val title1: String?,
    val title2: String?,
) {
    /**
     * Not synchronized here, unlike the platform's thread-safe user data.
     */
    private val userData = HashMap<Key<*>, Any?>()

    fun <T> putUserData(key: Key<T>, value: T?) {
        userData[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}
