package app.form

import androidx.fragment.app.Fragment

/** The screen a form row of type 2 opens. */
typealias Destination = Fragment
