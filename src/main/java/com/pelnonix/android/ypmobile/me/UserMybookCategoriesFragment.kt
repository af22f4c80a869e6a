/*
 * A bottom sheet that lists favorite categories passed in its arguments and reports the tapped one
 * to the host Activity before closing. newInstance stores the list, onCreateView builds the
 * adapter and list, and onViewCreated filters the categories and hands them to the adapter. A tap
 * in the adapter calls onCategoryClickedListener, which calls the host's
 * OnCategorySelectedListener. The host must implement that interface, or attaching fails.
 */
package com.pelnonix.android.ypmobile.me

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.databinding.ViewMybookCategoriesBinding

class UserMybookCategoriesFragment : BottomSheetDialogFragment(),
    UserMybookCategoryAdapter.OnCategoryItemClickedListener {
    // region Member variable
    private var mCategoryAdapter: UserMybookCategoryAdapter? = null
    private lateinit var binding: ViewMybookCategoriesBinding
    private var onCategorySelectedListener: OnCategorySelectedListener? = null

    //endregion
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The listener is taken from the attach Context, so only the host Activity can receive
            // selections. Any other host fails here with a ClassCastException carrying an
            // explanatory message.
            onCategorySelectedListener = context as OnCategorySelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("UserMybookActivity must implement OnCategorySelectedListener")
        }
    }

    /**
     * The host is notified first, and the sheet closes afterwards.
     */
    override fun onCategoryClickedListener(category: FavoriteCategory) {
        onCategorySelectedListener?.onCategorySelected(category)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The adapter is created here, before onViewCreated fills it, because onViewCreated
        // assumes it is non-null.
        binding = ViewMybookCategoriesBinding.inflate(layoutInflater)

        mCategoryAdapter = UserMybookCategoryAdapter(requireActivity(), this)
        binding.mybookCategoriesList.adapter = mCategoryAdapter
        binding.mybookCategoriesList.layoutManager = LinearLayoutManager(activity)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        bundle?.let {
            if (it.containsKey("categories_data")) {

                val categories = it.getParcelableArrayList<FavoriteCategory>(
                    "categories_data"
                )

                if (categories != null && categories.size > 0) {

                    val filteredCategories = ArrayList<FavoriteCategory>()
                    for (category in categories) {
                        // Categories without a name, with a count of zero or less, or named
                        // Coupons are dropped. If the list is missing or empty, the adapter is
                        // never given any data.
                        if (category.name != null && category.count > 0 && category.name != "Coupons") {
                            filteredCategories.add(category)
                        }
                    }

                    mCategoryAdapter!!.setData(filteredCategories)
                }
            }
        }
        binding.categoryTitleCancel.setOnClickListener {
            dismiss()
        }
    }

    interface OnCategorySelectedListener {
        fun onCategorySelected(category: FavoriteCategory)
    }

    companion object {
        /**
         * Stores the list under the same key that onViewCreated reads back.
         */
        fun newInstance(categoryList: ArrayList<FavoriteCategory>): UserMybookCategoriesFragment {
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                "categories_data", categoryList
            )
            val userMybookCategoriesFragment =
                UserMybookCategoriesFragment()
            userMybookCategoriesFragment.setArguments(bundle)
            return userMybookCategoriesFragment
        }
    }
}
