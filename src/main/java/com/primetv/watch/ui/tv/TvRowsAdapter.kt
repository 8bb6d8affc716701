/*
 * Each row is the platform's single-text list item, made focusable and given a selector
 * background. The key listener is attached once per holder and turns arrow keys into focus
 * directions before asking onKey. The click listeners are set again on every bind because they
 * capture the bound item.
 */
package com.primetv.watch.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Focusable text rows. A click passes the row's `key`, a long click the row, and a D-pad key its
 * View.FOCUS_* direction to `onKey`, which says whether the key is consumed.
 */
class TvRowsAdapter<T : Any>(
    private val label: (T) -> String,
    private val key: (T) -> Any?,
    private val onClick: (Any?) -> Any,
    private val onLongClick: ((Any?) -> Any)?,
    private val onKey: (Any?) -> Any,
) : ListAdapter<T, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<T>() {
    /**
     * Items count as the same only when fully equal, so a changed item is diffed as a removal plus
     * an insertion, not an update in place.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        row.isFocusable = true
        row.setBackgroundResource(android.R.drawable.list_selector_background)
        row.setOnKeyListener { _, keyCode, event ->
            val direction = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                else -> null
            }
            // Only an arrow key-down reaches onKey, and its result must be a Boolean or the cast
            // throws. Center and other keys return false, so the view's own handling still
            // performs the click.
            event.action == KeyEvent.ACTION_DOWN && direction != null && onKey(direction) as Boolean
        }
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        (holder.itemView as TextView).text = label(item)
        holder.itemView.setOnClickListener { onClick(key(item)) }
        // Returning true consumes the long press, so no click follows it. Adapters built without a
        // long-click action never set a listener.
        onLongClick?.let { longClick ->
            holder.itemView.setOnLongClickListener {
                longClick(item)
                true
            }
        }
    }
}
