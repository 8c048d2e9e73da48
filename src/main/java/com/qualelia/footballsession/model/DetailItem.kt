package com.qualelia.footballsession.model

/**
 * Only diagramUrl is nullable. Other fields default to empty or false.
 */
data class DetailItem(
    var title: String = "",
    var content: String = "",
    var content2: String = "",
    var diagramUrl: String? = null,
    var image: Boolean = false
)
