/*
 * Answers the two choices of a swipe-to-delete dialog for a BaseListFragment list: confirming
 * removes the item at that position, and cancelling rebinds every row.
 */
package app.form

import android.content.DialogInterface

class AdapterDialogListener(private val fragment: BaseListFragment<*>) : SwipeToDeleteCallback.ActionListener {

    override fun onPositiveClick(di: DialogInterface, position: Int) {
        // Adapters other than ItemAdapter are left untouched, but the blank-state texts are still
        // refreshed afterwards.
        when (val adapter = fragment.recycler.adapter) {
            is ItemAdapter<*> -> {
                adapter.removeItem(position)
            }
        }
        fragment.updateBlankState()
    }

    override fun onNegativeClick(di: DialogInterface, position: Int) {
        when (val adapter = fragment.recycler.adapter) {
            is ItemAdapter<*> -> {
                adapter.notifyDataSetChanged()
            }
        }
    }

}
