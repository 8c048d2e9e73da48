/*
 * Wrapper whose clubs array stays null until it is set or parsed.
 */
package com.qualelia.footballsession.model

class ClubListing {
    var clubs: Array<Club>? = null
}
