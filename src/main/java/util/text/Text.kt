/*
 * Turns a String into an Editable, for example to set an EditText's text.
 */
package util.text

import android.text.Editable

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)
