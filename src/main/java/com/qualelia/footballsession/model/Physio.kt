/*
 * Model with a code, an array of Options and the currently selected Option. Physio objects sort by
 * pk, and Options sort by their order.
 */
package com.qualelia.footballsession.model

class Physio : Comparable<Physio> {
    var pk = 0
    var title: String? = null
    var code = ""
    var options = arrayOf<Option>()
    var selectedOption: Option? = null

    /**
     * Option's toString returns its title, or an empty string when the title is null.
     */
    class Option(var order: Int, var title: String?, var code: String?) :
        Comparable<Option> {

        override fun toString(): String {
            return title ?: ""
        }

        override fun compareTo(other: Option): Int {
            return order.compareTo(other.order)
        }
    }

    override fun compareTo(other: Physio): Int {
        return pk.compareTo(other.pk)
    }

    /**
     * Code values that can be read from anywhere but reassigned only inside Physio.
     */
    companion object {
        var BODY_HEIGHT = "BODY_HEIGHT"
            private set
        var BODY_SHAPE = "BODY_SHAPE"
            private set
    }
}
