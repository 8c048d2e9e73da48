package app.form

import androidx.recyclerview.widget.RecyclerView

// Holds a value together with a position, which is RecyclerView.NO_POSITION until set.
class Slot {

    /**
     * Any type may be stored here, so reading it back needs a cast.
     */
    var value: Any? = null

    var index = RecyclerView.NO_POSITION
}
