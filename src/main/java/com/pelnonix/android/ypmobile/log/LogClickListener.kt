/*
 * Wraps a host object (an Activity, Fragment, View or any listener) in one listener that
 * implements seven Android click and check interfaces. Each callback first broadcasts a
 * VIEW_ONCLICK, VIEW_ONLONGCLICK or DIALOG_ONCLICK Intent through LocalBroadcast. For view events
 * that Intent carries the view id and the Bundle stored under the R.id.tag_log tag. The callback
 * then forwards to the host's own handler for the same interface, if the host implements it.
 * Instances come only from get, which keeps one per host in a weak map. The radio callback keeps
 * the last logged id so that repeat notifications for the same button are dropped.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.pelnonix.android.app.LocalBroadcast
import com.pelnonix.android.ypmobile.R
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The constructor is private; get is the only way to obtain an instance, which is what gives one
 * listener per host.
 */
class LogClickListener private constructor(
        context: Any)
: View.OnClickListener,
        View.OnLongClickListener,
        DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Stays null when the host is not a Context, Fragment or View; then nothing is broadcast and
     * callbacks only forward.
     */
    private var m_context: Context? = null
    /**
     * Each delegate is set only when the host implements that interface; when it is null the
     * callback ends after logging.
     */
    private var m_click: View.OnClickListener? = null
    private var m_longClick: View.OnLongClickListener? = null
    private var m_dialogClick: DialogInterface.OnClickListener? = null
    private var m_itemClick: AdapterView.OnItemClickListener? = null
    private var m_itemLongClick: AdapterView.OnItemLongClickListener? = null
    private var m_checkChange: CompoundButton.OnCheckedChangeListener? = null
    private var m_radioChange: RadioGroup.OnCheckedChangeListener? = null
    /**
     * The id of the radio button last logged; it starts at 0 and is shared by every RadioGroup
     * this listener is attached to.
     */
    private var m_lastCheckedId: Int = 0

    init {
        if (context is Context) {
            m_context = context
        }
        // A Fragment's activity is read once, here, so a Fragment not yet attached leaves
        // m_context null for the whole life of this listener.
        if (context is Fragment) {
            m_context = context.activity
        }
        if (context is View) {
            m_context = context.context
        }
        // These checks are independent, so a host implementing several interfaces fills several
        // delegate slots at once.
        if (context is View.OnClickListener) {
            m_click = context
        }
        if (context is View.OnLongClickListener) {
            m_longClick = context
        }
        if (context is DialogInterface.OnClickListener) {
            m_dialogClick = context
        }
        if (context is AdapterView.OnItemClickListener) {
            m_itemClick = context
        }
        if (context is AdapterView.OnItemLongClickListener) {
            m_itemLongClick = context
        }
        if (context is CompoundButton.OnCheckedChangeListener) {
            m_checkChange = context
        }
        if (context is RadioGroup.OnCheckedChangeListener) {
            m_radioChange = context
        }
    }

    /**
     * Runs on both checking and unchecking, and both are broadcast as a click with the same id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        //View is clicked.
        if (null != m_context) {
            // The tag under R.id.tag_log must be a Bundle or absent; any other type fails this
            // cast.
            var data = buttonView.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK")
            intent.putExtra("id", buttonView.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        if (null != m_checkChange) {
            (m_checkChange as CompoundButton.OnCheckedChangeListener).onCheckedChanged(buttonView, isChecked)
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val checked = group.findViewById<View>(checkedId)
        // When the group is cleared checkedId is -1, no view is found and the method returns; an
        // unchecked target also returns, so only a newly checked button goes on.
        if (checked !is Checkable || !checked.isChecked) {
            return
        }
        //Still checked on the last item.
        if (checkedId == m_lastCheckedId) {
            return
        }
        // Set before broadcasting, so switching from A to B and back to A logs three times, but A
        // followed by A logs once.
        m_lastCheckedId = checkedId

        //View is clicked.
        if (null != m_context) {
            var data = checked.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK")
            intent.putExtra("id", checked.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        if (null != m_radioChange) {
            (m_radioChange as RadioGroup.OnCheckedChangeListener).onCheckedChanged(group, checkedId)
        }
    }

    /**
     * Dialogs have no view id, so the dialog's class name stands in as "id" and the pressed button
     * or item index goes in "which".
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        //View is clicked.
        if (null != m_context) {
            val intent = Intent("com.pelnonix.android.ypmobile.DIALOG_ONCLICK")
            intent.putExtra("id", dialog.javaClass.name)
            intent.putExtra("which", which)
            LocalBroadcast.send(m_context, intent)
        }

        if (null != m_dialogClick) {
            (m_dialogClick as DialogInterface.OnClickListener).onClick(dialog, which)
        }
    }

    override fun onClick(v: View) {
        //View is clicked.
        if (null != m_context) {
            var data = v.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK")
            intent.putExtra("id", v.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        if (null != m_click) {
            (m_click as View.OnClickListener).onClick(v)
        }
    }

    /**
     * Only the row view's id and tag are logged; the position and row id are passed to the host
     * but not broadcast.
     */
    override fun onItemClick(a: AdapterView<*>?, v: View, p: Int, l: Long) {
        //View is clicked.
        if (null != m_context) {
            var data = v.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONCLICK")
            intent.putExtra("id", v.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        if (null != m_itemClick) {
            (m_itemClick as AdapterView.OnItemClickListener).onItemClick(a, v, p, l)
        }
    }

    override fun onItemLongClick(a: AdapterView<*>?, v: View, p: Int, l: Long): Boolean {
        //View is long clicked.
        if (null != m_context) {
            var data = v.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONLONGCLICK")
            intent.putExtra("id", v.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        // When the host has no long-click handler this returns false, so the long click is not
        // consumed and normal handling goes on.
        return if (null != m_itemLongClick) {
            (m_itemLongClick as AdapterView.OnItemLongClickListener).onItemLongClick(a, v, p, l)
        } else false
    }

    override fun onLongClick(v: View): Boolean {
        //View is long clicked.
        if (null != m_context) {
            var data = v.getTag(R.id.tag_log) as Bundle?
            val intent = Intent("com.pelnonix.android.ypmobile.VIEW_ONLONGCLICK")
            intent.putExtra("id", v.id)
            intent.putExtra("data", data)
            LocalBroadcast.send(m_context, intent)
        }

        // Returns false when the host has no handler, leaving the long click unconsumed.
        return if (null != m_longClick) {
            (m_longClick as View.OnLongClickListener).onLongClick(v)
        } else false
    }

    companion object {

        /**
         * Holds one listener per host object, matched by equals/hashCode. The map is created on
         * first use. Each listener holds its host, so the map holds the listener weakly too, or
         * the host would never be dropped.
         */
        private var m_listeners: MutableMap<Any, WeakReference<LogClickListener>>? = null

        /**
         * Synchronized on the companion, so concurrent calls for one host cannot build two
         * listeners. The map is keyed weakly by host, so an entry vanishes once the host is
         * collected. If the listener itself was collected because no view held it, a new one is
         * made, and its m_lastCheckedId starts again at 0.
         */
        @JvmStatic
        @Synchronized
        operator fun get(context: Any): LogClickListener {
            if (null == m_listeners) {
                m_listeners = WeakHashMap()
            }
            var listener: LogClickListener? = m_listeners!![context]?.get()
            if (null == listener) {
                listener = LogClickListener(context)
                m_listeners!![context] = WeakReference(listener)
            }

            return listener
        }

        @JvmStatic
        @Synchronized
        fun remove(context: Any) {
            if (null != m_listeners) {
                m_listeners!!.remove(context)
            }
        }
    }
}
