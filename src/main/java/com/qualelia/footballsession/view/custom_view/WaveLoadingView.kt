package com.qualelia.footballsession.view.custom_view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The loading indicator of the list screens. */
class WaveLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
