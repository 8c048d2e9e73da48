package common.text

import android.text.Editable
import util.text.toEditable

/** The same helper as util.text's, under the name PlayerAssignFragment calls. */
fun toEditable(s: String): Editable = s.toEditable()
