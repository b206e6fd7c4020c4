/*
 * Writes log lines to standard error, each prefixed with its level, category and tag.
 */
package com.zenvibex.core.common

/**
 * Logs one line per message on standard error.
 */
object AppLogger {
    fun d(category: LogCategory, tag: String, message: String) {
        System.err.println("D/$category/$tag: $message")
    }

    /**
     * A throwable adds only its toString, not its stack trace.
     */
    fun e(category: LogCategory, tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$category/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
