package common.text

import android.text.Editable

fun toEditable(s: String): Editable = Editable.Factory.getInstance().newEditable(s)
