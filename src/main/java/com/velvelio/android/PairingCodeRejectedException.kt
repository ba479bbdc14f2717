/*
 * Marks a rejected pairing code; completePairing answers it by requesting a fresh challenge.
 */
package com.velvelio.android

class PairingCodeRejectedException : IllegalStateException("Pairing code incorrect.")
