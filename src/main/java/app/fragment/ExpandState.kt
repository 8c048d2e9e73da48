/*
 * Holds state only, with no logic. Every array is keyed by position, so a position never set reads
 * as 0 or false.
 */
package app.fragment

import android.util.SparseBooleanArray
import android.util.SparseIntArray

/** Per-position expand state and heights of DetailAdapter's sections. */
class ExpandState {
    var count: Int = 0
    val measuredHeights = SparseIntArray()
    val fixedHeights = SparseIntArray()
    val needsMeasure = SparseBooleanArray()
    val expanded = SparseBooleanArray()
}
