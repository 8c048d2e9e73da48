package app.form

import android.content.DialogInterface

class AdapterDialogListener(private val fragment: BaseListFragment<*>) : SwipeToDeleteCallback.DialogListener {

    /**
     * Removes the swiped row, then rechecks whether the list became empty.
     */
    override fun onConfirm(di: DialogInterface, position: Int) {
        when (val adapter = fragment.vRecycler.adapter) {
            is ItemAdapter<*> -> {
                adapter.removeItem(position)
            }
        }
        fragment.updateBlankState()
    }

    /**
     * Redrawing the list moves the swiped row back into place.
     */
    override fun onCancel(di: DialogInterface, position: Int) {
        when (val adapter = fragment.vRecycler.adapter) {
            is ItemAdapter<*> -> {
                adapter.notifyDataSetChanged()
            }
        }
    }

}
