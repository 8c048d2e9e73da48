/*
 * ViewPager that ignores touches. Returning false from both touch hooks leaves every gesture to
 * its children or its parent, so pages change only through setCurrentItem.
 */
package com.qualelia.footballsession.view.custom_view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager moved only by its bottom navigation or tabs, not by swiping. */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = false
}
