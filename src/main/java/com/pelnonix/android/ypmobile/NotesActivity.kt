/*
 * Shows the notes kept for the business passed in the intent under "business", and lets the user
 * add, edit and delete them in place in a list. The activity answers every adapter call itself
 * through NotesListAdapter: getCount and getItemViewType combine m_list, the add and edit flags
 * and the pending entries held by Data.notesSession() into seven row kinds, and a separate getView
 * helper builds each kind. Work is started with execBG, execUI or execUIDelayed, each carrying a
 * task number that runTask dispatches. Add, edit and delete first mark a pending entry in the
 * session, call the server, refetch the list and store it back in the session. When the session
 * reports "notes", onSessionChanged rebuilds m_list, and pending changes only redraw.
 * AnimationStore measures height changes ahead of time, and a row applies them when it is next
 * bound.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.data.session.NotesSession
import com.pelnonix.android.ypmobile.dialog.DeleteNoteDialog
import com.pelnonix.android.ypmobile.dialog.MyBookAddBusinessNoteDialog
import com.pelnonix.android.ypmobile.dialog.RemoveNoteDialog
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.YPCST
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesGetTask
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.view.NotesAddListItem
import com.pelnonix.android.ypmobile.view.NotesListItem
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

import java.io.File
import java.util.UUID

/**
 * Acts as the click, focus, text and swipe listener for its own rows and toolbar, and as a
 * listener on the notes session, so all of these events end up in this one object's state.
 */
class NotesActivity : YPContainerActivity(), View.OnClickListener, View.OnFocusChangeListener, Session.Listener, TextWatcher, SwipeOptionsView.OnSwipeListener {

    /**
     * Holds the BusinessNote objects in the order of the session's notes array. It is typed Any so
     * it can be written to the saved state as a Parcelable array. When the add row is shown, list
     * position p maps to index p - 1.
     */
    private val m_list = ArrayList<Any>()
    /**
     * A single edit row that the add row and the edit row both reuse. It is created lazily, and
     * only one of the two can be bound at a time.
     */
    private var m_notesAddListItem: NotesAddListItem? = null
    /**
     * Index in m_list of the note being edited, or -1 when no edit is in progress.
     */
    private var m_editingIndex: Int = -1
    /**
     * Mirrors the text of the shared edit field. afterTextChanged and onFocusChange keep it
     * current, and it is used to refill the field when the row is rebound and as the text that
     * gets saved.
     */
    private var m_currentText: String? = null
    /**
     * True while the add row is open for typing. isAddNoteCellActive also counts a pending add
     * from the session.
     */
    private var m_addingNew: Boolean = false
    private val m_ypcst = YPCST(this)
    /**
     * Request id from the most recent page view. logPageView replaces it on each new page, and
     * logClick sends it with list clicks.
     */
    private var m_ypcstListRequestId: String? = null
    /**
     * Copies of the page request id made when the add or edit page was logged, so later add or
     * edit clicks are tied to that page.
     */
    private var m_ypcstAddRequestId: String? = null
    private var m_ypcstEditRequestId: String? = null
    /**
     * Last page name logged. logPageView uses it to skip repeated page views of the same page.
     */
    private var m_ypcstLastPageSent: String? = null

    /**
     * The only data set observer. Calling onChanged on it makes the ListView rebind its rows.
     */
    private var m_observer: DataSetObserver? = null
    /**
     * Stays false until the session first reports "notes". While it is false, getCount adds a
     * trailing loading row.
     */
    private var m_requestFinished: Boolean = false
    private val m_animations = AnimationStore()
    private var mBusiness: Business? = null
    /**
     * Passed with every broadcast about this business's notes or its MyBook state.
     */
    private var mBusinessPosition: Int = 0
    private var mToolbar: Toolbar? = null
    /**
     * Title that setupToolbar hands to reformToolbarTitle. onFocusChange sets the live title view
     * directly instead.
     */
    private var mToolbarTitle: String? = null
    private var mErrorView: TextView? = null
    private var mAddANote: String? = null
    private var mEditNote: String? = null
    /**
     * Read by onPrepareOptionsMenu to color the save item. enableSaveButton updates it.
     */
    private var mSaveButtonEnabled: Boolean = false
    private var m_allowAnimateSwipe: Boolean = false
    /**
     * Holds the dialog task for the add-to-MyBook prompt started in runTaskShowAddToMybookDialog.
     */
    private var m_dialogTask: DialogTask? = null


    /**
     * Builds throwaway row views, measures them at screen width, and stores the start and finish
     * heights of the next add or edit transition as a MyAnimation. The row builders pick these up
     * when they bind the matching row. The edit animation is tied to one note object, so only that
     * note's row plays it.
     */
    private inner class AnimationStore {
        private var m_editingNote: BusinessNote? = null
        internal var addAnimation: MyAnimation? = null
            private set
        private var m_editAnimation: MyAnimation? = null

        /**
         * Measures the view at exactly the screen width with no height limit, so the measured
         * height is the view's natural height. A newly built RelativeLayout first gets
         * match-parent by wrap-content layout params, because it has none of its own.
         */
        private fun measureItem(view: View) {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            if (view is RelativeLayout) {
                val params = ViewGroup.LayoutParams(0, 0)
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.layoutParams = params
            }

            view.measure(widthSpec, heightSpec)
        }

        private fun setEditAnimation(editAnimation: MyAnimation, editingNote: BusinessNote) {
            m_editAnimation = editAnimation
            m_editingNote = editingNote
        }

        /**
         * The check uses identity, not equality. A note object rebuilt from a reloaded list
         * therefore gets null even if it has the same timestamp.
         */
        fun getEditAnimation(note: BusinessNote): MyAnimation? {
            return if (m_editingNote === note) m_editAnimation else null
        }

        /**
         * Measures the same add item twice. The first pass, with its configured line count, gives
         * the finish height. The second pass, forced to one line, gives the start height. The add
         * field therefore grows from one line to its full size.
         */
        fun setAddExpand() {
            val listItem = NotesAddListItem(this@NotesActivity)
            val editField = listItem.noteField
            configureEditTextLines(listItem)

            measureItem(listItem)
            val finishHeight = editField.measuredHeight

            editField.minLines = 1
            measureItem(listItem)
            val startHeight = editField.measuredHeight

            addAnimation = MyAnimation(startHeight, finishHeight)
        }

        /**
         * The start height is the edit field and the finish height is the note shown as plain
         * text. getViewAddPending plays this while the new note waits for the server.
         */
        fun setAddShrink(note: String) {
            val listItem = NotesAddListItem(this@NotesActivity)
            val editField = listItem.noteField
            configureEditTextLines(listItem)

            val textItem = NotesListItem(this@NotesActivity)
            val textField = textItem.noteField
            textItem.setNoteText(note)

            measureItem(listItem)
            measureItem(textItem)
            val startHeight = editField.measuredHeight
            val finishHeight = textField.measuredHeight
            addAnimation = MyAnimation(startHeight, finishHeight)
        }


        /**
         * Goes from the note's plain text height to the edit field height, for the row that
         * onClickNote opens for editing.
         */
        fun setEditExpand(note: BusinessNote) {
            val listItem = NotesListItem(this@NotesActivity)
            val textField = listItem.noteField
            listItem.setData(note)

            val editItem = NotesAddListItem(this@NotesActivity)
            val editField = editItem.noteField
            configureEditTextLines(editItem)

            measureItem(listItem)
            measureItem(editItem)
            val startHeight = textField.measuredHeight
            val finishHeight = editField.measuredHeight
            setEditAnimation(MyAnimation(startHeight, finishHeight), note)
        }

        /**
         * The reverse of setEditExpand, measured with the text just saved. getViewEditingPending
         * plays it on the pending row.
         */
        fun setEditShrink(note: BusinessNote, updatedNote: String) {
            val listItem = NotesAddListItem(this@NotesActivity)
            val editField = listItem.noteField
            configureEditTextLines(listItem)

            val textItem = NotesListItem(this@NotesActivity)
            val textField = textItem.noteField
            textItem.setNoteText(updatedNote)

            measureItem(listItem)
            measureItem(textItem)
            val startHeight = editField.measuredHeight
            val finishHeight = textField.measuredHeight
            setEditAnimation(MyAnimation(startHeight, finishHeight), note)
        }
    }

