/*
 * Pairs a SessionDetailFragment with ItemClick, which carries that host and a row position.
 */
package app.session.list

/**
 * A drill row tapped on the session detail: the fragment it was tapped on, and the row.
 */
class DrillClickContext(val fragment: SessionDetailFragment) {
    class ItemClick(val host: DrillClickContext, val position: Int)
}
