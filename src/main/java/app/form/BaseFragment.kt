/*
 * Base for the app's web-page screens. onCreateView inflates the shared layout, onViewCreated
 * binds its three views, and onDestroyView calls clearViews so a subclass can let go of what it
 * holds.
 */
package app.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.goalkeeper.R

/**
 * A screen that shows one web page, with a progress view and an action button. The views are
 * bound in onViewCreated; subclasses load the page.
 */
open class BaseFragment : Fragment() {

    /**
     * These are lateinit, so reading any of them before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var fab: FloatingActionButton
    lateinit var progressView: View

    /** Called once the view is destroyed; does nothing by default. */
    open fun clearViews() {
    }

    /** A hook for subclasses; does nothing by default. */
    open fun releaseViews() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_web_page, container, false)
    }

    /**
     * Subclasses call super first so these views are bound before they use them, as
     * SessionDrillDetailFragment does with fab.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.web_view)
        fab = view.findViewById(R.id.fab)
        progressView = view.findViewById(R.id.pb)
    }

    override fun onDestroyView() {
        // clearViews runs only after the base class has finished its own view teardown.
        super.onDestroyView()
        clearViews()
    }
}
