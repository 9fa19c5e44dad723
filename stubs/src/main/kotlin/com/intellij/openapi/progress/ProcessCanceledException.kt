// Stands in for the IntelliJ Platform: the exception of a cancelled operation.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
