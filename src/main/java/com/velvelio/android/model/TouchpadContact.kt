/*
 * Holds one touch contact: an integer id with float x and y coordinates.
 */
package com.velvelio.android.model

data class TouchpadContact(val id: Int, val x: Float, val y: Float)