    /**
     * Times itself from when it is constructed, using the wall clock, instead of from when the
     * Animation starts. A transition prepared before its row is bound therefore resumes where it
     * would already be. For example, if the row binds 100 ms after construction, the height starts
     * one third of the way along and recalculateDuration leaves 200 ms.
     */
    private class MyAnimation(private val m_startHeight: Int, finishHeight: Int) : Animation() {
        private var m_view: View? = null
        /**
         * Negative for shrinking transitions. For example, 300 to 120 gives -180.
         */
        private val m_sizeChange: Int = finishHeight - m_startHeight
        private val m_startTime: Long = System.currentTimeMillis()
        private val m_endTime: Long = m_startTime + DURATION

        init {
            duration = DURATION
        }

        fun setView(view: View) {
            m_view = view
        }

        /**
         * Sets the height from elapsed wall time rather than from interpolatedTime. On the final
         * frame it sets WRAP_CONTENT so the view goes back to its natural size. It does nothing
         * until setView has been called.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val view = m_view ?: return

            view.layoutParams.height = if (interpolatedTime == 1.0f) ViewGroup.LayoutParams.WRAP_CONTENT else getCurrentSize()

            view.requestLayout()
        }

        /**
         * Progress is capped at 1. For example, with a start of 100, a finish of 300 and 150 ms
         * elapsed, progress is 0.5 and the height is 100 + 0.5 * 200 = 200.
         */
        fun getCurrentSize(): Int {
            val now = System.currentTimeMillis()
            var progress = Math.min((now - m_startTime).toFloat() / (m_endTime - m_startTime), 1.0f)

            return m_startHeight + (progress * m_sizeChange).toInt()
        }

        /**
         * Overridden to use the wall clock. The row builders therefore skip any animation whose
         * 300 ms have passed since it was prepared, however long ago it was started.
         */
        override fun hasEnded(): Boolean {
            return System.currentTimeMillis() >= m_endTime
        }

        /**
         * Requires setView to have been called first. It sets the height before startAnimation so
         * the first frame does not jump to the view's natural size.
         */
        fun initializeHeight() {
            m_view!!.layoutParams.height = getCurrentSize()
        }

        /**
         * Clamped at 0, so an animation bound after its window has passed gets a duration of zero
         * rather than a negative one.
         */
        fun recalculateDuration() {
            duration = Math.max(m_endTime - System.currentTimeMillis(), 0L)
        }

        companion object {
            private val DURATION = 300L
        }
    }

    /**
     * Fires for whichever note is open in the shared edit field, keeping the saved text and the
     * save button state in step with what is typed.
     */
    override fun afterTextChanged(s: Editable) {
        m_currentText = s.toString()
        enableSaveButton(m_currentText)
    }

    fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Counts the notes, plus one for the add row when it is active, plus one for the loading row
     * until the first fetch finishes. For example, 3 notes while adding and still loading gives 5.
     */
    fun getCount(): Int {
        var size = m_list.size

        if (isAddNoteCellActive) {
            ++size
        }

        if (!m_requestFinished) {
            ++size
        }

        return size
    }

    fun getItem(position: Int): Any? {
        return null
    }

    fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Maps a position to a row kind: 0 is the add field, 1 a pending add, 2 the note being edited,
     * 3 a note with a pending edit, 4 a note with a pending delete, 5 a plain note, and 6 the
     * loading row. Position 0 belongs to the add row when it is active, and later positions shift
     * down by one. For example, while adding with two notes and still loading, positions 0 to 3
     * give 0, 5, 5, 6.
     */
    fun getItemViewType(position: Int): Int {
        var pos = position

        if (isAddNoteCellActive) {
            if (pos == 0) {
                // The add row is active without m_addingNew only because the session still holds a
                // pending add, so it shows as pending.
                return if (m_addingNew) 0 else 1
            }

            --pos
        }

        if (pos < m_list.size) {
            if (isEditNoteCellActive(pos)) {
                // The row at m_editingIndex is the live editor. Any other note reaching this point
                // has a pending edit in the session and shows that text. An edit is checked before
                // a pending delete.
                return if (pos == m_editingIndex) 2 else 3
            }

            return if (isDeleteNoteCellActive(pos)) 4 else 5
        }

        // Only positions past the notes reach this point, which happens only while the loading row
        // is counted.
        return 6
    }

    /**
     * Recycled views carry their row kind in their tag. A view tagged with a different kind is
     * dropped, so each helper can cast convertView to the type it expects.
     */
    fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val viewType = getItemViewType(position)
        var convertView: View? = view
        var newView: View? = null

        if (convertView != null && convertView.tag != viewType) {
            convertView = null
        }

        when (viewType) {
            0 -> newView = getViewAdd(position, convertView, parent)
            1 -> newView = getViewAddPending(position, convertView, parent)
            2 -> newView = getViewEditing(position, convertView, parent)
            3 -> newView = getViewEditingPending(position, convertView, parent)
            4 -> newView = getViewDeleting(position, convertView, parent)
            5 -> newView = getViewExisting(position, convertView, parent)
            6 -> newView = getViewLoading(position, convertView, parent)
        }

        // getItemViewType only returns 0 to 6, so one branch always assigns newView.
        if (newView!!.tag == null) {
            newView.tag = viewType
        }

