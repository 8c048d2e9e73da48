/*
 * Data class with optional text and hint, plus a title that defaults to empty.
 */
package com.qualelia.footballsession.model

data class Note(var text: String? = null, var hint: String? = null, var title: String? = "")
