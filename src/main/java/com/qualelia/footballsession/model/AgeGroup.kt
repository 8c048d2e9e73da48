/*
 * Age group whose identity and order rest on pk alone. Equal pks compare as 0, and toString gives
 * the title or empty text.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class AgeGroup : Comparable<AgeGroup> {
    var pk: Int = 0
    var title: String? = null

    override fun equals(other: Any?): Boolean = other is AgeGroup && pk == other.pk

    override fun hashCode(): Int = Objects.hash(pk)

    override fun compareTo(other: AgeGroup): Int = pk.compareTo(other.pk)

    override fun toString(): String = title ?: ""
}
