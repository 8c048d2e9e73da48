/*
 * Holds five optional selections. newFilter returns a separate Filter, so its fields can be
 * reassigned without changing this one. onCreateAnalyticsBundle turns four of the selections into
 * string parameters.
 */
package com.qualelia.footballsession.model

import android.os.Bundle

data class Filter(
    var ageGroup: AgeGroup? = null,
    var programme: Programme? = null,
    var ageLevel: AgeLevel? = null,
    var theme: SecondaryTheme? = null,
    var phase: Phase? = null
) {
    /**
     * Only the references are copied, so both filters share the same AgeGroup, Programme and other
     * objects.
     */
    fun newFilter(): Filter {
        val f = Filter()
        f.ageGroup = ageGroup
        f.programme = programme
        f.ageLevel = ageLevel
        f.theme = theme
        f.phase = phase
        return f
    }

    /**
     * An unset selection becomes an empty string, so all four keys are always present; ageGroup is
     * not sent.
     */
    fun onCreateAnalyticsBundle(): Bundle {
        val params = Bundle()
        params.putString("programme", programme?.title ?: "")
        params.putString("age_level",ageLevel?.title ?: "")
        params.putString("primary_theme",theme?.title ?: "")
        params.putString("method_of_practice",phase?.title ?: "")
        return params
    }
}
