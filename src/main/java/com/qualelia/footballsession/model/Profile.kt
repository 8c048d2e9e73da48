/*
 * Holds a user's profile fields. It formats the date of birth as a full UK-style date and stores
 * the photo as Base64 JPEG text.
 */
package com.qualelia.footballsession.model

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Profile {
    var email: String? = null
    var name: String? = null
        get() = if (field != null)
            field
        else
            null


    var dob: Date? = null

    @SuppressLint("SimpleDateFormat")
    fun getBirthDate(): String {
        // Stays empty when dob is null.
        var result  = ""
        dob?.let {
            // The FULL style with the UK locale spells out the weekday and the month name.
            val sdf = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.UK)
            result = sdf.format(dob)
        }

        return result
    }

    var qualification: String? = null
    var fav_team: String = ""
    var cur_club: String = ""
    var preferred_position: String = ""
    var main_club: String? = null
    var goal: String? = null
    var free_user_package: String = ""
    var telephone: String? = null
    var photo_url: String = ""
    var photo: String = ""
    fun setPhoto(bitmap: Bitmap?) {
        // A null bitmap clears photo to an empty string. Otherwise the bitmap is compressed to
        // JPEG at quality 100 and encoded with Base64 DEFAULT flags, which insert line breaks into
        // the text.
        photo = if (bitmap == null) "" else {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }
    }

    var termsPolicyAgree = false

    var marketingOptIn = false
}