        return newView
    }

    /**
     * Hands out the shared edit item, restores m_currentText into it, gives it focus, and attaches
     * any add animation still running. The focus and text listeners are attached when no recycled
     * view is passed in.
     */
    private fun getViewAdd(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesAddListItem?

        if (convertView == null) {
            if (m_notesAddListItem == null) {
                m_notesAddListItem = NotesAddListItem(this@NotesActivity)
            }

            convertView = m_notesAddListItem

            val editText = convertView!!.noteField

            editText.onFocusChangeListener = this
            editText.addTextChangedListener(this)
        }

        // This id is how runTaskRequestFocus finds the add row through findViewById.
        convertView.id = R.id.notes_add_listitem
        convertView.visibility = View.VISIBLE
        // A new note has nothing to delete, so the delete button that the edit row shows is hidden
        // here.
        convertView.deleteButton.visibility = View.GONE

        val editText = convertView.noteField
        // onFocusChange reads this tag to choose the toolbar title and the page view to log.
        editText.tag = "add"

        // Setting text that is already there would fire the text watcher again and move the cursor
        // on every rebind. The guard limits setText to real differences.
        if (!isEditTextEquals(editText, m_currentText)) {
            editText.setText(m_currentText)
            editText.setSelection(editText.length())
        }

        editText.requestFocus()
        editText.clearAnimation()

        configureEditTextLines(convertView)

        // Attached only while its 300 ms window is still open, so a later rebind does not replay a
        // finished transition.
        val anim = m_animations.addAnimation
        if (anim != null && !anim.hasEnded()) {
            anim.setView(editText)
            anim.initializeHeight()
            anim.recalculateDuration()
            editText.startAnimation(anim)
        }

        return convertView
    }


    /**
     * Shows the text of the session's pending add, with a spinner and swipe options turned off,
     * until runTaskAddRequest clears the pending add in its finally block.
     */
    private fun getViewAddPending(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesListItem?

        if (convertView == null) {
            convertView = NotesListItem(this@NotesActivity)
            convertView.setPendingSpinner(true)
            convertView.setShadowEnabled(false)
            convertView.setOptionsEnabled(false)
        }

        convertView.setNoteText(Data.notesSession().pendingAddNote)

        val nvTextView = convertView.noteField

        nvTextView.clearAnimation()

        val anim = m_animations.addAnimation
        if (anim != null && !anim.hasEnded()) {
            anim.setView(nvTextView)
            anim.initializeHeight()
            anim.recalculateDuration()
            nvTextView.startAnimation(anim)
        }

        return convertView
    }

    /**
     * A note whose key is pending delete. It is shown with a spinner and no swipe options until
     * the delete request finishes.
     */
    private fun getViewDeleting(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesListItem?

        if (convertView == null) {
            convertView = NotesListItem(this@NotesActivity)
            convertView.setPendingSpinner(true)
            convertView.setShadowEnabled(false)
            convertView.setOptionsEnabled(false)
        }

        val rPos = if (isAddNoteCellActive) position - 1 else position
        val note = m_list[rPos] as BusinessNote

        convertView.setData(note)

        return convertView
    }

    /**
     * Reuses the same shared edit item as the add row, filled with m_currentText rather than the
     * note's stored text, so typing survives a rebind.
     */
    private fun getViewEditing(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesAddListItem?

        if (convertView == null) {
            if (m_notesAddListItem == null) {
                m_notesAddListItem = NotesAddListItem(this@NotesActivity)
            }

            convertView = m_notesAddListItem

            val editText = convertView!!.noteField

            editText.onFocusChangeListener = this
            editText.addTextChangedListener(this)
        }

        val rPos = if (isAddNoteCellActive) position - 1 else position
        val note = m_list[rPos] as BusinessNote

        convertView.id = R.id.notes_edit_listitem
        convertView.visibility = View.VISIBLE

        val deleteButton = convertView.deleteButton

        deleteButton.visibility = View.VISIBLE
        deleteButton.setOnClickListener(this)
        // The delete button carries the note in its tag so the click handler knows which note to
        // remove.
        deleteButton.tag = note

        val editText = convertView.noteField

        editText.tag = "edit"

        if (!isEditTextEquals(editText, m_currentText)) {
            editText.setText(m_currentText)
            editText.setSelection(editText.length())
        }

        editText.requestFocus()
        editText.clearAnimation()

        configureEditTextLines(convertView)

        // Only the note whose edit transition was prepared gets an animation. Other edit rows get
        // null.
        val anim = m_animations.getEditAnimation(note)
        if (anim != null && !anim.hasEnded()) {
            anim.setView(editText)
            anim.initializeHeight()
            anim.recalculateDuration()
            editText.startAnimation(anim)
        }

        return convertView
    }

    /**
     * Shows the text waiting in the session under the note's timestamp key. onClickSave writes it
     * there before the edit request starts.
     */
    private fun getViewEditingPending(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesListItem?

        if (convertView == null) {
            convertView = NotesListItem(this@NotesActivity)
            convertView.setPendingSpinner(true)
            convertView.setShadowEnabled(false)
            convertView.setOptionsEnabled(false)
        }

        val rPos = if (isAddNoteCellActive) position - 1 else position
        val note = m_list[rPos] as BusinessNote
        // The key is the timestamp as a decimal string. Every pending-edit and pending-delete
        // lookup in this activity builds it the same way.
        val key = java.lang.Long.toString(note.timestamp)

        convertView.setNoteText(Data.notesSession().getPendingEditNote(key))

        val nvTextView = convertView.noteField

        nvTextView.clearAnimation()

        val anim = m_animations.getEditAnimation(note)
        if (anim != null && !anim.hasEnded()) {
            anim.setView(nvTextView)
            anim.initializeHeight()
            anim.recalculateDuration()
            nvTextView.startAnimation(anim)
        }

        return convertView
    }

    /**
     * A plain note row that can be swiped to reveal its options.
     */
    private fun getViewExisting(position: Int, view: View?, parent: ViewGroup?): View {
        var convertView = view as NotesListItem?

        if (convertView == null) {
            convertView = NotesListItem(this@NotesActivity)
            convertView.setShadowEnabled(false)
            convertView.setOnSwipeListener(this)
        }

        val rPos = if (isAddNoteCellActive) position - 1 else position
        val note = m_list[rPos] as BusinessNote

        // A recycled row may still have its options open from another note, so they are closed
        // without animation before rebinding.
        if (convertView.isOptionsOpen) {
            convertView.setOptionsOpen(false, false)
        }

        convertView.setData(note)

        // The card and the delete button both carry the note in their tag. onClick sends them to
        // onClickNote or onClickDelete by view id.
        var button: View = convertView.findViewById(R.id.note_card)
        button.setOnClickListener(this)
        button.tag = note
        button = convertView.findViewById(R.id.note_button_delete)
        button.setOnClickListener(this)
        button.tag = note

        return convertView
    }

    /**
     * Any recycled view of kind 6 is already a spinner and is returned as is. A new one is an
     * indeterminate spinner, centered and padded 16 dp above and below.
     */
    private fun getViewLoading(position: Int, view: View?, parent: ViewGroup?): View {
        if (view != null) {
            return view
        }

        val progressSpinner = ProgressBar(this@NotesActivity)
        progressSpinner.isIndeterminate = true

        val progressSpinnerParams = FrameLayout.LayoutParams(0, 0)
        progressSpinnerParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
        progressSpinnerParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        progressSpinnerParams.gravity = Gravity.CENTER

        val vPadding = ViewUtil.convertDp(16, this@NotesActivity)
        val container = FrameLayout(this@NotesActivity)
        container.setPadding(0, vPadding, 0, vPadding)
        container.addView(progressSpinner, progressSpinnerParams)

        return container
    }

    /**
     * Must cover the kinds 0 to 6 that getItemViewType returns.
     */
    fun getViewTypeCount(): Int {
        return 7
    }

    fun hasStableIds(): Boolean {
        return true
    }

    fun isEmpty(): Boolean {
        return getCount() == 0
    }

    /**
     * Also true after the user saves a new note, while the session still holds its pending add, so
     * the top row stays in place as a pending row.
     */
    private val isAddNoteCellActive: Boolean
        get() = m_addingNew || Data.notesSession().pendingAddNote != null

    /**
     * Asks the session whether this note's timestamp key is waiting on a delete request.
     */
    private fun isDeleteNoteCellActive(position: Int): Boolean {
        val note = m_list[position] as BusinessNote
        val key = java.lang.Long.toString(note.timestamp)
        return Data.notesSession().isPendingDeleteNote(key)
    }

    /**
     * The note being edited counts as an edit row before the session is checked. Any note with a
     * pending edit text counts as well.
     */
    private fun isEditNoteCellActive(position: Int): Boolean {
        if (m_editingIndex == position) {
            return true
        }

        val note = m_list[position] as BusinessNote
        val key = java.lang.Long.toString(note.timestamp)
        return Data.notesSession().getPendingEditNote(key) != null
    }

    fun isEnabled(position: Int): Boolean {
        return true
    }

    /**
     * Clicks on list rows and on the toolbar's save and cancel items all arrive here and are sent
     * on by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.note_card -> onClickNote(v)
            R.id.note_button_delete -> onClickDelete(v)
            R.id.note_add_delete -> onClickEditDelete(v)
            R.id.toolbar_right_menu_item -> onClickSave(v)
            R.id.nav_cancel -> onClickCancel(v)
        }
    }

    /**
     * Registers with the session first so no change is missed. It then restores any saved state,
     * builds the views and attaches the adapter. A fresh start also picks add mode and starts the
     * fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Data.notesSession().addListener(this)

        if (savedInstanceState != null) {
            m_addingNew = savedInstanceState.getBoolean("addingNew")
            m_editingIndex = savedInstanceState.getInt("editingIndex")
            m_currentText = savedInstanceState.getString("currentText")
            m_requestFinished = savedInstanceState.getBoolean("requestFinished")
            m_allowAnimateSwipe = savedInstanceState.getBoolean("allowAnimateSwipe")
            m_ypcstListRequestId = savedInstanceState.getString("ypcstListRequestId")
            m_ypcstAddRequestId = savedInstanceState.getString("ypcstAddRequestId")
            m_ypcstEditRequestId = savedInstanceState.getString("ypcstEditRequestId")
            m_ypcstLastPageSent = savedInstanceState.getString("ypcstLastPageSent")
            // Notes written by saveNoteListState come back as the same Parcelable objects.
            savedInstanceState.getParcelableArray("notesList")?.let { m_list.addAll(it) }
            requestFocusOnEditField()
        }

        mAddANote = resources.getString(R.string.add_a_note)
        mEditNote = resources.getString(R.string.edit_a_note)
        mBusiness = intent.getParcelableExtra("business")
        val existing = intent.getBooleanExtra("existing", false)
        val addNew = intent.getBooleanExtra("addNew", false)
        val editNote = intent.getBooleanExtra("editNote", false)
        mBusinessPosition = intent.getIntExtra("itemPosition", 0)
        // The result is OK only when the business already had notes. onSessionChanged updates it
        // after each fetch.
        setResult(if (existing) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_notes)

        mErrorView = findViewById(R.id.add_notes_error)

        val decorView = window.decorView
        mToolbarTitle = if (editNote) mEditNote else mAddANote
        ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this))

        val businessNameView = findViewById<TextView>(R.id.notes_business)
        // The "business" extra is required here, and many tasks read it again from the intent.
        businessNameView.text = mBusiness!!.name

        // If the first fetch had finished before the activity was recreated, rows are rebuilt from
        // the session's notes instead of waiting for a new fetch.
        if (savedInstanceState != null && m_requestFinished) {
            execUI(1)
        }

        val listView = findViewById<ListView>(R.id.notes_list)
        listView.itemsCanFocus = true
        listView.adapter = NotesListAdapter()

        // A recreated activity skips the add-mode defaults and the fetch below, keeping the
        // restored state.
        if (savedInstanceState != null) {
            setupToolbar()
            return
        }

        // With no notes yet, or when the caller asks to add, the screen opens on the add row.
        // Focus is requested after 300 ms, once the row exists.
        if (!existing || addNew) {
            m_addingNew = true
            requestFocusOnAddField()
        }

        m_allowAnimateSwipe = existing

        // Task 0 runs runTaskNotesRequest with no arguments, so its result is stored in the
        // session.
        execBG(0)
        setupToolbar()
    }

    /**
     * The session is cleared only when the screen is really closing. A configuration change keeps
     * its notes and pending entries.
     */
    override fun onDestroy() {
        super.onDestroy()
        Data.notesSession().removeListener(this)

        if (isFinishing) {
            Data.notesSession().clear()
        }
    }

    /**
     * Acts only when a field gains focus during an add or an edit. It sets the toolbar title to
     * match the field's tag, logs that page (repeats are skipped), and copies the field's text
     * into m_currentText so the save button matches.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            return
        } else if (!(m_addingNew || m_editingIndex != -1)) {
            return
        }

        // The tag is "add" or "edit", set by getViewAdd or getViewEditing.
        val tag = v.tag as String
        val mToolbar = mToolbar

        // Does nothing before setupToolbar has set mToolbar.
        if (mToolbar != null) {
            val mToolBarTitleView = mToolbar.findViewById<View>(R.id.toolbar_center_title_item)
            if ("add" == tag) {
                (mToolBarTitleView as TextView).text = mAddANote
                logPageView("add_a_note")
            } else if ("edit" == tag) {
                (mToolBarTitleView as TextView).text = mEditNote
                logPageView("edit_note")
            }

            m_currentText = (v as EditText).text.toString()
            enableSaveButton(m_currentText)
        }
    }

    /**
     * The primary menu item is consumed and starts no action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        if (mToolbar != null) {
            // enableSaveButton calls invalidateOptionsMenu to get here. The save item is black
            // when enabled and hint-colored otherwise.
            setDualActionToolBarItemColor(R.id.toolbar_right_menu_item, if (mSaveButtonEnabled) android.R.color.black else R.color.common_hint_text_color)
        }

        return true
    }

    override fun onResume() {
        super.onResume()
        logPageView("notes_list")
    }

    /**
     * The keys must match the ones onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("addingNew", m_addingNew)
        outState.putInt("editingIndex", m_editingIndex)
        outState.putString("currentText", m_currentText)
        outState.putBoolean("requestFinished", m_requestFinished)
        outState.putBoolean("allowAnimateSwipe", m_allowAnimateSwipe)
        outState.putString("ypcstListRequestId", m_ypcstListRequestId)
        outState.putString("ypcstAddRequestId", m_ypcstAddRequestId)
        outState.putString("ypcstEditRequestId", m_ypcstEditRequestId)
        outState.putString("ypcstLastPageSent", m_ypcstLastPageSent)
        saveNoteListState(outState)
    }

    /**
     * "notes" marks the first load as done, refreshes the "existing" extra and the result, and
     * rebuilds m_list through execUI(1). Changes to pending entries only redraw, because the rows
     * read those entries straight from the session.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (session is NotesSession) {
            if ("notes" == property) {
                m_requestFinished = true
                val notes = Data.notesSession().notes
                val existing = notes != null && notes.isNotEmpty()
                // Stored back into the intent so the setResult in a recreated onCreate sees the
                // current state.
                intent.putExtra("existing", existing)
                setResult(if (existing) Activity.RESULT_OK else Activity.RESULT_CANCELED)
                execUI(1)
            } else if ("pendingAdd" == property || "pendingEdit" == property || "pendingDelete" == property) {
                m_observer?.onChanged()
            }
        }
    }

    override fun onSwipeCall(v: View) {

    }

    override fun onSwipeDismiss(v: View) {
    }

    /**
     * Opening one row's options closes every other row's options.
     */
    override fun onSwipeOptions(v: View, optionsOpen: Boolean) {
        if (optionsOpen) {
            closeOtherSwipeViews(v)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * The adapter keeps one observer at a time, and each registration replaces the previous one.
     */
    fun registerDataSetObserver(observer: DataSetObserver) {
        m_observer = observer
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        m_observer = null
    }

    /**
     * Task numbers given to execBG, execUI and execUIDelayed arrive here. Tasks 11 to 13 receive
     * the argument array itself rather than spread arguments. No task 4 exists.
     */
    override fun runTask(which: Int, vararg args: Any?) {
        when (which) {
            0 -> runTaskNotesRequest(*args)
            1 -> runTaskNotesUpdate(*args)
            2 -> runTaskRequestFocus(*args)
            3 -> runTaskAddRequest(*args)
            5 -> runTaskEditRequest(*args)
            6 -> runTaskDeleteRequest(*args)
            7 -> runTaskEditDeleteRequest(*args)
            8 -> runTaskLeaveEditingMode(*args)
            9 -> runTaskSendClickLog(*args)
            10 -> runTaskScrollToFistPosition(*args)
            11 -> runTaskShowAddToMybookDialog(args)
            12 -> runTaskAddToMybook(args)
            13 -> runTaskAddNote(args)
        }
    }

    /**
     * Scrolls to the top and schedules focus on the add field, then stops if the add row is
     * already active. Otherwise it drops any edit in progress along with its text, opens the add
     * row, prepares the expand transition before the redraw so the new row can play it, and logs
     * click 0.
     */
    private fun runTaskAddNote(args: Array<out Any?>) {
        execUI(10, 0)

        requestFocusOnAddField()

        if (isAddNoteCellActive) {
            return
        }

        if (m_editingIndex != -1) {
            m_editingIndex = -1
            m_currentText = null
        }

        m_addingNew = true
        playAddStartAnimation()
        m_observer?.onChanged()
        logClick(0)
    }

    /**
     * Posts the new note, parses the note the server returns and broadcasts it, records the user
     * action, logs click 3 and refetches without touching the session. On failure a message dialog
     * is shown.
     */
    private fun runTaskAddRequest(vararg args: Any?) {
        val newNote = args[0] as String
        val original = Data.notesSession().notes
        var updated = original

        try {
            val adapter = FavoriteNotesAddTask(this)
            adapter.setYpid((intent.getParcelableExtra("business") as Business).impression.ypId)
            adapter.setNote(newNote)
            val response = adapter.execute()
            val note = BusinessNote.parse(response)
            YPBroadcast.noteAdded(this, note, mBusinessPosition)
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedNotes, true, false)
            execUI(9, 3)
            // Passing false means a failed fetch returns the session's current notes, so updated
            // is never emptied by a fetch error.
            updated = runTaskNotesRequest(false)
        } catch (ex: Exception) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            ex.printStackTrace()
        } finally {
            Data.notesSession().setPendingAddNote(null)
            Data.notesSession().notes = updated
        }
    }

    /**
     * Adds the business to MyBook, marks the local copy inMyBook, copies its collections from the
     * server's reply, and broadcasts the change. A failure shows the network message dialog.
     */
    private fun runTaskAddToMybook(args: Array<out Any?>) {
        try {
            val adapter = FavoriteBusinessesAddTask(this)
            adapter.setBusiness(mBusiness!!)

            val addResult = adapter.execute()
            val business = Business.parse(addResult)
            mBusiness!!.inMyBook = true
            mBusiness!!.collections = business.collections

            YPBroadcast.myBookBusinessAdded(this, mBusiness!!, mBusinessPosition)


        } catch (ex: Exception) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            ex.printStackTrace()
        }

    }

    /**
     * The arguments are the note, an optional click number for logClick (default 0), and an
     * optional flag that suppresses the confirmation. The delete continues only when the dialog
     * returns -1. If showing the dialog throws, the error is printed and the delete still goes
     * ahead.
     */
    private fun runTaskDeleteRequest(vararg args: Any?) {
        val businessNote = args[0] as BusinessNote
        val pendingNote = businessNote
        val key = java.lang.Long.toString(pendingNote.timestamp)
        val event = if (args.size > 1) args[1] as Int else 0
        // The confirmation dialog is skipped only when a third argument of false is passed
        val showDialog = !(args.size > 2 && !(args[2] as Boolean))
        if (showDialog) {
            try {
                val dialogTask = DialogTask(this)
                dialogTask.setDialog(RemoveNoteDialog::class.java)
                if (dialogTask.execute() != -1)
                    return
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        val original = Data.notesSession().notes
        var updated = original

        try {
            // Marked pending before the request so the row turns into a spinner row (kind 4) while
            // the delete runs.
            Data.notesSession().setPendingDeleteNote(key)
            val task = FavoriteNotesDeleteTask(this)
            task.setTimestamp(businessNote.timestamp)
            task.execute()
            YPBroadcast.noteRemoved(this, businessNote, mBusinessPosition)
            // onClickDelete passes 2 and runTaskEditDeleteRequest passes 6 as the click number
            // logged here.
            execUI(9, event)
            updated = runTaskNotesRequest(false)
        } catch (ex: Exception) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            ex.printStackTrace()
        } finally {
            Data.notesSession().clearPendingDeleteNote(key)
            Data.notesSession().notes = updated
        }
    }

    /**
     * Asks for confirmation with DeleteNoteDialog. Any result other than -1 logs click 5 and
     * stops. On -1 it leaves editing mode through execUI(8), then deletes directly with click
     * number 6 and no second dialog.
     */
    private fun runTaskEditDeleteRequest(vararg args: Any?) {
        try {
            val dialogTask = DialogTask(this)
            dialogTask.setDialog(DeleteNoteDialog::class.java)
            val event = dialogTask.execute()
            if (event != -1)
                execUI(9, 5)

            if (event != -1) {
                return
            }

            execUI(8)
            val businessNote = args[0] as BusinessNote
            val pendingNote = businessNote
            runTaskDeleteRequest(pendingNote, 6, false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * The arguments are the new text and the note. It reuses the add task with the note's
     * timestamp set, updates the local note's text before broadcasting it, logs click 4 and
     * refetches. The pending edit is cleared in finally whatever the outcome.
     */
    private fun runTaskEditRequest(vararg args: Any?) {
        val editTextContent = args[0] as String
        val businessNote = args[1] as BusinessNote
        val pendingNote = businessNote
        val key = java.lang.Long.toString(pendingNote.timestamp)
        val original = Data.notesSession().notes
        var updated = original

        try {
            val adapter = FavoriteNotesAddTask(this)
            adapter.setYpid((intent.getParcelableExtra("business") as Business).impression.ypId)
            adapter.setTimestamp(businessNote.timestamp)
            adapter.setNote(editTextContent)
            adapter.execute()
            businessNote.notes = editTextContent
            YPBroadcast.noteEdited(this, businessNote, mBusinessPosition)
            execUI(9, 4)
            updated = runTaskNotesRequest(false)
        } catch (ex: Exception) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            ex.printStackTrace()
        } finally {
            Data.notesSession().clearPendingEditNote(key)
            Data.notesSession().notes = updated
        }
    }

    private fun runTaskLeaveEditingMode(vararg args: Any?) {
        leaveEditingMode()
    }

    /**
     * The optional first argument decides whether the result is written to the session (default
     * true). It returns the parsed notes, or null when the response has no "notes" array or it is
     * empty. The task is given a cache file named after the business id in the external cache
     * directory.
     */
    private fun runTaskNotesRequest(vararg args: Any?): Array<BusinessNote>? {
        var updateSession = true

        if (args.size > 0) {
            updateSession = args[0] as Boolean
        }

        var notes: Array<BusinessNote>? = null

        try {
            val business = intent.getParcelableExtra("business") as Business
            val task = FavoriteNotesGetTask(this)
            task.setYpid(business.impression.ypId)
            task.setCacheFile(File(externalCacheDir, "notes_" + business.impression.ypId))
            val apiResponse = task.execute()
            val noteList = apiResponse.optJSONArray("notes")

            if (noteList != null && noteList.length() != 0) {
                notes = BusinessNote.parseArray(noteList) as Array<BusinessNote>
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // When the caller stores the result itself, a failure returns the session's existing
            // notes so they are not lost.
            if (!updateSession) {
                return Data.notesSession().notes
            }
        } catch (t: Throwable) {
            if (updateSession) {
                Data.notesSession().notes = null
            }
            throw t
        }

        // Without a usable response the session notes are cleared
        if (updateSession) {
            Data.notesSession().notes = notes
        }

        return notes
    }

    /**
     * Rebuilds m_list from the session and keeps edit mode on the same note by matching
     * timestamps, because indices can shift after a reload. For example, if the note at index 2 is
     * being edited and a note above it is deleted, m_editingIndex becomes 1.
     */
    private fun runTaskNotesUpdate(vararg args: Any?) {
        val notes = Data.notesSession().notes
        val count = notes?.size ?: 0
        var editingNoteId = -1L

        if (m_editingIndex != -1) {
            val note = m_list[m_editingIndex] as BusinessNote
            editingNoteId = note.timestamp
        } else if (intent.hasExtra("editing")) {
            val editNote = intent.getParcelableExtra("editing") as BusinessNote
            editingNoteId = editNote.timestamp
            m_currentText = editNote.notes
            intent.removeExtra("editing")
            requestFocusOnEditField()
        }

        m_list.clear()

        if (count > 0) {
            m_list.addAll(notes!!)

            if (editingNoteId != -1L) {
                for (i in 0 until m_list.size) {
                    val note = m_list[i] as BusinessNote
                    if (note.timestamp == editingNoteId) {
                        m_editingIndex = i
                        break
                    }
                }
            }
        } else {
            m_addingNew = true
            requestFocusOnAddField()
        }

        m_observer?.onChanged()
    }

    /**
     * The argument is a row's view id, and the row is found only once the list has laid it out.
     * Focus is cleared and requested again so the focus listener fires even if the field already
     * had it, then the keyboard is shown.
     */
    private fun runTaskRequestFocus(vararg args: Any?) {
        val itemId = args[0] as Int
        val button = findViewById<View>(itemId)

        if (button != null) {
            val notesListItem = button as NotesAddListItem
            val editText = notesListItem.noteField
            editText.setSelection(editText.length())
            editText.clearFocus()
            editText.requestFocus()
            AppUtil.showVirtualKeyboard(this, editText)
        }
    }

    /**
     * runTaskAddNote passes position 0, the top of the list.
     */
    private fun runTaskScrollToFistPosition(vararg args: Any?) {
        val item = args[0] as Int
        (findViewById<View>(R.id.notes_list) as ListView).smoothScrollToPosition(item)
    }

    private fun runTaskSendClickLog(vararg args: Any?) {
        val code = args[0] as Int
        logClick(code)
    }

    /**
     * If the MyBook prompt returns -1, the business is added in the background and add-note mode
     * opens, with both tasks receiving the original arguments.
     */
    private fun runTaskShowAddToMybookDialog(args: Array<out Any?>) {
        try {
            m_dialogTask = DialogTask(this)
            m_dialogTask!!.setDialog(MyBookAddBusinessNoteDialog::class.java)

            val event = m_dialogTask!!.execute()

            if (event != -1) {
                return
            }

            execBG(12, *args)
            execUI(13, *args)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Only the children currently on screen are checked. Recycled rows close their options in
     * getViewExisting.
     */
    private fun closeOtherSwipeViews(swipeView: View) {
        val listView = findViewById<ListView>(R.id.notes_list)
        val count = listView.childCount

        for (i in 0 until count) {
            val childView = listView.getChildAt(i)

            if (childView != swipeView && childView is SwipeOptionsView) {
                if (childView.isOptionsOpen) {
                    childView.setOptionsOpen(false, true)
                }
            }
        }
    }

    /**
     * Null or empty text disables saving. Any text enables it and hides the error that onClickSave
     * showed.
     */
    private fun enableSaveButton(text: String?) {
        if (TextUtils.isEmpty(text)) {
            mSaveButtonEnabled = false
        } else {
            mSaveButtonEnabled = true

            if (mErrorView!!.visibility == View.VISIBLE) {
                mErrorView!!.visibility = View.GONE
            }
        }

        invalidateOptionsMenu()
    }

    /**
     * A null string matches an empty field. For example, null against "" is true and "a" against
     * "a" is true.
     */
    private fun isEditTextEquals(editText: EditText, text: String?): Boolean {
        return text?.equals(editText.text.toString()) ?: (editText.length() == 0)
    }

    /**
     * Both cancel and save end here, and both close the screen rather than going back to the list.
     */
    private fun leaveEditingMode() {
        finish()
    }

    /**
     * Click numbers 0 to 6 each choose an analytics bundle and a matching YPCST call with the
     * request id of their page. Any other number sends nothing. 0 comes from opening the add row,
     * 1 from opening a note, 2 from a swipe delete, 3 and 4 from a successful add and edit, and 5
     * and 6 from cancelling and confirming a delete from the edit row.
     */
    private fun logClick(item: Int) {
        val intent = intent
        val business = intent.getParcelableExtra("business") as Business
        val categoryCode = LogUtil.getCategoryCode(business)
        val endEvents = LogUtil.getClickEvents(business)

        var bundledData: Bundle? = null

        when (item) {
            0 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "511")
                bundledData.putString("prop6", "511")
                bundledData.putString("prop8", "notes_list")
                bundledData.putString("eVar8", "notes_list")
                bundledData.putString("prop65", categoryCode)
                m_ypcst.setRequestId(m_ypcstListRequestId)
                m_ypcst.linkClick("511")
            }

            1 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "411")
                bundledData.putString("prop6", "411")
                bundledData.putString("prop8", "notes_list")
                bundledData.putString("eVar8", "notes_list")
                bundledData.putString("prop65", categoryCode)
                m_ypcst.setRequestId(m_ypcstListRequestId)
                m_ypcst.linkClick("411")
            }

            2 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "371")
                bundledData.putString("prop6", "371")
                bundledData.putString("prop8", "notes_list")
                bundledData.putString("eVar8", "notes_list")
                bundledData.putString("prop65", categoryCode)
                bundledData.putString("events", "event57")
                m_ypcst.setRequestId(m_ypcstListRequestId)
                m_ypcst.linkClick("371")
            }

            3 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "21")
                bundledData.putString("prop6", "21")
                bundledData.putString("eVar8", "add_a_note")
                bundledData.putString("prop8", "add_a_note")
                bundledData.putString("prop65", categoryCode)
                // The business's click events are sent with this extra event appended after a
                // comma.
                bundledData.putString("events", endEvents + ",event62")
                m_ypcst.setRequestId(m_ypcstAddRequestId)
                m_ypcst.adClick("21", business)
            }

            4 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "21")
                bundledData.putString("prop6", "21")
                bundledData.putString("eVar8", "edit_note")
                bundledData.putString("prop8", "edit_note")
                bundledData.putString("prop65", categoryCode)
                bundledData.putString("events", endEvents + ",event56")
                m_ypcst.setRequestId(m_ypcstEditRequestId)
                m_ypcst.adClick("21", business)
            }

            5 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "552")
                bundledData.putString("prop6", "552")
                bundledData.putString("eVar8", "edit_note")
                bundledData.putString("prop8", "edit_note")
                bundledData.putString("prop65", categoryCode)
                m_ypcst.setRequestId(m_ypcstEditRequestId)
                m_ypcst.adClick("552", business)
            }

            6 -> {
                bundledData = Bundle()
                bundledData.putString("eVar6", "551")
                bundledData.putString("prop6", "551")
                bundledData.putString("eVar8", "edit_note")
                bundledData.putString("prop8", "edit_note")
                bundledData.putString("prop65", categoryCode)
                m_ypcst.setRequestId(m_ypcstEditRequestId)
                m_ypcst.adClick("551", business)
            }
        }

        if (bundledData != null) {
            Log.admsClick(this, bundledData)
        }
    }

    private fun logImpression() {
        val business = intent.getParcelableExtra("business") as Business
        m_ypcst.impression(arrayOf<Business?>(business), Bundle())
    }

    /**
     * A repeat of the last page is skipped. Every new page gets a fresh UUID, and the add and edit
     * pages copy it into their own ids for logClick. For example, going from notes_list to
     * add_a_note gives a new id that becomes m_ypcstAddRequestId.
     */
    private fun logPageView(page: String) {
        if (page == m_ypcstLastPageSent) {
            return
        }

        m_ypcstLastPageSent = page
        val bundle = Bundle()
        bundle.putString("pageName", page)
        m_ypcstListRequestId = UUID.randomUUID().toString()
        m_ypcst.setRequestId(m_ypcstListRequestId)

        when (page) {
            "notes_list" -> m_ypcst.request("753")
            "add_a_note" -> {
                m_ypcstAddRequestId = m_ypcstListRequestId
                m_ypcst.request("752")
            }
            "edit_note" -> {
                m_ypcstEditRequestId = m_ypcstListRequestId
                m_ypcst.request("152")
            }
        }

        Log.admsPageView(this, bundle)
        logImpression()
    }

    private fun onClickCancel(v: View) {
        leaveEditingMode()
    }

    /**
     * The delete button sits two levels inside its SwipeOptionsView, whose options are closed with
     * animation. The delete then runs with its confirmation dialog and click number 2.
     */
    private fun onClickDelete(v: View) {
        val note = v.tag as BusinessNote
        val swipeView = v.parent.parent as SwipeOptionsView
        swipeView.setOptionsOpen(false, true)
        execBG(6, note, 2)
        mToolbarTitle = mAddANote
        m_observer?.onChanged()
    }

    private fun onClickEditDelete(v: View) {
        val note = v.tag as BusinessNote
        mToolbarTitle = mAddANote
        execBG(7, note)
    }

    /**
     * Ignored while adding or editing. It copies the note's text into m_currentText and finds its
     * index in m_list. The expand transition is prepared before the redraw so the new editing row
     * can play it.
     */
    private fun onClickNote(v: View) {
        if (m_addingNew || m_editingIndex != -1)
            return
        mToolbarTitle = mEditNote
        val note = v.tag as BusinessNote
        m_currentText = note.notes
        m_editingIndex = m_list.indexOf(note)
        playEditStartAnimation(m_editingIndex)
        requestFocusOnEditField()
        m_observer?.onChanged()
        logClick(1)
    }

    /**
     * Shows the error when there is no text. Otherwise it trims the text, stops quietly if nothing
     * is left, and records a pending add, or a pending edit keyed by timestamp, before starting
     * the request. The pending row can then show the text straight away.
     */
    private fun onClickSave(v: View) {
        if (TextUtils.isEmpty(m_currentText)) {
            mErrorView!!.visibility = View.VISIBLE
            return
        }

        val value = m_currentText

        // Trim leading and trailing characters up to and including the space
        var left: Int
        var right: Int
        left = 0
        right = value!!.length - 1
        var foundStart = false

        // Walks left forward to the first character that is not padding, then walks right back to
        // the last one. With all-padding text, left passes right and the substring is empty. For
        // example, "  hi \n" ends with left 2 and right 3, giving "hi".
        while (left <= right) {
            var c: Char
            if (!foundStart) {
                c = value[left]
            } else {
                c = value[right]
            }

            // Every character with a code at or below 0x20 counts as padding, which includes tabs
            // and newlines.
            val padding = c.toInt() <= 0x0020

            if (!foundStart) {
                if (padding) {
                    ++left
                } else {
                    foundStart = true
                }
            } else {
                if (padding) {
                    --right
                } else {
                    break
                }
            }
        }

        val noteText = value.subSequence(left, right + 1).toString()

        if (noteText.isEmpty())
            return

        if (m_addingNew) {
            Data.notesSession().setPendingAddNote(noteText)
            execBG(3, noteText)
            playAddDoneAnimation(noteText)
        } else if (m_editingIndex != -1) {
            val pendingNote = m_list[m_editingIndex] as BusinessNote
            val key = java.lang.Long.toString(pendingNote.timestamp)
            Data.notesSession().setPendingEditNote(key, noteText)
            execBG(5, noteText, pendingNote)
            playEditDoneAnimation(m_editingIndex, noteText)
        }

        leaveEditingMode()
    }

    private fun playAddDoneAnimation(updatedNote: String) {
        m_animations.setAddShrink(updatedNote)
    }

    private fun playAddStartAnimation() {
        m_animations.setAddExpand()
    }

    private fun playEditDoneAnimation(position: Int, updatedNote: String) {
        val note = m_list[position] as BusinessNote
        m_animations.setEditShrink(note, updatedNote)
    }

    private fun playEditStartAnimation(position: Int) {
        val note = m_list[position] as BusinessNote
        m_animations.setEditExpand(note)
    }

    /**
     * Waits 300 ms so the list can bind the add row before runTaskRequestFocus looks it up by id.
     */
    private fun requestFocusOnAddField() {
        execUIDelayed(300, 2, R.id.notes_add_listitem)
    }

    private fun requestFocusOnEditField() {
        execUIDelayed(300, 2, R.id.notes_edit_listitem)
    }

    /**
     * Copies m_list into a Parcelable array. Each element must be a Parcelable BusinessNote, or
     * the copy throws ArrayStoreException.
     */
    private fun saveNoteListState(outState: Bundle) {
        val state = arrayOfNulls<Parcelable>(m_list.size)
        m_list.toArray(state)
        outState.putParcelableArray("notesList", state)
    }

    /**
     * Sets mToolbar first because onPrepareOptionsMenu checks it. It then inflates the custom bar,
     * moves the cancel item 10 dp from the left, routes cancel and save clicks to onClick, and
     * applies mToolbarTitle.
     */
    private fun setupToolbar() {
        mToolbar = actionBarToolbar
        val container = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(container)

        var navBackItem = container.findViewById<View>(R.id.nav_cancel)
        val layoutParams = navBackItem.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = ViewUtil.convertDp(10, this)
        navBackItem = container.findViewById(R.id.nav_cancel)
        navBackItem.layoutParams = layoutParams
        container.findViewById<View>(R.id.nav_cancel).setOnClickListener(this)

        reformToolbarTitle(mToolbarTitle, container, false)
        mToolbar!!.addView(container)

        showDualActionToolBarItem(R.id.toolbar_right_menu_item, resources.getString(R.string.save), this)
        showToolbarDefaultItems(false)
        invalidateOptionsMenu()
    }

    companion object

    /**
     * A list view that works out how many edit lines fit in its height. maxEditTextLines starts at
     * 10 and only ever goes down.
     */
    class MyListView : ListView {

        var maxEditTextLines = 10
            private set

        private var m_lastMeasuredHeight: Int = 0

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        }

        /**
         * Measures a fresh add item at the list's width with the line count fixed at max, max - 1
         * and so on down to 2. It returns the first count whose height fits, or 1 if none does.
         * For example, in a 400 px list where 10 lines measure 520 and 7 lines measure 390, it
         * returns 7.
         */
        private fun calculateMaxEditTextLines(width: Int, height: Int): Int {
            val context = context
            val addNoteListItem = NotesAddListItem(context)
            addNoteListItem.layoutParams = ViewGroup.LayoutParams(0, 0)

            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val editText = addNoteListItem.noteField
            var max = maxEditTextLines

            while (1 < max) {
                editText.minLines = max
                editText.maxLines = max
                addNoteListItem.measure(widthSpec, heightSpec)

                if (addNoteListItem.measuredHeight <= height) {
                    return max
                }

                --max
            }

            return 1
        }

        /**
         * Recalculates only when the height changes, for example when the keyboard opens, and then
         * redraws the rows.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)

            val width = right - left
            val height = bottom - top

            if (m_lastMeasuredHeight == height) {
                return
            }

            m_lastMeasuredHeight = height
            val max = calculateMaxEditTextLines(width, height)

            // Keeps the smallest value found, so the limit does not grow back when the list gets
            // taller again.
            if (maxEditTextLines > max) {
                maxEditTextLines = max
            }

            invalidateViews()
        }
    }

    private fun configureEditTextLines(listItem: NotesAddListItem) {
    }

    /**
     * The list's adapter. The activity answers every call, since on this SDK an Activity cannot
     * itself implement Adapter (both declare getAutofillOptions with different types).
     */
    private inner class NotesListAdapter : ListAdapter {
        override fun areAllItemsEnabled() = this@NotesActivity.areAllItemsEnabled()
        override fun isEnabled(position: Int) = this@NotesActivity.isEnabled(position)
        override fun registerDataSetObserver(observer: DataSetObserver) = this@NotesActivity.registerDataSetObserver(observer)
        override fun unregisterDataSetObserver(observer: DataSetObserver) = this@NotesActivity.unregisterDataSetObserver(observer)
        /**
         * Every method forwards to the matching activity method, so the list's state lives in the
         * activity's fields.
         */
        override fun getCount() = this@NotesActivity.getCount()
        override fun getItem(position: Int) = this@NotesActivity.getItem(position)
        override fun getItemId(position: Int) = this@NotesActivity.getItemId(position)
        override fun hasStableIds() = this@NotesActivity.hasStableIds()
        override fun getView(position: Int, view: View?, parent: ViewGroup) = this@NotesActivity.getView(position, view, parent)
        override fun getItemViewType(position: Int) = this@NotesActivity.getItemViewType(position)
        override fun getViewTypeCount() = this@NotesActivity.getViewTypeCount()
        override fun isEmpty() = this@NotesActivity.isEmpty()
    }
}
