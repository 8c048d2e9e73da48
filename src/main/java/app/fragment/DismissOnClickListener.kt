package app.fragment

import android.view.View

class DismissOnClickListener(private val dialog: g.b.c.f_2) : View.OnClickListener {
    /**
     * Any click dismisses the dialog given at construction. Which view was clicked is ignored.
     */
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
