/*
 * Toolbar that shows its title in its own added TextView. setTitle and getTitle are overridden to
 * write and read that view instead of Toolbar's own.
 */
package com.qualelia.footballsession.view.custom_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.qualelia.footballsession.goalkeeper.R

/** The app bar; its title shows in titleView, which the search box takes the place of. */
class CustomToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Toolbar(context, attrs, R.attr.toolbarStyle) {

    val titleView: TextView = TextView(context).apply {
        setTextAppearance(R.style.TextAppearance_Widget_AppCompat_Toolbar_Title)
        isSingleLine = true
    }

    init {
        // Added as an ordinary child, so it lays out among the toolbar's other views.
        addView(titleView)
    }

    /**
     * super is never called, so Toolbar keeps no title of its own. For example, setTitle("") makes
     * getTitle return null.
     */
    override fun setTitle(title: CharSequence?) {
        // The Toolbar constructor may call this before titleView exists.
        @Suppress("SENSELESS_COMPARISON", "UNNECESSARY_SAFE_CALL")
        if (titleView != null) titleView.text = title
    }

    /** Null while no title is set, as Toolbar has it (the action bar then sets the window title). */
    override fun getTitle(): CharSequence? = titleView.text.ifEmpty { null }
}
