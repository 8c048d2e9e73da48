package app.report.ui

import app.fragment.FragmentHelper

/**
 * Shows the screen's fragment in the screen's activity when invoked.
 */
class StartReportAction(private val screen: PdfScreen) : Function0<Unit> {

    override fun invoke() {
        FragmentHelper.showFragment(screen.activity, screen.fragment)
    }
}
