package app.report.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The screen to open, and where, once the rewarded-ad gate lets the report PDF through. */
class PdfScreen(val activity: FragmentActivity, val fragment: Fragment)
