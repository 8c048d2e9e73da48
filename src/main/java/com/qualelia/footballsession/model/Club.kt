/*
 * Club record holding its logo as Base64 text and its colour as hex text.
 */
package com.qualelia.footballsession.model

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

class Club {
    var pk: Int = 0
    var title: String? = null
    var email: String? = null
    /** "#RRGGBB" */
    var color: String? = null
    var logo: String? = null

    fun setLogoString(bitmap: Bitmap) {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        logo = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    fun setColorFromInt(color: Int) {
        // The mask drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
        this.color = String.format("#%06X", 0xFFFFFF and color)
    }
}
