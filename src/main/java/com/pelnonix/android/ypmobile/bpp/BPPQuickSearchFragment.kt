/*
 * Shows a row of quick-search tiles on the business profile screen: a cheap-gas tile, then
 * Restaurants, Banks, Taxis and More. onCreateView inflates the binding, and setupQuickSearchView
 * then builds the tiles, fills the gas tile from the home session's gas data and spaces the tiles
 * with a computed end margin. Clicks arrive at onClick, which handles views with id
 * search_quicksearch_griditem. onClickActionBaseItem then picks an intent from the view's tag,
 * starts it and, except for More, finishes the host activity. Each tile's listener comes from
 * LogClickListener keyed to this fragment, and that registration is removed in onDestroyView.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.databinding.FragmentQuickSearchBinding
import com.pelnonix.android.ypmobile.intent.MoreNearbyIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.HomeGasGridItem
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class BPPQuickSearchFragment : Fragment(), View.OnClickListener {
    private lateinit var binding: FragmentQuickSearchBinding
    /**
     * Tag given to the gas tile and matched in onClickActionBaseItem.
     */
    private val FIND_CHEAP_GAS = "Cheap Gas"

    companion object {
        fun newInstance(): BPPQuickSearchFragment =
            BPPQuickSearchFragment()
    }


    /**
     * this function will calculate the left over space from the screen width (screen width - 16dp padding = we get usable space)
     * and the result is to check how many how many items are fit in that usable width.
     */
    private fun calculateMarginToAdjustItemSpacing(quickSearchItemWidth: Int, childCount: Int): Int {
        // Worked example with a 720px screen and density 2, so the item is 140px and the padding
        // 32px: 720-32=688, minus 70 gives 618, and 618/140 gives 4 per row. With 5 children,
        // (720-70)%140=90, and 90/4 gives a 22px margin.
        val spaceLeftOverForItems = ViewUtil.getScreenWidth() - ViewUtil.convertDp(16, requireActivity())
        val spaceLeftOverAfterFittingFirstItem = spaceLeftOverForItems - quickSearchItemWidth / 2
        val countOfQuickSearchItemsThatCanFitInOneRow = (spaceLeftOverAfterFittingFirstItem).div(quickSearchItemWidth)
        // When there are fewer children than fit in a row, no margin is added.
        return if (childCount >= countOfQuickSearchItemsThatCanFitInOneRow) {
            val spaceWillBeLeftOverAfterFitting = ViewUtil.getScreenWidth() - quickSearchItemWidth / 2
            val x = spaceWillBeLeftOverAfterFitting % quickSearchItemWidth
            val y = x / countOfQuickSearchItemsThatCanFitInOneRow
            y
        } else {
            return 0
        }
    }

    /**
     * Sends the user to a search based on the clicked tile. All branches except More then finish
     * the host activity.
     */
    private fun onClickActionBaseItem(view: View) {
        var intent: Intent? = null
        // The tag must be a String or the cast throws. Text other than the gas constant or the
        // localized More label is used as the search term.
        when (val text = view.tag as String) {
            FIND_CHEAP_GAS -> {
                intent = SRPIntent(requireActivity())
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.setSrpTypeGas()
                intent.setBottomSheetExpanded()
                intent.setBackEnabled(true)
                intent.setSearchTerm(getString(R.string.gas_stations))
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivityWithLocCheck(intent)
            }
            getString(R.string.more) -> {
                intent = MoreNearbyIntent(requireActivity())
                startActivityWithLocCheck(intent)
                // Returning here skips the finish() call below, so the host stays open under the
                // More screen.
                return
            }
            else -> {
                intent = SRPIntent(requireActivity())
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.setLoggingProp7("bpp_search_term")
                // Fixed logging values that mark the search as coming from this screen.
                intent.setLoggingSearchTypeId("78")
                intent.setSearchTerm(text)
                intent.setBottomSheetExpanded()
                // Only the localized Restaurants text gets the action-base flag.
                if (text == getString(R.string.restaurants)) {
                    intent.setActionBaseBtnClicked("")
                }
                intent.setBackEnabled(true)
                intent.clearFilters(true)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivityWithLocCheck(intent)
            }
        }
        (context as Activity).finish()
    }


    private fun setupGasPrice(gasItem: HomeGasGridItem?, linearLayoutContainer: ViewGroup) {
        // The first HomeGasGridItem in the container replaces the argument. If the container has
        // none, the argument is used, and null means nothing is done.
        var gasItem = gasItem
        for (i in 0 until linearLayoutContainer.childCount) {
            if (linearLayoutContainer.getChildAt(i) is HomeGasGridItem) {
                gasItem = linearLayoutContainer.getChildAt(i) as HomeGasGridItem
                break
            }
        }
        if (gasItem == null) return

        // These placeholders stay in place when there is no gas data or no station qualifies.
        gasItem.setStationName("- - -")
        gasItem.setStationPrice(-1.0)
        val home = Data.homeSession()
        val gas = home.gas
        var gs: GasStation? = null
        if (gas != null && gas.gasRankings != null) {
            val gl = Data.userSettings().gasGrade().get()
            if (gas.gasStations != null) {
                for (t in gas.gasStations) {
                    // Picks the first station, in list order, whose price for the user's selected
                    // grade is above 0 and no more than the best cutoff. For example, with a 3.10
                    // cutoff and prices 0, 3.25, 3.05, the 3.05 station is chosen.
                    if (t.getPrice(gl) <= gas.gasRankings.getBestCutoff(gl) && t.getPrice(gl) > 0) {
                        gs = t
                        break
                    }
                }
            }
            if (gs == null) return
            gasItem.setStationName(UIUtil.formatGasStationDisplayName(gs))
            gasItem.setStationPrice(gs.getPrice(gl))
        }
    }

    private fun setupQuickSearchView() {
        // Clearing first keeps a rebuild from adding duplicate tiles.
        binding.bppQuicksearchContent.removeAllViews()
        //<editor-fold desc="Create Cheap Gas Item">
        val gasItem = HomeGasGridItem(activity)
        gasItem.tag = FIND_CHEAP_GAS
        gasItem.id = R.id.search_quicksearch_griditem
        // The id makes onClick send this tile to onClickActionBaseItem.
        gasItem.setOnClickListener(LogClickListener[this])
        gasItem.setBlackNumber(true)
        binding.bppQuicksearchContent.addView(gasItem)
        // gas price into the view if we have it
        setupGasPrice(gasItem, binding.bppQuicksearchContent)
        val logCheapGasBundle = Bundle()
        logCheapGasBundle.putString("type", "gas")
        // Stores the logging bundle under the tag_log key, apart from the plain tag used for
        // routing.
        gasItem.setTag(R.id.tag_log, logCheapGasBundle)

        //</editor-fold>
        binding.bppQuicksearchContent.addView(QuickSearchGridItem.QuickGridItemBuilder(requireActivity(),
                getString(R.string.restaurants),
                R.drawable.ic_qs_restaurants, 5).logString("restaurant")
                .savedItem(true)
                .listener(LogClickListener[this])
                .build())
        binding.bppQuicksearchContent.addView(QuickSearchGridItem.QuickGridItemBuilder(requireActivity(),
                getString(R.string.banks),
                R.drawable.ic_qs_banks, 5).logString("bank")
                .savedItem(true)
                .listener(LogClickListener[this])
                .build())
        binding.bppQuicksearchContent.addView(QuickSearchGridItem.QuickGridItemBuilder(requireActivity(),
                getString(R.string.taxis),
                R.drawable.ic_qs_taxi, 5).logString("taxis")
                .savedItem(true)
                .listener(LogClickListener[this])
                .build())

        binding.bppQuicksearchContent.addView(QuickSearchGridItem.QuickGridItemBuilder(requireActivity(),
                getString(R.string.more),
                R.drawable.ic_qs_more, 5).logString("more")
                .savedItem(true)
                .listener(LogClickListener[this])
                .build())
        // childCount is 5 here: the gas tile plus four builder tiles, since the container was just
        // cleared.
        val quickSearchItemWidth = ViewUtil.convertDp(70, requireActivity())
        val childCount = binding.bppQuicksearchContent.getChildCount()
        val margin = calculateMarginToAdjustItemSpacing(quickSearchItemWidth, childCount)
        for (i in 0 until binding.bppQuicksearchContent.childCount) {
            val child = binding.bppQuicksearchContent.getChildAt(i)
            if (child is QuickSearchGridItem) {
                child.layoutParams.width = quickSearchItemWidth
                // The layout params must be MarginLayoutParams for the cast to succeed; a zero
                // margin leaves them as they are.
                if (margin > 0) {
                    val layoutParams = child.layoutParams
                    (layoutParams as ViewGroup.MarginLayoutParams).setMarginEnd(margin)
                }
            }
        }
    }

    private fun startActivityWithLocCheck(intent: Intent) {
        startActivity(intent)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Views with any other id are ignored.
            R.id.search_quicksearch_griditem -> onClickActionBaseItem(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a BPPActivity, or this cast throws.
        val vm: BPPViewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val b = vm.business
        val args = Bundle()
        args.putParcelable("business", b)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The binding must be set before setupQuickSearchView runs, because that method reads it.
        binding = FragmentQuickSearchBinding.inflate(layoutInflater)
        setupQuickSearchView()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops this fragment's click-listener registration when its views are destroyed.
        LogClickListener.remove(this)
    }
}
