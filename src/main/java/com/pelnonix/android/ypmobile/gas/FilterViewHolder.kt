/*
 * Holds the views of one filter cell and reports a tap on that cell to its listener, which in
 * practice is FilterAdapter, along with the holder's current adapter position.
 */
package com.pelnonix.android.ypmobile.gas

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.ypmobile.R

class FilterViewHolder(itemView: View, private val listener: FilterViewHolderListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    val title: TextView = itemView.findViewById(R.id.text_view_title)
    val icon: ImageView = itemView.findViewById(R.id.image_view_icon)
    val close: ImageView = itemView.findViewById(R.id.image_view_close)
    val logo: ImageView = itemView.findViewById(R.id.image_view_logo)
    val layout: LinearLayout = itemView.findViewById(R.id.linear_layout_cell)

    interface FilterViewHolderListener {
        fun onViewClick(position: Int)
    }

    init {
        // The whole cell is clickable, not just the close icon.
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The position is read at tap time, so it stays right after earlier rows are removed.
        listener.onViewClick(adapterPosition)
    }
}
