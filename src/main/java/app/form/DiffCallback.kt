/*
 * Feeds DiffUtil two fixed list snapshots and compares positions only by equals, so identity and
 * content checks agree and no change payload is produced.
 */
package app.form

import androidx.recyclerview.widget.DiffUtil

class DiffCallback<out T>(
    private val oldItems: List<T>,
    private val newItems: List<T>
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        // A null old item counts as different, even from a null new item.
        return oldItems[oldPos]?.equals(newItems[newPos]) ?: false
    }

    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        return oldItems[oldPos]?.equals(newItems[newPos]) ?: false
    }

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun getChangePayload(oldPos: Int, newPos: Int): Any? {
        return null
    }
}
