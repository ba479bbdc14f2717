/*
 * Enumerates six connection phases, including pairing and reconnecting.
 */
package com.velvelio.android.model

enum class ConnectionState { DISCONNECTED, DISCOVERING, CONNECTING, PAIRING, CONNECTED, RECONNECTING }
