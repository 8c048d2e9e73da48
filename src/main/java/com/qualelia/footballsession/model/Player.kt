/*
 * Serializable player model with pk defaulting to -1. Gson maps the name, description and email
 * fields to the player_name, player_desc and player_email keys.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Objects

class Player : Serializable {
    var pk = -1

    @field:SerializedName("player_name")
    var name: String? = null

    @field:SerializedName("player_desc")
    var description: String? = null

    @field:SerializedName("player_email")
    var email: String? = null

    /**
     * Equality and hashing use name only, not pk, so players sharing a name are equal, including
     * two with null names.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val player = o as Player
        return name == player.name
    }

    override fun hashCode(): Int {
        return Objects.hash(name)
    }

    override fun toString(): String {
        return name ?: ""
    }
}
