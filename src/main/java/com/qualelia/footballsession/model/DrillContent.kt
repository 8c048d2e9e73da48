/*
 * Wraps a drill's optional list of titled variation texts.
 */
package com.qualelia.footballsession.model

class DrillContent {
    data class DrillSubContent(
        var title: String? = null,
        var content: String? = null
    )

    var variations: List<DrillSubContent>? = null

}
