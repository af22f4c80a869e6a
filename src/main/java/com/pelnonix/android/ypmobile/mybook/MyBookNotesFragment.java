/*
 * Shows the user's saved business notes in an endlessly scrolling list, with the fragment itself
 * serving as the ListView's adapter. The note data lives in the shared MyBookSession. Request
 * tasks fetch JSON, wrap each note in a Business that carries only that note, and store the array
 * with setNotes. The session then calls onSessionChanged, which copies the array into m_list,
 * redraws the rows and starts a tab-count request whose result updates the header. Deletes, page
 * loads, call tracking and add-to-MyBook all run through runTask by id, and local broadcasts about
 * added, edited or removed notes keep the session array in step.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.MyBookAddBusinessNoteDialog;
import com.pelnonix.android.ypmobile.dialog.RemoveNoteDialog;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookNotesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookNotesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;
import com.pelnonix.android.ypmobile.view.MyBookNotesListItem;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ListAdapter, the swipe listener and the infinite-scroll listener itself, so the
 * ListView talks straight to m_list and m_observer below.
 */
public class MyBookNotesFragment extends YPFragment implements View.OnClickListener, ListAdapter, Session.Listener,
	InfiniteListView.OnInfiniteScrollListener, SwipeOptionsView.OnSwipeListener {

	/**
	 * Created once, then added to the ListView as a header row that shows the label and the notes
	 * count.
	 */
	private MyBookFragmentHeaderBar m_listHeaderBar;
	private BroadcastReceiver m_receiver;

	/**
	 * Holds only the single observer the ListView registered; notifying it makes the list call
	 * getView again.
	 */
	private DataSetObserver m_observer;
	
	/**
	 * Starts true and is set false when a page comes back short, empty or failed;
	 * runTaskNotesUpdate uses it to choose ready() or end() on the InfiniteListView.
	 */
	private boolean m_hasMoreNotes = true;
	/**
	 * Number of notes loaded so far, compared against the page size of 10.
	 */
	private int m_notesCount;
	/**
	 * Set once the session reports notes and saved with the instance state, so a recreated
	 * fragment can redraw from the session instead of fetching again.
	 */
	private boolean m_requestFinished;

	/**
	 * Timestamps, as strings, of notes whose delete is in progress; it is saved in the instance
	 * state so the progress overlays come back after recreation.
	 */
	private ArrayList<String> m_deleting;

	private DialogTask m_dialogTask;
	
	/**
	 * Step of the notes → tab request → tab count chain; it stays -1 until notes first arrive, so
	 * tabInfo changes before that are ignored by onSessionChanged.
	 */
	private int task = -1;

	public MyBookNotesFragment() {
		super();
		// Created here so the pending-delete helpers work before any state is restored.
		m_deleting = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout provides the list plus the list_empty and list_empty_no_items containers that
		// runTaskNotesUpdate switches between.
		View view = inflater.inflate(R.layout.mybook_list, container, false);

		ListView listView = (ListView) view.findViewById(R.id.list);
		// The header is added before setAdapter, which older ListView versions require.
		setupListHeader(listView, false, false);

		listView.setAdapter(this);
		listView.setDivider(null);

		// Assumes the R.id.list view in this layout is an InfiniteListView; any other type throws
		// ClassCastException.
		InfiniteListView infList = (InfiniteListView) listView;
		infList.setOnInfiniteScrollListener(this);

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A null receiver means none is registered, which keeps repeated restores from registering
		// a second one.
		if (m_receiver == null)
			registerBroadcastReceiver();

		// Removing before adding keeps repeated restores from adding this fragment to the session
		// twice.
		Data.myBookSession().removeListener(this);
		Data.myBookSession().addListener(this);

		if (savedInstanceState != null) {
			m_requestFinished = savedInstanceState.getBoolean("requestFinished");
			m_deleting = savedInstanceState.getStringArrayList("deleting");
		}

		// After a finished request the notes are already in the session, so only a redraw is
		// needed; otherwise page 0 is fetched again.
		if (savedInstanceState != null && m_requestFinished) {
			execUI(TASK_NOTES_UPDATE);
		} else {
			execBG(TASK_NOTES_REQUEST);
		}
	}

	public void onStart() {
		super.onStart();

		if (!isRecreating())
			logADMSPageView();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back under the same keys in onViewStateRestored.
		outState.putBoolean("requestFinished", m_requestFinished);
		outState.putStringArrayList("deleting", m_deleting);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Data.myBookSession().removeListener(this);
		
		// If we are finishing activity, set the session list to null. 
		if (getActivity().isFinishing())
			Data.myBookSession().setNotes(null);

		// Resets m_receiver to null, which the registration guard in onViewStateRestored relies
		// on.
		unregisterBroadcastReceiver();
	}

	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// These action strings must match the ones compared in MyBroadcastReceiver.
		intentFilter.addAction("com.pelnonix.android.NOTE_ADDED");
		intentFilter.addAction("com.pelnonix.android.NOTE_EDITED");
		intentFilter.addAction("com.pelnonix.android.NOTE_REMOVED");

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

		m_receiver = new MyBroadcastReceiver();
		lbm.registerReceiver(m_receiver, intentFilter);
	}

	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.unregisterReceiver(m_receiver);
		m_receiver = null;
	}

	/**
	 * An added note triggers a refetch, while edits and removals patch the session array in place
	 * without a network call.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelnonix.android.NOTE_ADDED".equals(action)) {
				// Passing false keeps the current page, so the refetch covers every page loaded so
				// far.
				execBG(TASK_NOTES_REQUEST, false);
			} else if ("com.pelnonix.android.NOTE_EDITED".equals(action)) {
				onReceiveNoteEdited(context, intent);
			} else if ("com.pelnonix.android.NOTE_REMOVED".equals(action)) {
				onReceiveNoteRemoved(context, intent);
			}
		}
	}

	/**
	 * Builds the cache name from the tab, the page and the sign-in state. For tab "notes" and page
	 * 2 this gives "mybook_notes_2_user" when signed in and "mybook_notes_2" otherwise, which
	 * keeps signed-in and signed-out caches apart.
	 */
	private String getCacheFilename(String tab, int page) {
		StringBuilder sb = new StringBuilder();
		sb.append("mybook");
		sb.append("_");
		sb.append(tab);
		sb.append("_").append(page);

		User user = Data.appSession().getUser();
		if (user != null && user.isSignedInToYP()) {
			sb.append("_user");
		}

		return sb.toString();
	}

	/**
	 * Only visible rows exist as ListView children, so this closes the open options on every
	 * on-screen row except the one being swiped.
	 */
	private void closeOtherSwipeViews(View swipeView) {

		ListView listView = (ListView) getView().findViewById(R.id.list);
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View item = listView.getChildAt(i);
			if (item != swipeView && item instanceof SwipeOptionsView) {
				SwipeOptionsView layout = (SwipeOptionsView) item;
				if (layout.isOptionsOpen()) {
					layout.setOptionsOpen(false, true);
				}
			}
		}
	}

	/**
	 * Keyed by timestamp string, so notes that share a timestamp share one pending state; remove
	 * drops only one matching entry.
	 */
	private synchronized void addPendingDelete(BusinessNote note) {
		m_deleting.add(String.valueOf(note.timestamp));
	}

	private synchronized void removePendingDelete(BusinessNote note) {
		m_deleting.remove(String.valueOf(note.timestamp));
	}

	private synchronized boolean isPendingDelete(BusinessNote note) {
		return m_deleting.contains(String.valueOf(note.timestamp));
	}

	private void setupListHeader(ListView listView, boolean showFilter, boolean showAddButton) {

		if (m_listHeaderBar == null) {
			m_listHeaderBar = new MyBookFragmentHeaderBar(getActivity());
		}

		if (m_listHeaderBar != null)
			listView.addHeaderView(m_listHeaderBar);
		m_listHeaderBar.setLable("Notes ");
		m_listHeaderBar.showFilter(showFilter);
		m_listHeaderBar.showAddButton(showAddButton);
		// Left padding of 12dp, converted to pixels for this display.
		m_listHeaderBar.setPadding(ViewUtil.convertDp(12, getActivity()), 0, 0, 0);
	}

	/**
	 * Takes the "notes" entry of the session's tab info, or 0 when there is no tab info, and shows
	 * it formatted in the header.
	 */
	private void updateListHeader() {

		Map<String, Integer> map = Data.myBookSession().getTabInfo();

		int count = (map != null) ? map.get("notes") : 0;
		String countStr = UIUtil.formatItemCount(count);
		
		m_listHeaderBar.setCount(countStr);
	}

	/**
	 * Entry point for execBG and execUI calls: the task id picks the handler and params pass
	 * through unchanged.
	 */
	@Override
	public void runTask(int id, Object... params) {
		switch (id) {
			case TASK_NOTES_REQUEST:
				runTaskNotesRequest(params);
				break;
			case TASK_NOTES_UPDATE:
				runTaskNotesUpdate(params);
				break;
			case TASK_NOTES_DELETE:
				runTaskNotesDelete(params);
				break;
			case TASK_REFRESH_LIST:
				runTaskRefreshList(params);
				break;
			case TASK_CALL_TRACKING:
				runTaskCallTracking(params);
				break;
			case TASK_REQUEST_PAGE:
				runTaskRequestNotesPage(params);
				break;
			case TASK_SHOW_ADDTOMYBOOK_DIALOG:
				runTaskShowAddToMybookDialog(params);
				break;
			case TASK_ADD_TO_MYBOOK:
				runTaskAddToMybook(params);
				break;
			case TASK_ADD_NOTE:
				runTaskAddNote(params);
				break;
			case TASK_TAB_REQUEST:
				runTaskTabRequest(params);
				break;
			case TASK_TAB_COUNT_UPDATE:
				runTaskTabCountUpdate(params);
			default:
				break;
		}
	}

	private void runTaskTabCountUpdate(Object[] params) {
	
		this.updateListHeader();
	}

	/**
	 * Reads the "personalization" object, whose keys become tab names and whose int values become
	 * counts; {"notes":3} gives notes → 3. On an empty or missing object the early return still
	 * runs the finally block with map null, so the tab info is cleared to null.
	 */
	private void runTaskTabRequest(Object... params) {

		Map<String, Integer> map = null;

		try {

			MyBookTabsGetTask task = new MyBookTabsGetTask(getActivity());
			// The tab counts are cached in "mybook_tabs" under the external cache directory.
			task.setCacheFile(new File(getActivity().getExternalCacheDir(), "mybook_tabs"));
			JSONObject person = task.execute().optJSONObject("personalization");

			if (person == null || person.length() == 0) {
				return;
			}

			map = new HashMap<String, Integer>();
			JSONArray names = person.names();
			int tabsLength = names.length();
			for (int i = 0; i < tabsLength; i++) {
				String tabName = names.getString(i);
				map.put(tabName, person.optInt(tabName));
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			// On exception keep the tab info already in the session
			map = Data.myBookSession().getTabInfo();

		} finally {
			Data.myBookSession().setTabInfo(map);
		}

	}

	/**
	 * Asks whether to add the business to MyBook; on a positive answer it both adds the business
	 * and opens the note editor. params[0] is the Business.
	 */
	private void runTaskShowAddToMybookDialog(Object[] params) {

		try {
			m_dialogTask = new DialogTask(getActivity());
			m_dialogTask.setDialog(MyBookAddBusinessNoteDialog.class);

			Integer res = m_dialogTask.execute();
			if (res == DialogInterface.BUTTON_POSITIVE) {

				// Both tasks receive the same params, and each reads the Business from params[0].
				execBG(TASK_ADD_TO_MYBOOK, params);
				execUI(TASK_ADD_NOTE, params);

			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Adds the business to its primary collection, marks it inMyBook so later taps on the notes
	 * button go straight to the editor, and broadcasts the addition. Failures are only printed and
	 * leave inMyBook unchanged.
	 */
	private void runTaskAddToMybook(Object[] params) {

		Business business = (Business) params[0];

		try {
			MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(getActivity());

			task.setCollection(business.primaryCollection);
			task.setBusiness(business);
			task.execute();

			business.inMyBook = true;

			YPBroadcast.myBookBusinessAdded(getActivity(), business, -1);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Opens the note editor in add-new mode for this business.
	 */
	private void runTaskAddNote(Object[] params) {

		Business business = (Business) params[0];
		NotesIntent intent = new NotesIntent(getActivity());
		intent.setBusiness(business);
		intent.setHasExisting(true);
		intent.setAddNew(true);
		startActivity(intent);
	}

	/**
	 * Refetches from offset 0 with one request big enough for every loaded page. It returns the
	 * parsed array and also stores it in the session, which drives the redraw.
	 */
	private Business[] runTaskNotesRequest(Object... params) {
		Business[] notes = null;

		boolean resetCurrPage = true;
		// params[0], when present, is a Boolean; false keeps the current page instead of resetting
		// it to 0.
		if (params != null && params.length >= 1)
			resetCurrPage = (Boolean) params[0];

		if (resetCurrPage) {
			Data.myBookSession().setCurrentPage(0);
		}

		int currPage = Data.myBookSession().getCurrentPage();

		try {
			// With current page 2 the limit is (2+1)*10 = 30, so all three loaded pages are
			// replaced in one call.
			int limit = (currPage + 1) * 10;
			MyBookNotesGetTask task = new MyBookNotesGetTask(getActivity());
			task.setOffset(0);
			task.setLimit(limit);
			// Only a first-page-only request (limit 10) uses the page-0 cache file.
			if (limit == 10) {
				task.setCacheFile(new File(getActivity().getExternalCacheDir(), getCacheFilename("notes", 0)));
			}

			JSONObject json = task.execute();

			JSONArray notesJSON = json.optJSONArray("notes");
			if (notesJSON == null || notesJSON.length() == 0) {
				// An empty result returns null, and the finally block still stores null in the
				// session, which shows the no-items view.
				return null;
			}

			Business[] notesTemp = new Business[notesJSON.length()];
			for (int i = 0, ii = notesJSON.length(); i < ii; i++) {
				JSONObject noteJSON = notesJSON.getJSONObject(i);
				JSONObject businessJSON = noteJSON.getJSONObject("business");

				BusinessNote note = BusinessNote.parse(noteJSON);
				Business business = Business.parse(businessJSON);
				// Each list entry is a Business carrying exactly one note, which the rows read as
				// notes[0].
				business.notes = new BusinessNote[] { note };
				notesTemp[i] = business;

			}
			notes = notesTemp;

		} catch (Exception ex) {
			this.showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
			ex.printStackTrace();

		} finally {
			if (notes != null)
				m_notesCount = notes.length;
			// A result shorter than one page ends scrolling; for example 7 notes sets
			// m_hasMoreNotes to false.
			if (m_notesCount < 10)
				m_hasMoreNotes = false;
			
			Data.myBookSession().setNotes(notes);
		}

		return notes;
	}

	/**
	 * Fetches the next 10 notes and appends them to the session array. From current page 0 it
	 * requests offset 10 with limit 10.
	 */
	private void runTaskRequestNotesPage(Object... params) {
		Business[] notes = null;
		int nextPage = Data.myBookSession().getCurrentPage() + 1;

		try {
			MyBookNotesGetTask task = new MyBookNotesGetTask(getActivity());
			task.setOffset(nextPage * 10);
			task.setLimit(10);
			task.setCacheFile(new File(getActivity().getExternalCacheDir(), getCacheFilename("notes", nextPage)));

			JSONObject json = task.execute();

			JSONArray notesJSON = json.optJSONArray("notes");
			// An empty page ends scrolling, and the finally block still advances the page and
			// stores the unchanged array.
			if (notesJSON == null || notesJSON.length() == 0) {
				m_hasMoreNotes = false;
				return;
			}

			Business[] notesTemp = new Business[notesJSON.length()];
			for (int i = 0, ii = notesJSON.length(); i < ii; i++) {
				JSONObject noteJSON = notesJSON.getJSONObject(i);
				JSONObject businessJSON = noteJSON.getJSONObject("business");

				BusinessNote note = BusinessNote.parse(noteJSON);
				Business business = Business.parse(businessJSON);
				business.notes = new BusinessNote[] { note };
				notesTemp[i] = business;

			}
			notes = notesTemp;

		} catch (Exception ex) {
			// A failed page is treated as the end of the list instead of showing an error.
			m_hasMoreNotes = false;

		} finally {
			// The merge runs even on failure, so the session always gets the existing notes plus
			// any new ones, and setNotes triggers the redraw that applies end() or ready().
			Business[] currentNotes = Data.myBookSession().getNotes();

			int currentCount = 0, newCount = 0;
			if (currentNotes != null)
				currentCount = currentNotes.length;

			if (notes != null)
				newCount = notes.length;

			Business[] newNotes = new Business[currentCount + newCount];
			for (int i = 0; i < currentCount; i++) {
				newNotes[i] = currentNotes[i];
			}

			for (int i = 0; i < newCount; i++) {
				newNotes[currentCount + i] = notes[i];
			}

			// The page counter advances even when the page came back empty.
			Data.myBookSession().setCurrentPage(nextPage);

			m_notesCount = newNotes.length;
			// A total that is not a multiple of 10 means the last page was short: 10 + 7 = 17 and
			// 17 % 10 = 7 stops scrolling. An exact total such as 20 keeps scrolling on until a
			// later page comes back empty.
			if (m_notesCount % 10 > 0)
				m_hasMoreNotes = false;

			Data.myBookSession().setNotes(newNotes);
		}
	}

	/**
	 * Redraws from the session. It hides the loading container, shows the no-items view when there
	 * are no notes, copies the array into m_list and notifies the observer.
	 */
	private void runTaskNotesUpdate(Object... params) {
		Business[] notes = Data.myBookSession().getNotes();

		int count = (notes == null) ? 0 : notes.length;

		View container = null;

		container = getView().findViewById(R.id.list_empty);
		container.setVisibility(View.GONE);

		container = getView().findViewById(R.id.list_empty_no_items);
		container.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

		container = getView().findViewById(R.id.list);
		container.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);

		InfiniteListView listView = (InfiniteListView) container;
		if (m_hasMoreNotes)
			listView.ready();
		else
			listView.end();

		updateListHeader();

		// The adapter keeps its own copy, so the rows change only when this update runs.
		m_list.clear();
		if (count > 0)
			Collections.addAll(m_list, notes);

		if (m_observer != null)
			m_observer.onChanged();
	}

	/**
	 * params[0] is the note and the optional params[1] is a Boolean that skips the confirmation.
	 * The steps are: confirm, mark as pending, redraw to show the overlay, delete on the server,
	 * broadcast, then refetch.
	 */
	private void runTaskNotesDelete(Object... params) {
		BusinessNote bnote = (BusinessNote) params[0];
		boolean showConfirm = true;

		if (params.length > 1)
			showConfirm = (Boolean) params[1];

		Business[] notes = Data.myBookSession().getNotes();

		try {
			if (showConfirm) {
				try {
					DialogTask task = new DialogTask(getActivity());
					task.setDialog(RemoveNoteDialog.class);

					Integer res = task.execute();
					// On cancel the return still runs the finally block, which clears a pending
					// mark that was never set and re-stores the current notes.
					if (res != DialogInterface.BUTTON_POSITIVE) {
						return;
					}
				} catch (Exception ex) {
					// If the dialog itself throws, the error is printed and the delete goes ahead
					// as if confirmed.
					ex.printStackTrace();
				}
			}

			addPendingDelete(bnote);
			// Redrawing makes getView see the pending mark and show the progress overlay on this
			// row.
			execUI(TASK_REFRESH_LIST);

			MyBookNotesDeleteTask task = new MyBookNotesDeleteTask(getActivity());
			task.setTimestamp(bnote.timestamp);
			task.execute();

			YPBroadcast.noteRemoved(getActivity(), bnote, -1);

			// Refetches every loaded page without resetting to page 0; runTaskNotesRequest stores
			// the result itself, and the finally block stores it again.
			notes = this.runTaskNotesRequest(false);

		} catch (Exception ex) {
			this.showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
			ex.printStackTrace();

		} finally {
			// The pending mark is cleared before the final setNotes, so the redraw that follows
			// drops the overlay.
			removePendingDelete(bnote);
			Data.myBookSession().setNotes(notes);
		}
	}

	/**
	 * Redraws the rows without changing the data, used to show or hide delete overlays.
	 */
	private void runTaskRefreshList(Object... params) {
		if (m_observer != null)
			m_observer.onChanged();
	}

	private void runTaskCallTracking(Object... params) {
		Business business = (Business) params[0];

		try {
			// Reports the call with the business phone number and its impression ypId; failures
			// are only printed.
			PhoneCallTrackingTask task = new PhoneCallTrackingTask(getActivity());

			task.setPhoneNumber(business.phone);
		
			task.setYpId(business.impression.ypId);
			task.execute();

		} catch (Exception ex) {
			ex.printStackTrace();
			
		}

	}

	// InfiniteScroll
	public void onInfiniteScrolled(InfiniteListView view) {
		// Each time the list reaches its end, one more page is requested.
		execBG(TASK_REQUEST_PAGE);
	}

	// OnSwipeListener
	public void onSwipeCall(View swipeView) {
		// The Business was attached as the row's tag in getView.
		Business business = (Business) swipeView.getTag();

		startActivity(AppUtil.getPhoneCallIntent(business.phone));
		
		Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
		
		execBG(TASK_CALL_TRACKING, business);

		closeOtherSwipeViews(swipeView);
		
		this.logSwipeCall(business);
		
		// "Swipe" labels where the call came from in the analytics event.
		FirebaseAnalyticsHelper.Companion.getInstance(getActivity()).eventCallBusiness(business, business.distance, "Swipe");
	}

	// OnSwipeListener
	public void onSwipeOptions(View swipeView, boolean isOpen) {
		// Opening one row's options closes the others, so at most one visible row stays open.
		if (isOpen) {
			closeOtherSwipeViews(swipeView);
		}
	}

	// OnSwipeListener
	public void onSwipeDismiss(View swipeView) {
	}

	/**
	 * Each id below is assigned or looked up in getView, and clicks reach this method through
	 * LogClickListener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mybook_notes_item_name:
				onClickBusiness(v);
				break;
			case R.id.mybook_notes_item_note:
				onClickNote(v);
				break;
			case R.id.mybook_item_options_notes:
				onClickButtonNotes(v);
				break;
			case R.id.mybook_item_options_delete:
				onClickButtonDelete(v);
				break;
		}
	}

	private void onClickBusiness(View v) {
		Business business = (Business) v.getTag();

		// A business with an externalUrl opens in a web view titled with its name; all others open
		// the BPP screen.
		if (business.externalUrl == null) {
			BPPIntent intent = new BPPIntent(getActivity());
			intent.setBusiness(business);
			startActivity(intent);
		} else {
			WebViewIntent intent = new WebViewIntent(getActivity());
			intent.setTitle(business.name);
			intent.setUrl(business.externalUrl);
			startActivity(intent);
		}
	}

	private void onClickNote(View v) {
		Business business = (Business) v.getTag();
		BusinessNote note = business.notes[0];

		logNoteClick(business);
		
		NotesIntent intent = new NotesIntent(getActivity());
		intent.setBusiness(business);
		intent.setHasExisting(true);
		intent.setEditing(note);
		intent.setEditNote(true);
		startActivity(intent);
	}

	private void onClickButtonNotes(View v) {
		Business business = (Business) v.getTag();
		// Assumes the button sits two levels inside its SwipeOptionsView; the options are closed
		// before acting.
		SwipeOptionsView swipeView = (SwipeOptionsView) v.getParent().getParent();
		swipeView.setOptionsOpen(false, true);

		// A business not yet in MyBook goes through the add-to-MyBook dialog first.
		if (!business.inMyBook) {
			execBG(TASK_SHOW_ADDTOMYBOOK_DIALOG, business);

		} else {
			execUI(TASK_ADD_NOTE, business);
		}

	}

	private void onClickButtonDelete(View v) {
		Business business = (Business) v.getTag();
		BusinessNote note = business.notes[0];

		SwipeOptionsView swipeView = (SwipeOptionsView) v.getParent().getParent();
		swipeView.setOptionsOpen(false, true);

		// Repeated taps are ignored while a delete for this note is still pending.
		if (!isPendingDelete(note))
			execBG(TASK_NOTES_DELETE, note);
	}

	// Session.Listener
	public void onSessionChanged(Session source, String property) {
		// A "notes" change redraws the list, then sets task and requests tab counts. The resulting
		// "tabInfo" change matches that step, moves task on to TASK_TAB_COUNT_UPDATE and updates
		// the header once.
		if (source instanceof MyBookSession) {
			if ("notes".equals(property)) {
				m_requestFinished = true;
				execUI(TASK_NOTES_UPDATE);
				task = TASK_TAB_REQUEST;
				execBG(TASK_TAB_REQUEST);
			}
			else if("tabInfo".equals(property) && task == TASK_TAB_REQUEST) { 
				task = TASK_TAB_COUNT_UPDATE;
				execUI(TASK_TAB_COUNT_UPDATE);

			}
		}
	}

	/**
	 * Backing rows for the adapter; runTaskNotesUpdate is the only method that fills it.
	 */
	private final List<Business> m_list = new ArrayList<Business>();

	// ListAdapter

	public int getCount() {
		return m_list.size();
	}

	public Object getItem(int position) {
		return m_list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// With a single view type, any recycled view is a MyBookNotesListItem; the swipe listener
		// is set only when a new one is created.
		MyBookNotesListItem item = (MyBookNotesListItem) convertView;
		if (item == null) {
			item = new MyBookNotesListItem(getActivity());
			item.setOnSwipeListener(this);
		}

		Business business = (Business) getItem(position);
		BusinessNote note = business.notes[0];

		boolean isDeleting = isPendingDelete(note);

		item.setData(business, note);
		item.setTag(business);
		item.setCallEnabled(business.phone != null);

		// Delete Progress
		View deletingView = item.findViewById(R.id.overlay_progressbar);
		// The progress overlay is shown only while this row's note is pending delete.
		deletingView.setVisibility(isDeleting ? View.VISIBLE : View.GONE);

		// Business (swipe view)
		View view = item.getSwipeView();
		// This id routes clicks on the swiped body to onClickBusiness.
		view.setId(R.id.mybook_notes_item_name);
		view.setOnClickListener(LogClickListener.get(this));
		view.setTag(business);
		// The logging bundle lives in the view's logging_data_1 tag and survives recycling, so the
		// business is written over on each bind.
		Bundle bundle = getLoggingBundle(view);
		bundle.putParcelable("business", business);

		// Note
		view = item.findViewById(R.id.mybook_notes_item_note);
		view.setOnClickListener(LogClickListener.get(this));
		view.setTag(business);
		bundle = getLoggingBundle(view);
		bundle.putParcelable("business", business);

		// Button: Notes
		view = item.findViewById(R.id.mybook_item_options_notes);
		view.setOnClickListener(LogClickListener.get(this));
		view.setTag(business);
		bundle = getLoggingBundle(view);
		bundle.putParcelable("business", business);

		// Button: Note Remove
		view = item.findViewById(R.id.mybook_item_options_delete);
		// Unlike the other three views, the delete button gets no logging bundle.
		view.setOnClickListener(LogClickListener.get(this));
		view.setTag(business);

		return item;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// Only the latest observer is kept.
		m_observer = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Clears the observer whatever argument is passed.
		m_observer = null;
	}

	/**
	 * Finds the note with the same timestamp and ypid, replaces it in place and re-stores the
	 * array to trigger a redraw; only the first match is replaced.
	 */
	private void onReceiveNoteEdited(Context context, Intent intent) {
		Business[] oldNotes = Data.myBookSession().getNotes();
		if (oldNotes == null || oldNotes.length == 0)
			return;

		BusinessNote editedNote = intent.getParcelableExtra("note");

		for (int i = 0; i < oldNotes.length; i++) {
			BusinessNote oldNote = oldNotes[i].notes[0];
			if (editedNote.timestamp == oldNote.timestamp && editedNote.ypid.equals(oldNote.ypid)) {
				// This changes the Business object that the session array and m_list share.
				oldNotes[i].notes[0] = editedNote;
				Data.myBookSession().setNotes(oldNotes);
				break;
			}
		}
	}

	/**
	 * Removes the first note matching by timestamp and ypid. With length 5 and i = 2, items 0–1
	 * and 3–4 are copied into a new array of 4.
	 */
	private void onReceiveNoteRemoved(Context context, Intent intent) {
		Business[] oldNotes = Data.myBookSession().getNotes();
		if (oldNotes == null || oldNotes.length == 0)
			return;

		BusinessNote removedNote = (BusinessNote) intent.getParcelableExtra("note");

		for (int i = 0; i < oldNotes.length; i++) {
			BusinessNote oldNote = oldNotes[i].notes[0];
			if (removedNote.timestamp == oldNote.timestamp && removedNote.ypid.equals(oldNote.ypid)) {
				Business[] newNotes = new Business[oldNotes.length - 1];
				System.arraycopy(oldNotes, 0, newNotes, 0, i);
				System.arraycopy(oldNotes, i + 1, newNotes, i, oldNotes.length - i - 1);
				Data.myBookSession().setNotes(newNotes);
				break;
			}
		}
	}

	private void logADMSPageView() {

		Bundle bundle = new Bundle();
		// Logs the page view under the "mybook_all_notes" page name.
		bundle.putString("pageName", "mybook_all_notes");

		Log.admsPageView(this.getActivity(), bundle);

	}

	/**
	 * Creates the bundle on first use and stores it in the view tag, so later calls return the
	 * same bundle.
	 */
	private Bundle getLoggingBundle(View view) {
		Bundle bundle = (Bundle) view.getTag(R.id.logging_data_1);

		if (bundle == null) {
			bundle = new Bundle();
			view.setTag(R.id.logging_data_1, bundle);
		}

		return bundle;
	}

	/**
	 * Sends two click events: one with prop/eVar fields and an events string built from
	 * LogUtil.getClickEvents, and one with a linkType and the Business.
	 */
	private void logSwipeCall(Business business) {

		String eventName = LogUtil.getClickEvents(business);

		Bundle bundle = new Bundle();
		bundle.putString("prop6", "394");
		bundle.putString("eVar6", "394");

		bundle.putString("prop8", "mybook_all_notes");
		bundle.putString("eVar8", "mybook_all_notes");

		bundle.putString("events", "event20" + eventName);

		Log.admsClick(getActivity(), bundle);

		bundle = new Bundle();
		bundle.putString("linkType", "394");
		bundle.putParcelable("business", business);

		Log.ypcstClick(getActivity(), bundle);
	}

	/**
	 * Same two click events as logSwipeCall, but with "411" in place of "394".
	 */
	private void logNoteClick(Business business) {

		String eventName = LogUtil.getClickEvents(business);

		Bundle bundle = new Bundle();
		bundle.putString("prop6", "411");
		bundle.putString("eVar6", "411");

		bundle.putString("prop8", "mybook_all_notes");
		bundle.putString("eVar8", "mybook_all_notes");

		bundle.putString("events", "event20" + eventName);

		Log.admsClick(getActivity(), bundle);

		bundle = new Bundle();
		bundle.putString("linkType", "411");
		bundle.putParcelable("business", business);

		Log.ypcstClick(getActivity(), bundle);

	}

	/**
	 * Ids handled by runTask; the two TAB ids are also stored in the task field to sequence
	 * onSessionChanged.
	 */
	private static final int TASK_NOTES_REQUEST = 0;
	private static final int TASK_NOTES_UPDATE = 1;

	private static final int TASK_NOTES_DELETE = 2;
	private static final int TASK_REFRESH_LIST = 3;

	private static final int TASK_CALL_TRACKING = 4;

	private static final int TASK_REQUEST_PAGE = 5;

	private static final int TASK_SHOW_ADDTOMYBOOK_DIALOG = 6;

	private static final int TASK_ADD_TO_MYBOOK = 7;

	private static final int TASK_ADD_NOTE = 8;

	private static final int TASK_TAB_REQUEST = 28;

	private static final int TASK_TAB_COUNT_UPDATE = 29;
}
