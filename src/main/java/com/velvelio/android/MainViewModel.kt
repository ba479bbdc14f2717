package com.velvelio.android

private const val CONNECTION_LOST_MESSAGE = "Connection lost. Reconnecting…"

/**
 * A null or blank message such as " " yields the fallback.
 */
private fun Throwable.userMessage(fallback: String): String = message?.takeIf { it.isNotBlank() } ?: fallback
