/*
 * Implemented by the screen that holds a FormAdapter, which calls it on each edit, pick and
 * navigation.
 */
package app.form

import androidx.fragment.app.Fragment

/**
 * What a FormAdapter reports to the screen holding the form.
 */
interface FormCallback {
    fun onOptionSelected(slot: Slot)
    fun showFragment(fragment: Fragment)
    fun getOptionLabel(slot: Slot): String?
    fun onValidityChanged(isValid: Boolean)
}
