package com.pelnonix.android.ypmobile.me

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.FavoriteCategory

// Adapter for Mybook Category cards
class UserMybookCategoryAdapter(private val mContext: Context,  private var mOnCategoryItemClickedListener: OnCategoryItemClickedListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Empty until setData is called, so the list shows no rows before then.
     */
    private var mCategoriesList: MutableList<FavoriteCategory> = ArrayList()


    interface OnCategoryItemClickedListener {
        fun onCategoryClickedListener(category: FavoriteCategory)
    }


    inner class MyBookCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val myBookCategoryName: TextView = view.findViewById(R.id.category_name)
    }

    private fun inflateView(viewGroup: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false)
    }

    /* Description: Returns number of items in the data-set
    * Return: No of items in the list
    * */
    override fun getItemCount(): Int {
        return mCategoriesList.size
    }

    /* Description: onBindViewHolder is called by the RecyclerView to display the data.
    * Parameters: holder :  ViewHolder which should be updated
    *             position : Position in adapter's data-set to update holder object
    * Return: nothing
    * */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category: FavoriteCategory = mCategoriesList[position]

        (holder as MyBookCategoryViewHolder).let {
            // Label is name plus count in parentheses, e.g. name "Food" with count 3 shows "Food
            // (3)".
            it.myBookCategoryName.text = "${category.name} (${category.count})"
        }
        holder.itemView.setOnClickListener {
            // Each bind replaces the row's click listener, so a click reports the category last
            // bound to that row.
            mOnCategoryItemClickedListener.onCategoryClickedListener(category)
        }
    }

    /* Description: View creator for adapter
    * Return: a new MyBookCategoryViewHolder
    * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyBookCategoryViewHolder(inflateView( parent, R.layout.view_mybook_category_item))
    }

    fun setData(categoriesList: MutableList<FavoriteCategory>) {
        // Keeps the caller's list itself rather than a copy, so later changes by the caller show
        // up only after another notify.
        mCategoriesList = categoriesList
        notifyDataSetChanged()
    }
}
