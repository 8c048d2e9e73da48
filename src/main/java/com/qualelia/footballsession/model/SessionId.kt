/*
 * Identifies a session by pk alone: equality and hash use pk, and sorting puts the higher pk
 * first.
 */
package com.qualelia.footballsession.model

import java.util.Date

data class SessionId (
        var pk: Int = -1,
        var date: Date = Date(1),
        var delete: Boolean = false
): Comparable<SessionId> {
    override fun equals(other: Any?): Boolean {
        return (other as SessionId).pk == pk
    }

    override fun hashCode(): Int = pk

    override fun compareTo(other: SessionId): Int = other.pk.compareTo(pk)
}
