/*
 * Turns one touch sequence on a touchpad surface, from the first finger down until every finger
 * has lifted, into pointer, button, scroll, zoom, tap, hold and swipe calls on MainViewModel. All
 * per-gesture state lives in local variables, and each call handles exactly one gesture and
 * returns on the final lift. Threshold decisions and the classification of the release go to
 * TouchpadGestureLogic. The only state carried between gestures is lastTapAt, which is read at the
 * start to arm a double-tap drag and written on release.
 */
package com.velvelio.android.ui

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.model.MouseButton
import kotlin.math.hypot
import kotlin.math.max

/**
 * lastTapAt holds the time of the previous qualifying single tap, and 0 means there is none to
 * pair with.
 */
internal suspend fun AwaitPointerEventScope.legacyTouchpadGesture(
    ui: MainUiState,
    hapticView: View?,
    viewModel: MainViewModel,
    lastTapAt: MutableLongState,
) {
            // Passing requireUnconsumed = false lets the gesture start even when another handler
            // has already consumed the down event.
            val firstDown = awaitFirstDown(requireUnconsumed = false)
            val startedAt = System.currentTimeMillis()
            val startPoint = firstDown.position
            // This is the finger count seen on the previous event, and a difference marks a finger
            // being added or lifted.
            var previousCount = 1
            var maxFingerCount = 1
            var moved = false
            var isDragging = false
            var longPressButton: MouseButton? = null
            var longPressSent = false
            var longPressFingerCount = 1
            var longPressStartedAt = startedAt
            // This is the deadline for the hold timer, and 0 means no timer is armed.
            var longPressDueAt = startedAt + 500L
            var isPinching = false
            var previousPinchDistance = 0f
            // It stays null until three or more fingers are down, and a swipe is only possible
            // once it is set.
            var multiFingerStartPoint: Offset? = null
            var latestMultiFingerPoint = firstDown.position
            var capturedFingerCount = 0
            // This is true when tap-to-click is on and this touch began within doubleTapSpeedMs of
            // the last tap, so that a tap followed by a drag can turn into a held left-button
            // drag.
            var doubleTapCandidate = ui.settings.tapToClick &&
                TouchpadGestureLogic.isDoubleTapCandidate(
                    lastTapAt = lastTapAt.longValue,
                    now = startedAt,
                    maxInterval = ui.settings.doubleTapSpeedMs,
                )

            while (true) {
                // While a hold is pending, the wait for the next event is bounded by the deadline,
                // so the hold can fire without new input. For example, with a down at 1000 and the
                // deadline at 1500, an event at 1200 leads to a wait of at most 300 ms.
                val event = if (!longPressSent && longPressDueAt > 0L) {
                    val waitMs = longPressDueAt - System.currentTimeMillis()
                    if (waitMs <= 0L) {
                        null
                    } else {
                        withTimeoutOrNull(waitMs) {
                            awaitPointerEvent()
                        }
                    }
                } else {
                    awaitPointerEvent(PointerEventPass.Initial)
                }

                // A null event means the hold deadline passed with no input.
                if (event == null) {
                    val now = System.currentTimeMillis()
                    // The hold fires only if the finger count still matches the count that armed
                    // it and nothing has moved or started dragging.
                    if (
                        !longPressSent &&
                        longPressFingerCount == previousCount &&
                        !moved &&
                        !isDragging &&
                        TouchpadGestureLogic.isLongPressReady(
                            startedAt = longPressStartedAt,
                            now = now,
                            timeoutMs = 500L,
                        )
                    ) {
                        longPressSent = true
                        longPressDueAt = 0L
                        hapticView?.performVirBoardHaptic(ui.settings.hapticEnabled)
                        // onTouchpadHold may return a button that stays pressed. A non-null result
                        // switches to dragging, and that button is released when the fingers lift.
                        longPressButton = viewModel.onTouchpadHold(longPressFingerCount)
                        isDragging = longPressButton != null
                    } else {
                        // Any other expiry disarms the timer, so the loop goes back to waiting
                        // with no timeout.
                        longPressDueAt = 0L
                    }
                    continue
                }

                val activeChanges = event.changes.filter { it.pressed }
                // Once all fingers are up, any pinch modifier and held button are released before
                // the gesture is classified.
                if (activeChanges.isEmpty()) {
                    if (isPinching) viewModel.onKeyUp("CTRL")
                    longPressButton?.let(viewModel::onMouseUp)
                    // A swipe direction exists only for three or more captured fingers, and it
                    // comes from the net centroid movement since capture.
                    val swipeDirection = if (
                        capturedFingerCount >= 3 && multiFingerStartPoint != null
                    ) {
                        val delta = latestMultiFingerPoint - multiFingerStartPoint!!
                        TouchpadGestureLogic.swipeDirection(delta.x, delta.y)
                    } else {
                        null
                    }
                    when (TouchpadGestureLogic.releaseAction(
                        holdTriggered = longPressSent,
                        moved = moved,
                        swipeFingerCount = capturedFingerCount,
                        hasSwipeStart = multiFingerStartPoint != null,
                        direction = swipeDirection,
                    )) {
                        // Tap handling is checked in priority order: a captured multi-finger tap,
                        // then a tap where two fingers were down at any point, then a
                        // single-finger tap.
                        TouchpadReleaseAction.TAP -> {
                            if (capturedFingerCount >= 3 && multiFingerStartPoint != null) {
                                hapticView?.performVirBoardHaptic(ui.settings.hapticEnabled)
                                viewModel.onTouchpadTap(capturedFingerCount)
                                lastTapAt.longValue = 0L
                            } else if (maxFingerCount == 2) {
                                hapticView?.performVirBoardHaptic(ui.settings.hapticEnabled)
                                viewModel.onTouchpadTap(2)
                                lastTapAt.longValue = 0L
                            } else {
                                val pressDuration = System.currentTimeMillis() - startedAt
                                // A single tap counts only when tap-to-click is on and the press
                                // lasted under 700 ms.
                                if (ui.settings.tapToClick && pressDuration < 700L) {
                                    hapticView?.performVirBoardHaptic(ui.settings.hapticEnabled)
                                    viewModel.onTouchpadTap(1)
                                    // A tap that completes a double tap clears the timestamp, so a
                                    // third tap does not chain. Otherwise the tap's time is
                                    // recorded to arm the next one.
                                    lastTapAt.longValue = if (doubleTapCandidate) {
                                        0L
                                    } else {
                                        System.currentTimeMillis()
                                    }
                                } else {
                                    lastTapAt.longValue = 0L
                                }
                            }
                        }
                        TouchpadReleaseAction.SWIPE -> {
                            viewModel.onTouchpadSwipe(
                                capturedFingerCount,
                                requireNotNull(swipeDirection),
                            )
                            lastTapAt.longValue = 0L
                        }
                        TouchpadReleaseAction.NONE -> lastTapAt.longValue = 0L
                    }
                    break
                }

                // This is the centroid of all pressed pointers.
                val center = activeChanges.fold(Offset.Zero) { acc, change -> acc + change.position } /
                    activeChanges.size.toFloat()
                val fingerCount = activeChanges.size
                maxFingerCount = max(maxFingerCount, fingerCount)
                // Any event with a finger count other than one cancels double-tap arming for the
                // rest of the gesture.
                if (fingerCount != 1 && doubleTapCandidate) {
                    doubleTapCandidate = false
                    lastTapAt.longValue = 0L
                }
                if (fingerCount != previousCount) {
                    // Capture resets only when the count rises above the highest captured count.
                    // For example, going from 3 to 4 fingers restarts the swipe origin at the
                    // 4-finger centroid, while dropping back to 3 leaves it unchanged.
                    if (fingerCount >= 3 && fingerCount > capturedFingerCount) {
                        multiFingerStartPoint = center
                        latestMultiFingerPoint = center
                        capturedFingerCount = fingerCount
                    }
                    // The hold timer restarts on each count change for 1, 3, 4 or 5 fingers, but
                    // never for two fingers, and never after movement or a hold.
                    val canStartLongPress = !longPressSent &&
                        longPressButton == null &&
                        !moved &&
                        fingerCount in setOf(1, 3, 4, 5)
                    if (canStartLongPress) {
                        longPressFingerCount = fingerCount
                        longPressStartedAt = System.currentTimeMillis()
                        longPressDueAt = longPressStartedAt + 500L
                    } else {
                        longPressDueAt = 0L
                    }
                }

                if (fingerCount == 1) {
                    val change = activeChanges.first()
                    val delta = change.positionChange()
                    // Any motion above 0.1 px counts as movement and cancels the hold.
                    if (delta.getDistance() > 0.1f) {
                        moved = true
                        longPressDueAt = 0L
                        // A drag begins once the distance from the first touch point passes the
                        // threshold in shouldStartDrag, which also receives the double-tap state.
                        if (
                            !isDragging &&
                            TouchpadGestureLogic.shouldStartDrag(
                                distance = (center - startPoint).getDistance(),
                                doubleTapArmed = doubleTapCandidate,
                            )
                        ) {
                            isDragging = true
                            longPressButton = MouseButton.LEFT
                            hapticView?.performVirBoardHaptic(ui.settings.hapticEnabled)
                            viewModel.onMouseDown(MouseButton.LEFT)
                        }
                        // The toInt conversion drops fractional pixels on each event.
                        viewModel.onMouseMove(delta.x.toInt(), delta.y.toInt())
                    }
                } else if (fingerCount == 2) {
                    // This is the mean movement of the two fingers, and the division by 2 holds
                    // because this branch requires exactly two pointers.
                    val avgDelta = activeChanges.fold(Offset.Zero) { acc, change ->
                        acc + change.positionChange()
                    } / 2f
                    val first = activeChanges[0]
                    val second = activeChanges[1]
                    val distance = hypot(
                        x = (first.position.x - second.position.x).toDouble(),
                        y = (first.position.y - second.position.y).toDouble(),
                    ).toFloat()
                    // previousPinchDistance is 0 on the first two-finger event of the gesture, and
                    // isPinch compares it against the current spacing.
                    if (TouchpadGestureLogic.isPinch(previousPinchDistance, distance)) {
                        moved = true
                        longPressDueAt = 0L
                        // CTRL is pressed once per pinch and released only when all fingers lift.
                        if (!isPinching) {
                            isPinching = true
                            viewModel.onKeyDown("CTRL")
                        }
                        viewModel.onZoom(
                            TouchpadGestureLogic.zoomDelta(previousPinchDistance, distance)
                        )
                    } else {
                        // The scroll is sent with its sign opposite to the finger motion on the
                        // chosen axis.
                        when (TouchpadGestureLogic.scrollAxis(avgDelta.x, avgDelta.y)) {
                            TouchpadScrollAxis.VERTICAL -> {
                                moved = true
                                longPressDueAt = 0L
                                viewModel.onScroll((-avgDelta.y).toInt())
                            }
                            TouchpadScrollAxis.HORIZONTAL -> {
                                moved = true
                                longPressDueAt = 0L
                                viewModel.onScroll((-avgDelta.x).toInt(), horizontal = true)
                            }
                            null -> Unit
                        }
                    }
                    // The distance is stored after every two-finger event, so pinch detection
                    // compares consecutive frames.
                    previousPinchDistance = distance
                } else if (fingerCount >= 3 && fingerCount == capturedFingerCount) {
                    // Three or more fingers only track movement for the swipe on release.
                    val delta = center - latestMultiFingerPoint
                    // Movement only marks the gesture as moved here. The swipe itself is decided
                    // from the totals on release.
                    if (delta.getDistance() > 0.1f) {
                        moved = true
                        longPressDueAt = 0L
                    }
                    latestMultiFingerPoint = center
                }

                // This update must follow the count-change checks above, or those checks would
                // never see a change.
                previousCount = fingerCount
                // Consuming the pressed changes marks them as handled for other pointer input
                // handlers.
                activeChanges.forEach { it.consume() }
            }
}
