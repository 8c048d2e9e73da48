package app.report.ui

import android.os.Bundle
import android.view.View
import app.fragment.FragmentHelper
import app.profile.form.PdfFragment
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.qualelia.footballsession.view.MainActivity
import java.io.File

class ReportPdfFragment() : PdfFragment() {

    /**
     * Must be set before the view is created, because it is read only in onViewCreated.
     */
    var pdfFile: File? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pdfView.fromFile(pdfFile).apply {
            b_4 = true
            h = false
            c = true
            k = FitPolicy.WIDTH
            g = 0
            j = 0
            load()
        }

        // Opens the submission screen from the report being shown.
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

    override fun clearViews() {

    }
}
