/*
 * Stateless rules that turn touch measurements such as timestamps, finger distances, movement
 * deltas and finger counts into touchpad decisions and key-name lists. The caller keeps all
 * gesture state and passes it in on each call; nothing is stored between calls. zoomDelta builds
 * on isPinch. The direction from swipeDirection feeds both releaseAction and swipeShortcut.
 */
package com.velvelio.android.ui

import com.velvelio.android.ThreeFingerDirection
import kotlin.math.abs

object TouchpadGestureLogic {
    fun isPinch(lastDistance: Float, currentDistance: Float, threshold: Float = 5f): Boolean {
        // A lastDistance of 0 or less means there is no earlier two-finger reading, so the result
        // is false. The change must strictly exceed the threshold: at the default of 5, going from
        // 100 to 105 is not a pinch, but 100 to 106 is.
        return lastDistance > 0f && abs(currentDistance - lastDistance) > threshold
    }

    fun isLongPressReady(startedAt: Long, now: Long, timeoutMs: Long): Boolean {
        // A startedAt of 0 means no press is running. A now earlier than startedAt returns false
        // rather than giving a negative span.
        return startedAt > 0L && now >= startedAt && now - startedAt >= timeoutMs
    }

    fun isDoubleTapCandidate(lastTapAt: Long, now: Long, maxInterval: Long): Boolean {
        // A gap exactly equal to maxInterval still counts.
        return lastTapAt > 0L && now >= lastTapAt && now - lastTapAt <= maxInterval
    }

    fun shouldStartDrag(distance: Float, doubleTapArmed: Boolean = false, threshold: Float = 10f): Boolean {
        // Movement alone never starts a drag. It needs an armed double tap and a distance strictly
        // above the threshold.
        return doubleTapArmed && distance > threshold
    }

    fun threeFingerSwipeDirection(deltaX: Float, deltaY: Float, threshold: Float = 80f): ThreeFingerDirection? {
        return swipeDirection(deltaX, deltaY, threshold)
    }

    fun swipeDirection(deltaX: Float, deltaY: Float, threshold: Float = 80f): ThreeFingerDirection? {
        // Returns null unless at least one axis moves strictly past the threshold. For example,
        // (50, 90) passes on Y.
        if (abs(deltaX) <= threshold && abs(deltaY) <= threshold) return null
        // The larger magnitude wins, and ties take the vertical branch. For example, (-120, 40)
        // gives LEFT and (100, -100) gives UP.
        return if (abs(deltaX) > abs(deltaY)) {
            if (deltaX > 0f) ThreeFingerDirection.RIGHT else ThreeFingerDirection.LEFT
        } else {
            if (deltaY > 0f) ThreeFingerDirection.DOWN else ThreeFingerDirection.UP
        }
    }

    fun scrollAxis(deltaX: Float, deltaY: Float, threshold: Float = 0.1f): TouchpadScrollAxis? {
        if (abs(deltaX) <= threshold && abs(deltaY) <= threshold) return null
        // Ties prefer vertical, so (3, 3) gives VERTICAL.
        return if (abs(deltaY) >= abs(deltaX)) TouchpadScrollAxis.VERTICAL else TouchpadScrollAxis.HORIZONTAL
    }

    fun zoomDelta(lastDistance: Float, currentDistance: Float, threshold: Float = 5f): Int {
        if (!isPinch(lastDistance, currentDistance, threshold)) return 0
        // Doubles the change and truncates toward zero. Going from 100 to 106.4 gives 12, and 100
        // to 93 gives -14.
        val delta = ((currentDistance - lastDistance) * 2f).toInt()
        // A pinch that truncates to 0 still yields ±1 by sign. For example, with threshold 0,
        // going from 100 to 100.3 gives 1.
        return if (delta != 0) delta else if (currentDistance > lastDistance) 1 else -1
    }

    /**
     * Counts outside 1 to 5, including 0, give null.
     */
    fun tapAction(fingerCount: Int): TouchpadTapAction? {
        return when (fingerCount) {
            1 -> TouchpadTapAction.LEFT_CLICK
            2 -> TouchpadTapAction.RIGHT_CLICK
            3 -> TouchpadTapAction.MIDDLE_CLICK
            4 -> TouchpadTapAction.NOTIFICATION_CENTER
            5 -> TouchpadTapAction.CUSTOM_ACTION
            else -> null
        }
    }

    fun releaseAction(
        holdTriggered: Boolean,
        moved: Boolean,
        swipeFingerCount: Int,
        hasSwipeStart: Boolean,
        direction: ThreeFingerDirection?,
    ): TouchpadReleaseAction {
        // A release after a hold has fired never becomes a tap or a swipe.
        if (holdTriggered) return TouchpadReleaseAction.NONE
        // With three or more fingers and a recorded start, only the direction matters and moved is
        // ignored. No direction past the threshold means a tap.
        if (swipeFingerCount >= 3 && hasSwipeStart) {
            return if (direction == null) TouchpadReleaseAction.TAP else TouchpadReleaseAction.SWIPE
        }
        // Otherwise only a release without movement is a tap.
        return if (!moved) TouchpadReleaseAction.TAP else TouchpadReleaseAction.NONE
    }

    /**
     * Three fingers and four or five fingers share UP and DOWN and differ only on LEFT and RIGHT.
     * Any other count gives null.
     */
    fun swipeShortcut(fingerCount: Int, direction: ThreeFingerDirection): List<String>? {
        return when (fingerCount) {
            3 -> when (direction) {
                ThreeFingerDirection.UP -> listOf("WIN", "TAB")
                ThreeFingerDirection.DOWN -> listOf("WIN", "D")
                ThreeFingerDirection.LEFT -> listOf("ALT", "SHIFT", "TAB")
                ThreeFingerDirection.RIGHT -> listOf("ALT", "TAB")
            }
            4, 5 -> when (direction) {
                ThreeFingerDirection.UP -> listOf("WIN", "TAB")
                ThreeFingerDirection.DOWN -> listOf("WIN", "D")
                ThreeFingerDirection.LEFT -> listOf("CTRL", "WIN", "LEFT")
                ThreeFingerDirection.RIGHT -> listOf("CTRL", "WIN", "RIGHT")
            }
            else -> null
        }
    }

    /**
     * Click actions return null, so only NOTIFICATION_CENTER and CUSTOM_ACTION map to keys.
     */
    fun shortcutForTap(action: TouchpadTapAction): List<String>? {
        return when (action) {
            TouchpadTapAction.NOTIFICATION_CENTER -> listOf("WIN", "N")
            TouchpadTapAction.CUSTOM_ACTION -> listOf("WIN", "SHIFT", "S")
            else -> null
        }
    }

    fun shortcutForHold(fingerCount: Int): List<String>? {
        return when (fingerCount) {
            // Same keys as the CUSTOM_ACTION tap.
            4 -> listOf("WIN", "SHIFT", "S")
            5 -> listOf("WIN", "R")
            else -> null
        }
    }
}
