/*
 * Contract through which a host formats option labels and handles option taps.
 */
package app.form

interface OptionListener {
    fun onOptionClick(slot: Slot)
    fun formatLabel(slot: Slot): String
}
