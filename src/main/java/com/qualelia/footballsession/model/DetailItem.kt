package com.qualelia.footballsession.model

/**
 * The texts may be null (a drill's missing field). Fields default to empty, null or false.
 */
data class DetailItem(
    var title: String? = "",
    var content: String? = "",
    var contentRight: String? = "",
    var diagramUrl: String? = null,
    var image: Boolean = false
)
