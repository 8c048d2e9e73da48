/*
 * Generic row pairing an integer type with an optional section and entry.
 */
package com.qualelia.footballsession.model

data class ListItem<T, U>(
    var type: Int = 0,
    var section: T? = null,
    var entry: U? = null
)
