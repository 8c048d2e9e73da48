/*
 * Shows pdfFile in the inherited pdfView, scrolled vertically and fitted to the width from the
 * first page. The floating button opens ReportSubmitFragment.
 */
package app.report.ui

import android.os.Bundle
import android.view.View
import app.fragment.FragmentHelper
import app.profile.form.PdfFragment
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.qualelia.footballsession.view.MainActivity
import java.io.File

class ReportPdfFragment() : PdfFragment() {

    var pdfFile: File? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // pdfFile has to be assigned before the view is created. The builder options only take
        // effect when load() is called at the end.
        pdfView.fromFile(pdfFile).apply {
            enableSwipe(true)
            swipeHorizontal(false)
            enableDoubletap(true)
            pageFitPolicy(FitPolicy.WIDTH)
            defaultPage(0)
            spacing(0)
            load()
        }

        fab.visibility = View.VISIBLE
        fab.setOnClickListener{
            (activity as MainActivity).apply {
                FragmentHelper.showFragment(this, ReportSubmitFragment())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun clearViews() {

    }
}
