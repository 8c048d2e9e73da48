/*
 * Plain model with an integer pk and an optional title.
 */
package com.qualelia.footballsession.model

class Package {
    var pk = 0
    var title: String? = null
}
