package app.session.list

/**
 * A drill row tapped on the session detail: the fragment it was tapped on, and the row.
 */
class DrillItemClickListener(val fragment: SessionDetailFragment) {
    class ItemClick(val host: DrillItemClickListener, val position: Int)
}
