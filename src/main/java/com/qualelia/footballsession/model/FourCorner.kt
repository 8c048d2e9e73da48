/*
 * Model with a title, definition, colour, order and score. Equality and hashing use pk, but
 * sorting uses order, so two different items with equal order compare as 0.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class FourCorner : Comparable<FourCorner> {
    var pk = 0
    var title: String? = null
    var definition: String? = null
    var color: String? = null
    var order = 0
    var score = 0f

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val item = o as FourCorner
        return pk == item.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    /**
     * Ascending by order: an item with order 1 sorts before one with order 3.
     */
    override fun compareTo(other: FourCorner): Int {
        return Integer.compare(order, other.order)
    }
}
