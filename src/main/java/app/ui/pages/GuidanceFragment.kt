/*
 * Shows bundled HTML guidance pages in a WebView and lets a still tap on a picture open it full
 * size in a dialog. On view creation it loads the asset index page. It installs a WebViewClient
 * that keeps every link inside the same WebView and records each started URL in currentUrl. It
 * also installs a touch listener that spots a tap on an image. The activity's navigation icon
 * follows webView.canGoBack(): it is refreshed when a page finishes and again on resume and pause,
 * all relying on mainActivity assigned in onViewCreated.
 */
package app.ui.pages

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.form.BaseFragment
import app.fragment.DismissOnClickListener
import com.squareup.picasso.Picasso
import com.github.chrisbanes.photoview.PhotoView
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import androidx.appcompat.app.AlertDialog

class GuidanceFragment : BaseFragment() {
    lateinit var mainActivity: MainActivity
    /**
     * Set to the asset start page on view creation, then overwritten by onPageStarted with each
     * URL the WebView begins to load.
     */
    var currentUrl: String? = null

    override fun clearViews() {
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The icon is only touched when there is history to go back through; otherwise it stays as
        // onPageFinished last set it.
        if (webView.canGoBack()) mainActivity.drawerHelper.updateNavigationIcon(false)

    }

    override fun onResume() {
        super.onResume()
        // The toolbar is shared with the hosting pager, whose session tab writes its own title, so
        // the guidance title is restored every time this page resumes.
        mainActivity.toolbar.title = getString(R.string.guidance)
        if (webView.canGoBack()) mainActivity.drawerHelper.updateNavigationIcon(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity
        progressView.visibility = View.GONE
        fab.visibility = View.GONE
        currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/index.html"
        webView.loadUrl(currentUrl)
        webView.setBackgroundColor(mainActivity.getColor(R.color.colorPrimaryLight))
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                mainActivity.drawerHelper.updateNavigationIcon(webView.canGoBack())
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentUrl = url
            }

            // Loading the URL in the same view and returning true keeps followed links here,
            // building the back history that canGoBack reports.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                view!!.loadUrl(url)
                return true
            }
        }
        // Per-gesture state: moved turns true on any ACTION_MOVE, and bounds holds the view's
        // rectangle in parent coordinates, captured at ACTION_DOWN.
        webView.setOnTouchListener(object : View.OnTouchListener {
            var moved = false
            var bounds: Rect? = null

            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                //only open an image if the user did not move his finger dragging over the page and the motionEvent is touch up
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    moved = false
                    bounds = Rect(v.left, v.top, v.right, v.bottom)
                }
                if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                    moved = true
                }
                // Touch x and y are relative to the view, so adding left and top converts them to
                // the parent coordinates bounds was stored in; a release outside the view or after
                // any move skips the image check.
                if (!moved && bounds?.contains(
                        v.left + motionEvent.x.toInt(),
                        v.top + motionEvent.y.toInt()
                    ) == true
                ) {
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        val result = webView.hitTestResult
                        if (result.type == WebView.HitTestResult.IMAGE_TYPE) {
                            // the image address is delivered in the message's "src" entry
                            val handler: Handler =
                                Handler(object : Handler.Callback {
                                    override fun handleMessage(msg: Message): Boolean {

                                        val url = msg.data.getString("src")
                                        val view = View.inflate(mainActivity, R.layout.d_photo, null)
                                        val photoView = view.findViewById<PhotoView>(R.id.pv_photoview)
                                        if (url != null) {
                                            // Without a URL the dialog still opens, with an empty
                                            // photo view.
                                            Picasso.get().load(url).apply {
                                                placeholder(R.mipmap.ic_launcher)
                                                into(photoView, null)
                                            }
                                        }
                                        val builder = AlertDialog.Builder(mainActivity, R.style.style_image_dialog)
                                            .setView(view)
                                        val dialog = builder.create()
                                            .apply {
                                                setCancelable(true)
                                                // Colour 0 is fully transparent, so the dialog's
                                                // default frame does not show around the photo.
                                                window?.setBackgroundDrawable(ColorDrawable(0))
                                                show()
                                            }
                                        photoView.setOnClickListener(DismissOnClickListener(dialog))


                                        return true
                                    }
                                })
                            webView.requestFocusNodeHref(
                                handler.obtainMessage()
                            )

                        }
                    }
                }
                // Every event, including the tap that opened a picture, is still passed to the
                // WebView so scrolling and link clicks keep working; returning true keeps the
                // gesture's later events coming to this listener.
                webView.onTouchEvent(motionEvent)
                return true
            }
        })
    }
}
