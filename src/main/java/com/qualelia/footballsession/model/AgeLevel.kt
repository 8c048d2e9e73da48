/*
 * Age level that is equal by pk alone, so copies with different titles still match. Nothing here
 * keeps age_group and ageGroup_ in step.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class AgeLevel {
    var pk: Int = 0
    var title: String? = null
    var age_group: Int? = null
    var ageGroup_: AgeGroup? = null

    override fun equals(other: Any?): Boolean = other is AgeLevel && pk == other.pk

    override fun hashCode(): Int = Objects.hash(pk)

    override fun toString(): String = title ?: ""
}
