/*
 * Groups numpad keys into rows and a vertical operator column.
 */
package com.velvelio.android.ui

import com.velvelio.android.model.KeySpec

data class NumpadLayout(
    val topRow: List<KeySpec>,
    val middleRows: List<List<KeySpec>>,
    val lowerRows: List<List<KeySpec>>,
    val verticalOperators: List<KeySpec>,
) {
    /**
     * Orders keys as top row, middle rows, lower rows, then operators, keeping duplicates.
     */
    fun allKeys(): List<KeySpec> =
        topRow + middleRows.flatten() + lowerRows.flatten() + verticalOperators
}
