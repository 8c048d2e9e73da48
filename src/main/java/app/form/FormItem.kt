/*
 * Holds the settings for one form entry as mutable properties with defaults, so an entry can be
 * built empty and filled in field by field before use.
 */
package app.form

import app.fragment.ImagePicker
import com.qualelia.footballsession.model.Note

data class FormItem(
    var type: Int = 0,
    var title: String = "",
    var label: String = "LABEL",
    var required: Boolean = true,
    var field: String? = "",
    var hint: String? = "",
    var options: List<Any>? = null,
    var helpText: String = "",
    var destination: Destination? = null,
    var disabled: Boolean = false,
    var dependency: String = "",
    var imagePicker: ImagePicker? = null,
    var photoUrl: String? = null,
    var note: Note? = null
)
