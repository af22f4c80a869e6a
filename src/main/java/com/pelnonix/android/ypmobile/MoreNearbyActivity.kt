/*
 * Shows a list of nearby category names, taken either from the JSON passed in the launching intent
 * or from the bundled "morenearby.txt" asset. Tapping an item either drills into a nested category
 * or starts a results search. The activity answers the adapter calls itself, and the inner
 * ListAdapter forwards each call to it. Loading runs task 0 (read the asset) and then task 1,
 * which fills m_list and m_map and notifies the list's observer; a search runs task 2, which makes
 * sure a session location exists, and then task 3, which starts the results screen. When any child
 * screen returns RESULT_OK, this screen also finishes with RESULT_OK, so a stack of nested screens
 * closes together.
 */
package com.pelnonix.android.ypmobile

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListAdapter
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.OpenAssetTask
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.databinding.ActivityMorenearbyBinding
import com.pelnonix.android.ypmobile.intent.MoreNearbyIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.view.MoreNearbyListItem
import org.json.JSONObject

class MoreNearbyActivity : YPContainerActivity(), SelfTask.Callback, AdapterView.OnItemClickListener {
    private lateinit var binding: ActivityMorenearbyBinding
    /**
     * The row order: sorted JSON keys, plus a trailing "All <categoryName>" entry when a name was
     * given. Null until task 1 succeeds.
     */
    private var m_list: List<String>? = null
    /**
     * Maps keys to their non-null JSON values. Keys whose value is JSON null appear in m_list but
     * not here, so lookups for them return null.
     */
    private var m_map: Map<String, Any>? = null
    /**
     * Holds only one observer; each registration replaces the one before.
     */
    private var m_observer: DataSetObserver? = null

    fun areAllItemsEnabled(): Boolean {
        return true
    }

    fun getCount(): Int {
        // Before the categories load, the list has zero rows.
        return if (m_list == null) 0 else m_list!!.size
    }

    fun getItem(position: Int): Any {
        // Throws if m_list is still null; the list only asks for items while getCount is above
        // zero.
        return m_list!![position]
    }

    fun getItemId(position: Int): Long {
        return 0
    }

    fun getItemViewType(position: Int): Int {
        return 0
    }

    fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when there is one; otherwise it builds a full-width row 48dp
        // high, converted to pixels for this screen.
        val item = convertView as MoreNearbyListItem? ?: MoreNearbyListItem(this).apply {
            id = R.id.morenearby_listitem
            layoutParams = AbsListView.LayoutParams(0, 0).apply {
                width = AbsListView.LayoutParams.MATCH_PARENT
                height = ViewUtil.convertDp(48, this@MoreNearbyActivity)
            }
        }
        val key = getItem(position) as String
        // Null for JSON-null keys and for the appended "All ..." row, since neither has an entry
        // in m_map.
        val value = m_map!![key]
        item.setText(key)
        // Entries holding a nested JSON object lead to a sub-list
        item.setArrowVisible(value is JSONObject)
        // The key is stored on the row so onItemClick reads it from the view rather than by
        // position.
        item.tag = key
        return item
    }

    fun getViewTypeCount(): Int {
        return 1
    }

    fun hasStableIds(): Boolean {
        return false
    }

    fun isEmpty(): Boolean {
        return m_list == null || m_list!!.isEmpty()
    }

    fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // These request codes match the ones onItemClick passes: 0 for a nested list, 1 for a
        // business search, 2 for gas prices.
        when (requestCode) {
            0 -> onActivityResultMoreNearby(resultCode, data)
            1 -> onActivityResultBusinessSRP(resultCode, data)
            2 -> onActivityResultGasSRP(resultCode, data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMorenearbyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.decorView.let { ViewUtil.addOnClickListeners(it, LogClickListener[this]) }
        val categoryName = intent.getStringExtra("categoryName")
        val categoryData = intent.getStringExtra("categoryData")
        // When categoryData is given, it is parsed straight away and categoryName is passed as the
        // extra argument that adds the "All ..." row. Otherwise the top-level asset is loaded,
        // with no "All" row.
        if (categoryData != null) {
            execUI(1, categoryData, categoryName)
        } else {
            execBG(0, "morenearby.txt")
        }
        binding.morenearbyList.onItemClickListener = LogClickListener[this]
        binding.morenearbyList.adapter = MoreNearbyListAdapter()
    }

    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ) {
        // The checks run in order: a nested object first, then "Gas Prices", then a key starting
        // with "All ", then everything else.
        val key = view.tag as String
        val value = m_map!![key]
        if (value is JSONObject) {
            // Opens another instance of this screen on the nested object, with request code 0.
            startActivityForResult(MoreNearbyIntent(this).apply { setData(key, value) }, 0)
        } else if ("Gas Prices" == key) {
            // Task 2 receives the intent and request code and hands both on to task 3. Here the
            // request code is 2, so the result reaches onActivityResultGasSRP.
            execBG(
                2, SRPIntent(this).apply {
                    setSrpTypeGas()
                    setBackEnabled(true)
                },
                2
            )
        } else if ("All ".regionMatches(0, key, 0, "All ".length)) {
            execBG(
                2, SRPIntent(this).apply {
                    setLoggingProp7("more_nearby_search_term")
                    setLoggingSearchTypeId("85")
                    setSearchCategory(key)
                    setBackEnabled(true)
                },
                1
            )
        } else {
            execBG(
                2, SRPIntent(this).apply {
                    val searchTerm = key
                    // A key with a JSON-null value becomes a free-text search. Any other value
                    // that is not an object turns the key into the category "All <key>".
                    if (value == null) {
                        setLoggingProp7("more_nearby_search_term")
                        setLoggingSearchTypeId("85")
                        setSearchTerm(searchTerm.toString())
                    } else {
                        setLoggingProp7("more_nearby_search_term")
                        setLoggingSearchTypeId("85")
                        setSearchCategory("All $searchTerm".toString())
                    }
                    setBackEnabled(true)
                }, 1
            )
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                startActivity(SearchIntent(this))
                return true
            }

            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar!!
        toolbar.title = getString(R.string.more_nearby)
        enableToolbarBackButton()
        val categoryName = intent.getStringExtra("categoryName")
        // A non-empty categoryName replaces the default "More Nearby" title.
        if (!categoryName.isNullOrEmpty()) {
            toolbar.title = categoryName
        }
    }

    fun registerDataSetObserver(observer: DataSetObserver) {
        m_observer = observer
    }

    // 0: load asset, 1: parse categories, 2: ensure a location, 3: start activity for result
    override fun runTask(
        taskId: Int,
        vararg args: Any?
    ) {
        when (taskId) {
            0 -> runTaskLoadCategories(*args)
            1 -> runTaskUpdateCategories(*args)
            2 -> runTaskVerifyLocation(*args)
            3 -> runTaskStartActivityForResult(*args)
        }
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        // Clears the observer whatever argument is passed.
        m_observer = null
    }

    /**
     * A RESULT_OK closes this screen with RESULT_OK too. Any other result leaves it open.
     */
    private fun onActivityResultBusinessSRP(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun onActivityResultGasSRP(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Passes the child's success upward so every parent screen also closes.
     */
    private fun onActivityResultMoreNearby(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun runTaskLoadCategories(vararg args: Any?) {
        try {
            val task = OpenAssetTask(this, args[0] as String)
            // Decodes the asset as UTF-8 and passes only the text, so no "All" row is added at the
            // top level. Any failure is printed and leaves the list empty.
            execUI(1, String(task.execute()!!, charset("UTF-8")))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun runTaskStartActivityForResult(vararg args: Any?) {
        // args[0] must be an Intent and args[1] an Int request code.
        startActivityForResult(args[0] as Intent, (args[1] as Int))
    }

    private fun runTaskUpdateCategories(vararg args: Any?) {
        try {
            val json = JSONObject(args[0] as String)
            val stringObjectHashMap = HashMap<String, Any>()
            val list = ArrayList<String>()
            // For an empty object, org.json returns null here. The exception that follows is
            // caught, and the previous list stays in place.
            val names = json.names()
            for (i in 0 until names.length()) {
                val name = names.getString(i)
                val value = json.get(name)
                list.add(name)
                if (JSONObject.NULL !== value) {
                    stringObjectHashMap[name] = value
                }
            }
            // Sorting happens before the append, so "All ..." always stays last. For example, keys
            // Pizza and Bars under the name "Food" give Bars, Pizza, All Food.
            list.sort()
            if (args.size > 1) {
                list.add("All " + args[1])
            }
            // Both fields are set before the observer is told to refresh, so the list never sees
            // one without the other.
            m_map = stringObjectHashMap
            m_list = list
            m_observer?.onChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun runTaskVerifyLocation(vararg args: Any?) {
        try {
            // Only prompts for a location when the session has none; otherwise it goes straight to
            // task 3.
            if (Data.appSession().location == null) {
                val task = ActivityResultTask(this)
                val searchIntent = SearchIntent(this)
                searchIntent.setSearchTypeLocation()
                task.setIntent(searchIntent)
                val build = task.execute()
                // -1 is Activity.RESULT_OK. Any other result abandons the search without starting
                // the results screen.
                if (build.code != -1) {
                    return
                }
                val data = build.data ?: return
                // The location picked in the search screen is stored in the session for later
                // searches.
                Data.appSession().location =
                    data.getParcelableExtra<Parcelable>("location")!! as Location
            }
            // Forwards the same intent and request code to task 3.
            execUI(3, *args)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object

    /**
     * The list's adapter. The activity answers every call, since on this SDK an Activity cannot
     * itself implement Adapter (both declare getAutofillOptions with different types).
     */
    private inner class MoreNearbyListAdapter : ListAdapter {
        override fun areAllItemsEnabled() = this@MoreNearbyActivity.areAllItemsEnabled()
        override fun isEnabled(position: Int) = this@MoreNearbyActivity.isEnabled(position)
        override fun registerDataSetObserver(observer: DataSetObserver) = this@MoreNearbyActivity.registerDataSetObserver(observer)
        override fun unregisterDataSetObserver(observer: DataSetObserver) = this@MoreNearbyActivity.unregisterDataSetObserver(observer)
        override fun getCount() = this@MoreNearbyActivity.getCount()
        override fun getItem(position: Int) = this@MoreNearbyActivity.getItem(position)
        override fun getItemId(position: Int) = this@MoreNearbyActivity.getItemId(position)
        override fun hasStableIds() = this@MoreNearbyActivity.hasStableIds()
        override fun getView(position: Int, view: View?, parent: ViewGroup) = this@MoreNearbyActivity.getView(position, view, parent)
        override fun getItemViewType(position: Int) = this@MoreNearbyActivity.getItemViewType(position)
        override fun getViewTypeCount() = this@MoreNearbyActivity.getViewTypeCount()
        override fun isEmpty() = this@MoreNearbyActivity.isEmpty()
    }
}
