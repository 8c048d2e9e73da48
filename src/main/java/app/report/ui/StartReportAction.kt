package app.report.ui

import app.fragment.FragmentHelper

/**
 * Shows the callback's fragment in the callback's activity when invoked.
 */
class StartReportAction constructor(private val clickState: PdfAdCallback) : Function0<Unit> {

    override fun invoke() {
        FragmentHelper.showFragment(clickState.activity, clickState.fragment)
    }
}
