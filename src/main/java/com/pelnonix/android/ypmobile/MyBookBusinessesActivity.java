/*
 * Shows the businesses saved in My Book, either all of them or one collection, as a paged list
 * with a sort label, an optional question panel and swipe actions for each row. Work is requested
 * by id through execBG and execUI and handled by the id switch in runTask: the background branches
 * fetch JSON and write businesses, totals, paging flags and questions into Data.myBookSession(),
 * and session changes reported to onSessionChanged trigger the UI branches that rebuild m_list and
 * notify the one registered observer. The activity is its own list source, so the adapter methods
 * near the end read m_list directly. Results from child screens and local broadcasts about notes
 * and membership patch the session's Business objects in place and refetch when a business left
 * this view.
 */
package com.pelnonix.android.ypmobile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.MyBookAddIntent;
import com.pelnonix.android.ypmobile.intent.MyBookFilterIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookAnswerQuestionTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MyBookBgDrawable;
import com.pelnonix.android.ypmobile.view.MyBookBusinessListItem;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the list data source for ActivityListAdapter, a session listener, the infinite scroll
 * listener and the swipe listener for every row, so one object owns all state the list shows.
 */
public class MyBookBusinessesActivity extends YPActivity
		implements View.OnClickListener, ActivityListAdapter.Source, Session.Listener, InfiniteListView.OnInfiniteScrollListener,
		SwipeOptionsView.OnSwipeListener {

	/**
	 * The collection being shown; null means all of My Book. It also picks the request task, the
	 * analytics page name, the empty message and the key "all" in the question dismiss table.
	 */
	private FavoriteCategory m_category;
	/**
	 * Kept across configuration changes through onRetainCustomNonConfigurationInstance and cleared
	 * only when the activity is finishing.
	 */
	private BitmapCache m_bitmapCache;

	/**
	 * Flat rows for the adapter: Business objects and, in name sort, one-letter String section
	 * headers. getItemViewType tells the two apart by type.
	 */
	private List<Object> m_list = new ArrayList<Object>();
	/**
	 * Only one observer is held; registering replaces it and unregistering clears it whatever
	 * observer is passed.
	 */
	private DataSetObserver m_observer;
	private BroadcastReceiver m_receiver;

	/**
	 * Position in m_questions of the question on screen; saved in the instance state so a rotation
	 * keeps it.
	 */
	private int m_questionIndex;
	/**
	 * Once true, runTaskQuestionsUpdate returns early and the empty-state check ignores questions.
	 */
	private boolean m_questionsHidden;
	/**
	 * Set when the session's businesses change; after recreation it decides whether the list and
	 * questions are redrawn from the session.
	 */
	private boolean m_requestFinished;
	/**
	 * True between onStart and onStop; broadcast handlers refetch only while it is set.
	 */
	private boolean m_isStarted;
	/**
	 * The question array last shown; setupQuestion and the question click handlers index it with
	 * m_questionIndex.
	 */
	private MyBookQuestion[] m_questions;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// Registered before any request is started so the first result written to the session
		// reaches onSessionChanged; removed in onDestroy.
		Data.myBookSession().addListener(this);

		// Other screens announce note and My Book membership changes locally; MyBroadcastReceiver
		// patches the loaded businesses for each of these four actions.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnonix.android.NOTE_ADDED");
		filter.addAction("com.pelnonix.android.NOTE_REMOVED");
		filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
		filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
		m_receiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);

		if (state != null) {
			m_questionIndex = state.getInt("questionIndex");
			m_questionsHidden = state.getBoolean("questionsHidden");
			m_requestFinished = state.getBoolean("requestFinished");
		}

		m_category = (FavoriteCategory) getIntent().getParcelableExtra("category");
		// The getter is overridden below to return m_bitmapCache, so the cache handed over by
		// onRetainCustomNonConfigurationInstance is read from the superclass.
		m_bitmapCache = (BitmapCache) super.getLastCustomNonConfigurationInstance();
		if (m_bitmapCache == null) {
			// No retained cache exists on first creation, so a new one is made with 524288 (512 *
			// 1024) as its constructor argument.
			m_bitmapCache = new BitmapCache(512 * 1024);
		}

		setContentView(R.layout.activity_mybook_businesses);
		View decor = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(decor, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(decor);

		// The header must be moved into the list before setAdapter below, since older ListView
		// versions reject addHeaderView after an adapter is set.
		setupHeader();
		setupQuestions();
		setupFilter();
		moveHeaderToList();

		// After a recreation whose data already arrived, the list (id 2) and the questions (id 6)
		// are redrawn from the session without a new request; id 6 gets no index, so the restored
		// m_questionIndex is kept.
		if (state != null && m_requestFinished) {
			execUI(2);
			execUI(6);
		}

		ListView list = (ListView) findViewById(R.id.mybook_businesses_list);
		list.setAdapter(new ActivityListAdapter(this));
		((InfiniteListView) list).setOnInfiniteScrollListener(this);

		// Only a fresh start requests data. The flag goes in as the hasQuestions parameter, so
		// questions are asked for only while this category's panel has been dismissed fewer than 3
		// times; the other two arguments log a page view and reset paging.
		if (state == null) {
			boolean animate = getMyBookQuestionsDismissedCount() < 3;
			execBG(0, animate, true, true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		m_isStarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		m_isStarted = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// These three fields are read back in onCreate; m_questions is not saved and is refilled
		// by runTaskQuestionsUpdate.
		state.putInt("questionIndex", m_questionIndex);
		state.putBoolean("questionsHidden", m_questionsHidden);
		state.putBoolean("requestFinished", m_requestFinished);
	}

	@Override
	public Object getLastCustomNonConfigurationInstance() {
		// Returns the live cache, which is why onCreate reads the retained one through super.
		return m_bitmapCache;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return m_bitmapCache;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver and session listener are dropped on every destroy, rotations included, so a
		// new instance can register its own.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
		Data.myBookSession().removeListener(this);

		// Session data is wiped only when leaving the screen; on a rotation it stays so the new
		// instance can redraw without a request.
		if (isFinishing()) {
			Data.myBookSession().setBusinesses(null);
			Data.myBookSession().setQuestions(null);
			Data.myBookSession().setSort(null);
			m_bitmapCache.clear();
		}
		m_bitmapCache = null;
	}

	private void setupHeader() {
		if (m_category != null) {
			TextView title = (TextView) findViewById(R.id.mybook_businesses_title);
			title.setText(m_category.name);
		}
	}

	private void setupQuestions() {
		View question = findViewById(R.id.mybook_businesses_question);
		question.setVisibility(View.GONE);
	}

	private void setupFilter() {
		// Maps the stored sort key to its label: null or "name" gives "A - Z", "date" gives "Date
		// Added", any other value is shown as it is.
		String sortMode = Data.myBookSession().getSort();
		if (sortMode == null || "name".equals(sortMode)) {
			sortMode = "A - Z";
		} else if ("date".equals(sortMode)) {
			sortMode = "Date Added";
		}
		CharSequence filtered = UIUtil.formatSortedBy(sortMode);
		TextView filter = (TextView) findViewById(R.id.mybook_businesses_filter);
		filter.setText(filtered);
	}

	private void moveHeaderToList() {
		// The header is detached from the layout and given AbsListView layout params, the type
		// list rows need, then added as a list header so it scrolls with the rows.
		View header = findViewById(R.id.mybook_businesses_listheader);
		ViewUtil.removeFromParent(header);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(0, 0);
		params.width = AbsListView.LayoutParams.MATCH_PARENT;
		params.height = AbsListView.LayoutParams.WRAP_CONTENT;
		header.setLayoutParams(params);

		ListView list = (ListView) findViewById(R.id.mybook_businesses_list);
		list.addHeaderView(header);
	}

	private void setupQuestion(int index) {
		TextView topic = (TextView) findViewById(R.id.mybook_businesses_question_topic);
		// index must be inside m_questions. The question text fills the topic view while the
		// question's topic becomes the field hint.
		topic.setText(m_questions[index].question);

		TextView field = (TextView) findViewById(R.id.mybook_businesses_question_field);
		field.setHint(m_questions[index].topic);

		TextView count = (TextView) findViewById(R.id.mybook_businesses_question_count);

		// For example index 0 of 3 questions shows "1 of 3".
		count.setText((index + 1) + " of " + m_questions.length);
	}

	/**
	 * Name sort adds a header row each time the upper-cased first letter changes; "apple", "Avis",
	 * "Bank" gives "A", apple, Avis, "B", Bank. Date sort keeps server order with no headers, and
	 * any other sort value adds nothing. The name branch appends to m_list directly; its only
	 * caller passes m_list.
	 */
	private void addToListSorted(Business[] businesses, List<Object> list) {
		String sort = Data.myBookSession().getSort();
		if (sort == null || "name".equals(sort)) {
			// Sorts the array it is given in place, which here is the session's own array.
			sortByName(businesses);
			char curChar = 0;
			for (int i = 0; i < businesses.length; i++) {
				Business business = businesses[i];
				char thisChar = Character.toUpperCase(business.name.charAt(0));
				if (curChar != thisChar) {
					curChar = thisChar;
					m_list.add(String.valueOf(thisChar));
				}
				m_list.add(business);
			}
		} else if ("date".equals(sort)) {
			Collections.addAll(list, businesses);
		}
	}

	/**
	 * Insertion sort, case-insensitive and in place. Each element moves in front of the first
	 * earlier element that compares strictly greater, so equal names keep their order; "b", "A",
	 * "c" becomes "A", "b", "c".
	 */
	private void sortByName(Business[] businesses) {
		for (int c = 1; c < businesses.length; c++) {
			Business temp = businesses[c];
			for (int i = 0; i < c; i++) {
				Business cur = businesses[i];
				if (temp.name.compareToIgnoreCase(cur.name) < 0) {
					for (int n = c; n > i; n--) {
						businesses[n] = businesses[n - 1];
					}
					businesses[i] = temp;
					break;
				}
			}
		}
	}

	/**
	 * Copies the notes into an array one longer and shifts the tail right to open the slot; index
	 * must lie between 0 and the old length. With notes [a, b] and index 0 the result is [note, a,
	 * b].
	 */
	private void insertNote(Business business, BusinessNote note, int index) {
		BusinessNote[] oldNotes = business.notes;
		int oldLength = oldNotes == null ? 0 : oldNotes.length;
		BusinessNote[] newNotes = new BusinessNote[oldLength + 1];
		for (int i = 0; i < oldLength; i++) {
			newNotes[i] = oldNotes[i];
		}
		for (int i = newNotes.length - 1; i > index; i--) {
			newNotes[i] = newNotes[i - 1];
		}
		newNotes[index] = note;
		business.notes = newNotes;
		business.hasNote = true;
	}

	/**
	 * Notes are matched by timestamp, so every note sharing the removed note's timestamp goes;
	 * hasNote turns false when none remain.
	 */
	private void removeNote(Business business, BusinessNote note) {
		BusinessNote[] oldNotes = business.notes;
		if (oldNotes == null || oldNotes.length == 0)
			return;

		List<BusinessNote> otherNotes = new ArrayList<BusinessNote>();
		for (int i = 0; i < oldNotes.length; i++) {
			if (note.timestamp != oldNotes[i].timestamp) {
				otherNotes.add(oldNotes[i]);
			}
		}

		BusinessNote[] newNotes = new BusinessNote[otherNotes.size()];
		otherNotes.toArray(newNotes);
		business.notes = newNotes;
		business.hasNote = newNotes.length > 0;
	}

	/**
	 * Plays the swipe demo at most 3 times in total and at least one day apart; day is 86,400,000
	 * ms.
	 */
	private void checkAnimateSwipeOptions() {
		int counter = Data.appSettings().myBookSwipeOptionsCounter().get();
		if (counter >= 3) {
			return;
		}
		long prev = Data.appSettings().myBookSwipeOptionsTimestamp().get();
		long cur = System.currentTimeMillis();
		long delta = cur - prev;
		long day = 24 * 3600 * 1000;
		if (delta < day) {
			return;
		}
		// Counter and timestamp are saved before the animation runs, so a demo counts even if no
		// swipe row is found.
		Data.appSettings().myBookSwipeOptionsCounter().set(++counter);
		Data.appSettings().myBookSwipeOptionsTimestamp().set(cur);

		ViewGroup list = (ViewGroup) findViewById(R.id.mybook_businesses_list);
		Tasks.execBG(new MyAnimateSwipeHelper(list));
	}

	/**
	 * Runs on a background thread: waits a second for the list to lay out, finds the first
	 * SwipeOptionsView child, then opens it on the UI thread and closes it 1300 ms later.
	 */
	private static class MyAnimateSwipeHelper implements SelfTask.Callback, Runnable {
		private ViewGroup m_view;

		public MyAnimateSwipeHelper(ViewGroup view) {
			m_view = view;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			SwipeOptionsView swipeView = null;
			int num = m_view.getChildCount();
			for (int i = 0; i < num; i++) {
				View child = m_view.getChildAt(i);
				if (child instanceof SwipeOptionsView) {
					swipeView = (SwipeOptionsView) child;
					break;
				}
			}

			if (swipeView == null) {
				return;
			}

			Tasks.execUI(new SelfTask(this, 0, swipeView));
			Tasks.execUIDelayed(new SelfTask(this, 1, swipeView), 1300);
		}

		@Override
		public void runTask(int id, Object... params) {
			SwipeOptionsView view = (SwipeOptionsView) params[0];
			view.setOptionsOpen(id == 0, true);
		}
	}

	/**
	 * The table is a comma list of "code:count" pairs; with "all:2,food:1" and collection code
	 * "food" the result is 1. An empty table or a missing code gives 0.
	 */
	private int getMyBookQuestionsDismissedCount() {
		String category = m_category != null ? m_category.code : "all";
		String table = Data.appSettings().myBookQuestionDismissTable().get();
		if (table == null || table.length() == 0)
			return 0;
		String[] rows = table.split(",");
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i].split(":");
			if (category.equals(row[0])) {
				return Integer.parseInt(row[1]);
			}
		}
		return 0;
	}

	/**
	 * Bumps this category's count or appends "code:1". The leading comma stops a match inside a
	 * longer code such as "xfood".
	 */
	private void incrementMyBookQuestionDismissed() {
		String category = m_category != null ? m_category.code : "all";
		String table = Data.appSettings().myBookQuestionDismissTable().get();
		StringBuilder sb = new StringBuilder();
		if (table != null) {
			sb.append(table);
		}

		// The search string gets one extra leading character, so the match index lands on the
		// code's first character in sb. With "all:2,food:1" and "food", rowIndex is 6, valIndex
		// 11, endIndex 12, and the table becomes "all:2,food:2".
		int rowIndex = ("," + sb).indexOf("," + category + ":");
		if (rowIndex != -1) {
			int valIndex = rowIndex + category.length() + 1;
			int endIndex = sb.indexOf(",", valIndex);
			if (endIndex == -1) {
				endIndex = sb.length();
			}
			int dismiss = Integer.parseInt(sb.substring(valIndex, endIndex));
			sb.replace(valIndex, endIndex, String.valueOf(dismiss + 1));
		} else {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(category);
			sb.append(":1");
		}

		Data.appSettings().myBookQuestionDismissTable().set(sb.toString());
	}

	/**
	 * Ids 0, 1, 3, 5, 7, 8 and 10 are started with execBG and do network or dialog work; 2, 4, 6
	 * and 9 are started with execUI and touch views. Unknown ids are ignored.
	 */
	@Override
	public void runTask(int id, Object... params) {
		switch (id) {
		case 0:
			runTaskBusinessesRequestNew(params);
			break;
		case 1:
			runTaskBusinessesRequestPage(params);
			break;
		case 2:
			runTaskBusinessesUpdate(params);
			break;
		case 3:
			runTaskBusinessAddRequest(params);
			break;
		case 4:
			runTaskBusinessAddUpdate(params);
			break;
		case 5:
			runTaskBusinessDeleteRequest(params);
			break;
		case 6:
			runTaskQuestionsUpdate(params);
			break;
		case 7:
			runTaskQuestionAnswered(params);
			break;
		case 8:
			runTaskQuestionSkipped(params);
			break;
		case 9:
			runTaskQuestionNext(params);
			break;
		case 10:
			runTaskUploadCallTracking(params);
			break;
		}
	}

	/**
	 * Optional params are hasQuestions (default true), logADMS (default false) and pageReset
	 * (default true). It reloads from offset 0 up to every page seen so far, so a refresh keeps
	 * scrolled pages; page 2 gives a limit of 30.
	 */
	private void runTaskBusinessesRequestNew(Object... params) {
		Business[] businesses = null;
		MyBookQuestion[] questions = null;
		int totalCount = 0;
		boolean hasQuestions = true;
		if (params != null && params.length > 0) {
			hasQuestions = (Boolean) params[0];
		}
		boolean logADMS = false;
		if (params != null && params.length > 1) {
			logADMS = (Boolean) params[1];
		}
		boolean pageReset = true;
		if (params != null && params.length > 2) {
			pageReset = (Boolean) params[2];
		}
		if (pageReset) {
			Data.myBookSession().setCurrentPage(0);
		}

		// Session sort keys become server keys: null to "name", "date" to "created_at", others
		// passed unchanged.
		String sort = Data.myBookSession().getSort();
		if (sort == null) {
			sort = "name";
		} else if ("date".equals(sort)) {
			sort = "created_at";
		}
		int newPage = Data.myBookSession().getCurrentPage();
		int newLimit = (newPage + 1) * 10;

		try {
			JSONObject json = null;
			if (m_category != null) {
				MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
				task.setSort(sort);
				task.setOffset(0);
				task.setLimit(newLimit);
				task.setCollection(m_category.code);
				json = (JSONObject) task.execute();
			} else {
				MyBookBusinessesGetTask task = new MyBookBusinessesGetTask(this);
				task.setSort(sort);
				task.setOffset(0);
				task.setLimit(newLimit);
				json = (JSONObject) task.execute();
			}

			if (json != null) {
				totalCount = json.optInt("total_count", -1);
				JSONArray jsonBusinesses = json.optJSONArray("businesses");
				JSONArray jsonQuestions = json.optJSONArray("questions");
				// Questions are dropped when not wanted, so a reply carrying them does not bring
				// the panel back.
				if (!hasQuestions) {
					jsonQuestions = null;
				}
				if (jsonBusinesses != null && jsonBusinesses.length() > 0) {
					businesses = Business.parseArray(jsonBusinesses);
				}
				if (jsonQuestions != null && jsonQuestions.length() > 0) {
					questions = MyBookQuestion.parseArray(jsonQuestions);
				}
				if (businesses != null) {
					for (Business business : businesses) {
						// Every fetched business belongs to My Book by definition; rows and
						// dialogs read this flag.
						business.inMyBook = true;
					}
				}
				if (logADMS) {
					logADMSPageView(businesses, questions);
				}
				if (businesses != null) {
					logYPCSTImpressions(businesses);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the businesses, count and questions already loaded are kept.
			businesses = Data.myBookSession().getBusinesses();
			totalCount = Data.myBookSession().getTotalCount();
			questions = Data.myBookSession().getQuestions();
		} finally {
			// Count and paging flag are written before the businesses so a redraw triggered by the
			// businesses change reads the new values.
			Data.myBookSession().setTotalCount(totalCount);
			// A reply without "total_count" gives -1, so hasNextPage becomes false. With page 2
			// and 25 results, 30 < 25 is false, so paging stops.
			Data.myBookSession().setHasNextPage(newLimit < totalCount);
			Data.myBookSession().setBusinesses(businesses);
			// Without hasQuestions the session's questions are left as they were, keeping the
			// current panel.
			if (hasQuestions) {
				Data.myBookSession().setQuestions(questions);
			}
		}
	}

	/**
	 * Fetches only the next 10 rows; with current page 1 it asks for offset 20, limit 10.
	 */
	private void runTaskBusinessesRequestPage(Object... params) {
		Business[] businesses = null;
		String sort = Data.myBookSession().getSort();
		if (sort == null) {
			sort = "name";
		} else if ("date".equals(sort)) {
			sort = "created_at";
		}
		int newPage = Data.myBookSession().getCurrentPage() + 1;
		int totalCount = Data.myBookSession().getTotalCount();

		try {
			JSONObject json = null;
			if (m_category != null) {
				MyBookCollectionGetTask task = new MyBookCollectionGetTask(this);
				task.setSort(sort);
				task.setOffset(newPage * 10);
				task.setLimit(10);
				task.setCollection(m_category.code);
				json = (JSONObject) task.execute();
			} else {
				MyBookBusinessesGetTask task = new MyBookBusinessesGetTask(this);
				task.setSort(sort);
				task.setOffset(newPage * 10);
				task.setLimit(10);
				json = (JSONObject) task.execute();
			}

			if (json != null) {
				JSONArray jsonBusinesses = json.optJSONArray("businesses");
				if (jsonBusinesses != null && jsonBusinesses.length() > 0) {
					businesses = Business.parseArray(jsonBusinesses);
				}
				if (businesses != null) {
					for (Business business : businesses) {
						business.inMyBook = true;
					}
				}
			}
			Data.myBookSession().setCurrentPage(newPage);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Appends to the businesses already held. The page advances only when the request
			// succeeded, so a failed page is requested again on the next scroll.
			Business[] oldItems = Data.myBookSession().getBusinesses();
			int oldLen = oldItems != null ? oldItems.length : 0;
			int newLen = businesses != null ? businesses.length : 0;
			Business[] totalItems = new Business[oldLen + newLen];
			for (int i = 0; i < oldLen; i++) {
				totalItems[i] = oldItems[i];
			}
			for (int i = 0; i < newLen; i++) {
				totalItems[i + oldLen] = businesses[i];
			}
			// For example, with page 2 now current and 25 results in total, 30 < 25 is false and
			// the list end is shown.
			Data.myBookSession().setHasNextPage((Data.myBookSession().getCurrentPage() + 1) * 10 < totalCount);
			Data.myBookSession().setBusinesses(totalItems);
		}
	}

	/**
	 * Redraws from the session only. The list counts as having items when it holds businesses or,
	 * failing that, unhidden questions, which sit in the list header.
	 */
	private void runTaskBusinessesUpdate(Object... params) {
		Business[] businesses = Data.myBookSession().getBusinesses();
		MyBookQuestion[] questions = Data.myBookSession().getQuestions();

		boolean hasNextPage = Data.myBookSession().getHasNextPage();
		int totalCount = Data.myBookSession().getTotalCount();
		int numBusinesses = businesses == null ? 0 : businesses.length;
		int numQuestions = questions == null ? 0 : questions.length;
		boolean hasItems = numBusinesses > 0;
		if (!hasItems) {
			hasItems = numQuestions > 0 && !m_questionsHidden;
		}

		View spinner = findViewById(R.id.mybook_businesses_spinner);
		spinner.setVisibility(View.GONE);

		TextView filter = (TextView) findViewById(R.id.mybook_businesses_filter);
		// The sort label and total are hidden when the count is 0 or -1.
		filter.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
		TextView total = (TextView) findViewById(R.id.mybook_businesses_total);
		total.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
		CharSequence formattedTotal = UIUtil.formatNItems(totalCount, "Listing");
		total.setText(formattedTotal);

		View empty = findViewById(R.id.mybook_businesses_empty);
		empty.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		TextView message = (TextView) findViewById(R.id.mybook_businesses_empty_message);
		if (m_category == null) {
			message.setText("Start adding to My Book!");
		} else {
			message.setText("Start adding to this collection!");
		}

		ListView list = (ListView) findViewById(R.id.mybook_businesses_list);
		list.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		// Tells the infinite list whether to fire onInfiniteScrolled again or show its end.
		if (hasNextPage) {
			((InfiniteListView) list).ready();
		} else {
			((InfiniteListView) list).end();
		}

		// m_list is rebuilt from scratch each time so sort headers never repeat.
		m_list.clear();
		if (numBusinesses > 0) {
			addToListSorted(businesses, m_list);
			checkAnimateSwipeOptions();
		}

		if (m_observer != null) {
			m_observer.onChanged();
		}
	}

	/**
	 * Adds the business, then reloads in the same background call with questions kept, no
	 * page-view log and no page reset, and finally shows a toast on the UI thread. Any failure is
	 * only printed, so no toast appears.
	 */
	private void runTaskBusinessAddRequest(Object... params) {
		try {
			AutoSuggestBusiness business = (AutoSuggestBusiness) params[0];
			logADMSClickAddBusiness();
			logYPCSTClickAddBusiness();

			MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
			task.setCollection(business.collection);
			task.setYpid(business.ypid);
			task.execute();

			// Called directly, not queued, so the reload finishes before the toast.
			runTaskBusinessesRequestNew(false, false, false);
			Data.appSettings().ratemePositiveFlag().set(true);

			execUI(4, business);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds "<name> has been added to your <collection> collection." with the name and the
	 * collection in bold; start is 0 and start2 is where the collection text begins.
	 */
	private void runTaskBusinessAddUpdate(Object... params) {
		AutoSuggestBusiness business = (AutoSuggestBusiness) params[0];
		CharSequence collection = UIUtil.capitalize(business.collection);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int start = sb.length();
		sb.append(business.suggestion);
		sb.append(" has been added to your ");
		int start2 = sb.length();
		sb.append(collection);
		sb.append(" collection.");
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		sb.setSpan(bold, start, start + business.suggestion.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		bold = new StyleSpan(Typeface.BOLD);
		sb.setSpan(bold, start2, start2 + collection.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Toast.makeText(this, sb, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs on a background thread and waits for the dialog's button. The business keeps its other
	 * collections: in the all view it is removed from all of them, in a collection view only from
	 * that one. For example, a business in food and travel deleted while viewing food is re-saved
	 * with ["travel"]; when nothing is left it is deleted outright.
	 */
	private void runTaskBusinessDeleteRequest(Object... params) {
		try {
			Business business = (Business) params[0];
			DialogTask task = new DialogTask(this);
			task.setDialog(MyBookDeleteBusinessDialog2.class);
			if (m_category != null) {
				Bundle bundle = new Bundle();
				bundle.putString("category", m_category.name);
				task.setArguments(bundle);
			}

			// DialogTask.execute returns the pressed button as an Integer.
			Integer result = (Integer) task.execute();
			if (result.intValue() == Dialog.BUTTON_POSITIVE) {
				List<String> collections = new ArrayList<String>();
				if (business.collections != null) {
					for (FavoriteCategory c : business.collections) collections.add(c.code);
				}
				if (m_category == null) {
					collections.clear();
				} else {
					collections.remove(m_category.code);
				}

				if (collections.isEmpty()) {
					MyBookBusinessesDeleteTask delete = new MyBookBusinessesDeleteTask(this);
					delete.setYpid(business.impression.ypId);
					delete.execute();
					business.inMyBook = false;
					business.collections = null;
				} else {
					String[] cols = new String[collections.size()];
					collections.toArray(cols);
					MyBookBusinessesAddTask add = new MyBookBusinessesAddTask(this);
					add.setYpid(business.impression.ypId);
					add.setCollections(cols);
					add.execute();
					business.inMyBook = true;
					business.collections = toCategories(cols);
				}

				logMyBookRemove();
				YPBroadcast.myBookBusinessRemoved(this, business, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A param sets the question index; onSessionChanged passes 0 so new questions start at the
	 * first. m_questions is updated only when there are questions.
	 */
	private void runTaskQuestionsUpdate(Object... params) {
		MyBookQuestion[] questions = Data.myBookSession().getQuestions();

		if (m_questionsHidden)
			return;

		if (params != null && params.length > 0) {
			m_questionIndex = (Integer) params[0];
		}

		boolean hasQuestions = questions != null && questions.length > 0;
		View question = findViewById(R.id.mybook_businesses_question);
		question.setVisibility(hasQuestions ? View.VISIBLE : View.GONE);

		if (hasQuestions) {
			m_questions = questions;
			setupQuestion(m_questionIndex);
		}
	}

	/**
	 * The panel advances on the UI thread before the answer is sent, and the event is logged even
	 * if sending failed.
	 */
	private void runTaskQuestionAnswered(Object... params) {
		MyBookQuestion question = (MyBookQuestion) params[0];
		execUI(9);

		try {
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(this);
			task.setQuestionId(question.id);
			task.setAnswered();
			task.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

		logADMSEventQuestionAnswered();
	}

	private void runTaskQuestionSkipped(Object... params) {
		MyBookQuestion question = (MyBookQuestion) params[0];
		execUI(9);

		try {
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(this);
			task.setQuestionId(question.id);
			task.setSkipped();
			task.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At the last question, such as index 2 of 3, the panel is hidden for the rest of this
	 * screen's life and the list or empty view is chosen from businesses alone; otherwise the next
	 * question is shown.
	 */
	private void runTaskQuestionNext(Object... params) {
		if (m_questionIndex + 1 == m_questions.length) {
			View question = findViewById(R.id.mybook_businesses_question);
			question.setVisibility(View.GONE);
			m_questionsHidden = true;

			Business[] businesses = Data.myBookSession().getBusinesses();
			int numBusinesses = businesses == null ? 0 : businesses.length;

			View list = findViewById(R.id.mybook_businesses_list);
			list.setVisibility(numBusinesses > 0 ? View.VISIBLE : View.GONE);

			View empty = findViewById(R.id.mybook_businesses_empty);
			empty.setVisibility(numBusinesses == 0 ? View.VISIBLE : View.GONE);

		} else {
			m_questionIndex++;
			setupQuestion(m_questionIndex);
		}
	}

	/**
	 * Tracking needs a phone number and an id; without either nothing is sent.
	 */
	private void runTaskUploadCallTracking(Object... params) {
		Business business = (Business) params[0];
		if (business.phone == null || business.impression == null || business.impression.ypId == null) {
			return;
		}

		try {
			PhoneCallTrackingTask task = new PhoneCallTrackingTask(this);
			task.setPhoneNumber(business.phone);
			task.setYpId(business.impression.ypId);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSessionChanged(Session s, String key) {
		if (!(s instanceof MyBookSession))
			return;

		// Businesses redraw the list and mark the request finished for the saved state; questions
		// redraw the panel from the first one.
		if ("businesses".equals(key)) {
			execUI(2);
			m_requestFinished = true;
		} else if ("questions".equals(key)) {
			execUI(6, 0);
		}
	}

	@Override
	public void onInfiniteScrolled(InfiniteListView list) {
		// Loads the next page in the background; the list stays waiting until
		// runTaskBusinessesUpdate calls ready or end.
		execBG(1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mybook_businesses_listitem:
			onClickBusiness(view);
			break;

		case R.id.mybook_businesses_back:
			onClickBack(view);
			break;

		case R.id.mybook_businesses_add:
			onClickAdd(view);
			break;

		case R.id.mybook_businesses_search_field:
			onClickSearchField(view);
			break;

		case R.id.mybook_businesses_question_close:
			onClickQuestionClose(view);
			break;

		case R.id.mybook_businesses_question_field:
			onClickQuestionField(view);
			break;

		case R.id.mybook_businesses_question_skip:
			onClickQuestionSkip(view);
			break;

		case R.id.mybook_businesses_filter:
			onClickFilter(view);
			break;

		case R.id.mybook_business_notes:
			onClickIconNotes(view);
			break;

		case R.id.mybook_business_button_notes:
			onClickButtonNotes(view);
			break;

		case R.id.mybook_business_button_organize:
			onClickButtonOrganize(view);
			break;

		case R.id.mybook_business_button_delete:
			onClickButtonDelete(view);
			break;
		}

		// Every click is passed on with the view's tag; logADMSClick builds an event only for the
		// ids it knows.
		logADMSClick(view.getId(), view.getTag());
	}

	private void onClickBack(View view) {
		finish();
	}

	/**
	 * Opens the add screen with request code 0; the search field below does the same.
	 */
	private void onClickAdd(View view) {
		MyBookAddIntent intent = new MyBookAddIntent(this);
		intent.setCategory(m_category);
		startActivityForResult(intent, 0);
	}

	private void onClickSearchField(View view) {
		MyBookAddIntent intent = new MyBookAddIntent(this);
		intent.setCategory(m_category);
		startActivityForResult(intent, 0);
	}

	/**
	 * The dismissal is counted per category, and after 3 onCreate stops requesting questions for
	 * it.
	 */
	private void onClickQuestionClose(View view) {
		findViewById(R.id.mybook_businesses_question).setVisibility(View.GONE);
		m_questionsHidden = true;
		incrementMyBookQuestionDismissed();

		Business[] businesses = Data.myBookSession().getBusinesses();
		int numBusinesses = businesses == null ? 0 : businesses.length;
		findViewById(R.id.mybook_businesses_list).setVisibility(numBusinesses > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.mybook_businesses_empty).setVisibility(numBusinesses == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Request code 1 makes the result mark this question answered as well as add the chosen
	 * business.
	 */
	private void onClickQuestionField(View view) {
		MyBookQuestion question = m_questions[m_questionIndex];
		MyBookAddIntent intent = new MyBookAddIntent(this);
		intent.setCategory(m_category);
		intent.setQuestion(question);
		startActivityForResult(intent, 1);
	}

	private void onClickQuestionSkip(View view) {
		execBG(8, m_questions[m_questionIndex]);
	}

	private void onClickFilter(View view) {
		startActivityForResult(new MyBookFilterIntent(this), 2);
	}

	/**
	 * Rows without an external URL open the business page for a result (code 4) so membership
	 * changes can be checked; others open a web view with no result.
	 */
	public void onClickBusiness(View view) {
		Business business = (Business) view.getTag();
		if (business != null) {
			if (business.externalUrl == null) {
				BPPIntent intent = new BPPIntent(this);
				intent.setBusiness(business);
				startActivityForResult(intent, 4);
			} else {
				WebViewIntent intent = new WebViewIntent(this);
				intent.setTitle(business.name);
				intent.setUrl(business.externalUrl);
				startActivity(intent);
			}
			Data.appSettings().ratemePositiveFlag().set(true);
		}
	}

	private void onClickIconNotes(View view) {
		Business business = (Business) view.getTag();
		NotesIntent intent = new NotesIntent(this);
		intent.setBusiness(business);
		intent.setHasExisting(business.hasNote);
		startActivity(intent);
	}

	private void onClickButtonNotes(View view) {
		Business business = (Business) view.getTag();
		// The button sits two levels below its row's SwipeOptionsView; the options are closed
		// before leaving the screen.
		View swipeView = (View) view.getParent().getParent();
		((SwipeOptionsView) swipeView).setOptionsOpen(false, true);

		NotesIntent intent = new NotesIntent(this);
		intent.setBusiness(business);
		intent.setHasExisting(business.hasNote);
		startActivity(intent);
	}

	private void onClickButtonOrganize(View view) {
		Business business = (Business) view.getTag();

		View swipeView = (View) view.getParent().getParent();
		((SwipeOptionsView) swipeView).setOptionsOpen(false, true);

		MyBookOrganizeIntent intent = new MyBookOrganizeIntent(this);
		intent.setBusiness(business);
		intent.setADMSPageName(getADMSPageName());
		startActivityForResult(intent, 3);
	}

	private void onClickButtonDelete(View view) {
		Business business = (Business) view.getTag();
		execBG(5, business);
	}

	/**
	 * Dials first, then sends call tracking in the background and logs.
	 */
	@Override
	public void onSwipeCall(View view) {
		Business business = (Business) view.getTag();
		Intent intent = AppUtil.getPhoneCallIntent(business.phone);
		startActivity(intent);

		execBG(10, business);
		logSwipeToCall(business);
	}

	@Override
	public void onSwipeDismiss(View view) {
		// Nothing
	}

	@Override
	public void onSwipeOptions(View v, boolean isOpen) {
		if (isOpen) {
			logSwipeOptions();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 add, 1 question, 2 filter, 3 organize, 4 business page.
		switch (requestCode) {
		case 0:
			onActivityResultAdd(resultCode, data);
			break;
		case 1:
			onActivityResultQuestion(resultCode, data);
			break;
		case 2:
			onActivityResultFilter(resultCode, data);
			break;
		case 3:
			onActivityResultOrganize(resultCode, data);
			break;
		case 4:
			onActivityResultMip(resultCode, data);
			break;
		}
	}

	private void onActivityResultAdd(int code, Intent data) {
		if (code == RESULT_OK) {
			AutoSuggestBusiness business = (AutoSuggestBusiness) data.getParcelableExtra("business");
			execBG(3, business);
		} else if (code == 1) {
			setResult(code);
			finish();
		}
	}

	private void onActivityResultQuestion(int code, Intent data) {
		if (code == RESULT_OK) {
			AutoSuggestBusiness business = (AutoSuggestBusiness) data.getParcelableExtra("business");
			execBG(7, m_questions[m_questionIndex]);
			execBG(3, business);
		} else if (code == 1) {
			setResult(code);
			finish();
		}
	}

	private void onActivityResultFilter(int code, Intent data) {
		if (code == RESULT_OK) {
			// Only a result carrying "sort" counts. setupFilter reads the sort from the session,
			// and the reload asks for no questions and starts again at page 0 by default.
			if (data.hasExtra("sort")) {
				setupFilter();
				execBG(0, false);

				logADMSEventFilterApplied();
			}
		}
	}

	/**
	 * The collections a business is in, from their codes; null for none.
	 */
	private static FavoriteCategory[] toCategories(String[] codes) {
		if (codes == null) return null;
		// Only the code of each category is filled in.
		FavoriteCategory[] categories = new FavoriteCategory[codes.length];
		for (int i = 0; i < codes.length; i++) {
			categories[i] = new FavoriteCategory();
			categories[i].code = codes[i];
		}
		return categories;
	}

	/**
	 * Updates the matching loaded business in place, then reloads only if it no longer belongs
	 * here: viewing "food" with new categories ["travel"] triggers a reload, and in the all view
	 * only an empty list does.
	 */
	private void onActivityResultOrganize(int code, Intent data) {
		if (code == RESULT_OK) {
			Business business = (Business) data.getParcelableExtra("business");
			String[] categories = data.getStringArrayExtra("categories");
			boolean hasCategories = categories != null && categories.length > 0;

			Business[] businesses = Data.myBookSession().getBusinesses();
			if (businesses != null) {
				for (Business cur : businesses) {
					if (cur.impression.ypId.equals(business.impression.ypId)) {
						cur.inMyBook = hasCategories;
						cur.collections = toCategories(categories);
						break;
					}
				}

				boolean stillHere = false;
				if (m_category == null) {
					stillHere = hasCategories;
				} else if (hasCategories) {
					for (String category : categories) {
						if (category.equals(m_category.code)) {
							stillHere = true;
							break;
						}
					}
				}

				if (!stillHere) {
					execBG(0, false);
				}
			}
		}
	}

	/**
	 * Runs whatever the result code, since the business page may have changed membership. A
	 * business no longer in My Book reloads and stops the scan; in a collection view a business
	 * outside it also reloads.
	 */
	private void onActivityResultMip(int code, Intent data) {
		Business[] businesses = Data.myBookSession().getBusinesses();
		if (businesses != null) {
			for (Business business : businesses) {
				if (!business.inMyBook) {
					execBG(0, false);
					return;
				}
				if (m_category != null) {
					boolean stillHere = false;
					if (business.collections != null) {
						for (FavoriteCategory c2 : business.collections) {
							if (c2.code.equals(m_category.code)) {
								stillHere = true;
							}
						}
					}
					if (!stillHere) {
						execBG(0, false);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		// m_list is never null here, so the null checks only guard against future changes of the
		// field.
		return m_list == null ? 0 : m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are all 0, matching hasStableIds returning false.
		return 0L;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * String rows are headers (type 1) and everything else is a business (type 0); the count of 2
	 * above lets ListView recycle each kind separately.
	 */
	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if (!(item instanceof Business) && item instanceof String) {
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = null;
		switch (type) {
		case 0:
			view = getBusinessView(position, convertView, parent);
			break;
		case 1:
			view = getAlphaSortHeader(position, convertView, parent);
			break;
		}
		return view;
	}

	/**
	 * Listeners and the row id are set once when a row is created; data, tags and logging bundles
	 * are rebound on every call because recycled rows show other businesses.
	 */
	private View getBusinessView(int position, View convertView, ViewGroup parent) {
		MyBookBusinessListItem view = (MyBookBusinessListItem) convertView;

		if (view == null) {
			view = new MyBookBusinessListItem(this);
			view.setOnSwipeListener(this);
			View swipeView = view.getSwipeView();
			swipeView.setOnClickListener(LogClickListener.get(this));
			swipeView.setId(R.id.mybook_businesses_listitem);
		}

		Business business = (Business) getItem(position);
		view.setData(business, m_bitmapCache);
		view.getSwipeView().setTag(business);
		view.setTag(business);
		// Call swipe is turned off when there is no phone number, which onSwipeCall needs.
		view.setCallEnabled(business.phone != null);

		// Notes icon.
		View notesIcon = view.findViewById(R.id.mybook_business_notes);
		notesIcon.setVisibility(business.hasNote ? View.VISIBLE : View.GONE);
		notesIcon.setOnClickListener(LogClickListener.get(this));
		notesIcon.setTag(business);

		// Notes button.
		View buttonNotes = view.findViewById(R.id.mybook_business_button_notes);
		buttonNotes.setOnClickListener(LogClickListener.get(this));
		buttonNotes.setTag(business);
		if (business.hasNote) {
			((TextView) buttonNotes).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mybook_action_note_view,
					0, 0);
			((TextView) buttonNotes).setText("View Note");
		} else {
			((TextView) buttonNotes).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mybook_action_note_add, 0,
					0);
			((TextView) buttonNotes).setText("Add Note");
		}
		// The logging bundle stays on the view, so only its business entry is replaced on reuse.
		Bundle logging = getLoggingBundle(buttonNotes);
		logging.putParcelable("business", business);

		// Organize button.
		View buttonOrganize = view.findViewById(R.id.mybook_business_button_organize);
		buttonOrganize.setOnClickListener(LogClickListener.get(this));
		buttonOrganize.setTag(business);
		logging = getLoggingBundle(buttonOrganize);
		logging.putParcelable("business", business);

		// Delete button.
		View buttonDelete = view.findViewById(R.id.mybook_business_button_delete);
		buttonDelete.setOnClickListener(LogClickListener.get(this));
		buttonDelete.setTag(business);
		logging = getLoggingBundle(buttonDelete);
		logging.putParcelable("business", business);

		// Swipe view.
		logging = getLoggingBundle(view.getSwipeView());
		logging.putParcelable("business", business);

		return view;
	}

	/**
	 * Built once per recycled view: bold 12-size dark text, 18 dp left padding, 20 dp high; later
	 * calls only set the letter.
	 */
	private View getAlphaSortHeader(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(this);
			view.setTextColor(0xFF333333);
			view.setTextSize(12);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(ViewUtil.convertDp(18, this), 0, 0, 0);
			view.setBackgroundDrawable(new MyBookBgDrawable(this));
			int h = ViewUtil.convertDp(20, this);
			AbsListView.LayoutParams params = new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
			view.setLayoutParams(params);
		}

		String text = (String) getItem(position);
		view.setText(text);

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return m_list == null || m_list.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// ListView registers here, and m_observer.onChanged is how rebuilds and note changes reach
		// the screen.
		m_observer = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_observer = null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Creates the bundle on first use and keeps it under the tag_log key.
	 */
	private Bundle getLoggingBundle(View view) {
		Bundle bundle = (Bundle) view.getTag(R.id.tag_log);
		if (bundle == null) {
			bundle = new Bundle();
			view.setTag(R.id.tag_log, bundle);
		}
		return bundle;
	}

	/**
	 * For example code "food" gives "mybook_food_collection".
	 */
	private String getADMSPageName() {
		String pageName;
		if (m_category != null) {
			pageName = "mybook_" + m_category.code + "_collection";
		} else {
			pageName = "mybook_all_listings_collection";
		}
		return pageName;
	}

	/**
	 * Sends the page name, a question marker when questions came back, and the business count,
	 * with a no-collection marker when there are none.
	 */
	private void logADMSPageView(Business[] b, MyBookQuestion[] q) {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("pageName", pageName);
		if (q != null && q.length > 0) {
			adms.putString("prop19", "mybook_questionaire");
		}
		if (b != null && b.length > 0) {
			adms.putString("prop68", String.valueOf(b.length));
		} else {
			adms.putString("prop64", "no_collection_added");
			adms.putString("prop68", "0");
		}
		Log.admsPageView(this, adms);
	}

	/**
	 * params[0] is the clicked view's tag; the list item and notes cases cast it to Business.
	 */
	private void logADMSClick(int id, Object... params) {
		String pageName = getADMSPageName();
		Bundle adms = null;

		switch (id) {
		case R.id.mybook_businesses_listitem:
			Business business = (Business) params[0];
			String prop6 = business.externalUrl == null ? "1600" : "1601";
			String events = LogUtil.getClickEvents(business);
			adms = new Bundle();
			adms.putString("prop6", prop6);
			adms.putString("eVar6", prop6);
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			adms.putString("events", events);
			break;

		case R.id.mybook_businesses_back:
			adms = new Bundle();
			adms.putString("prop6", "338");
			adms.putString("eVar6", "338");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_businesses_add:
		case R.id.mybook_businesses_search_field:
			adms = new Bundle();
			adms.putString("prop6", "478");
			adms.putString("eVar6", "478");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_businesses_question_close:
			adms = new Bundle();
			adms.putString("prop6", "475");
			adms.putString("eVar6", "475");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_businesses_question_field:
			adms = new Bundle();
			adms.putString("prop6", "478");
			adms.putString("eVar6", "478");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_businesses_question_skip:
			adms = new Bundle();
			adms.putString("prop6", "464");
			adms.putString("eVar6", "464");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_business_notes:
		case R.id.mybook_business_button_notes:
			business = (Business) params[0];
			String code = null;
			// 511 = Add note
			// 512 = View/Edit Note
			if (business.hasNote) {
				code = "512";
			} else {
				code = "511";
			}
			adms = new Bundle();
			adms.putString("prop6", code);
			adms.putString("eVar6", code);
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;

		case R.id.mybook_business_button_organize:
			adms = new Bundle();
			adms.putString("prop6", "513");
			adms.putString("eVar6", "513");
			adms.putString("prop8", pageName);
			adms.putString("eVar8", pageName);
			break;
		}

		if (adms != null) {
			Log.admsClick(this, adms);
		}
	}

	private void logADMSClickAddBusiness() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "478");
		adms.putString("eVar6", "478");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("events", "event3,event52");
		Log.admsClick(this, adms);
	}

	private void logADMSEventFilterApplied() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("pageName", pageName);
		adms.putString("events", "event53");
		Log.admsImpression(this, adms);
	}

	private void logADMSEventQuestionAnswered() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("pageName", pageName);
		adms.putString("events", "event54");
		Log.admsImpression(this, adms);
	}

	/**
	 * Sends one impression carrying every fetched business.
	 */
	private void logYPCSTImpressions(Business[] businesses) {
		Bundle ypcst = new Bundle();
		ypcst.putString("moi", "117");
		ypcst.putParcelableArray("businesses", businesses);
		Log.ypcstImpression(this, ypcst);
	}

	private void logYPCSTClickAddBusiness() {
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "478");
		Log.ypcstClick(this, ypcst);
	}

	private void logSwipeToCall(Business business) {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "394");
		adms.putString("eVar6", "394");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("events", "event3,event20,event66");
		Log.admsClick(this, adms);

		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "394");
		ypcst.putParcelable("business", business);
		Log.ypcstClick(this, ypcst);
	}

	private void logSwipeOptions() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "476");
		adms.putString("eVar6", "476");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(this, adms);

		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "476");
		Log.ypcstClick(this, ypcst);
	}

	private void logMyBookRemove() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "1774");
		adms.putString("eVar6", "1774");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("events", "event57");
		Log.admsClick(this, adms);

		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1774");
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Local broadcasts arrive on the main thread, so these handlers can change the shared Business
	 * objects and notify the observer directly.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelnonix.android.NOTE_ADDED".equals(action)) {
				onReceiveNoteAdded(context, intent);
			} else if ("com.pelnonix.android.NOTE_REMOVED".equals(action)) {
				onReceiveNoteRemoved(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action)) {
				onReceiveBusinessAdded(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action)) {
				onReceiveBusinessRemoved(context, intent);
			}
		}

		/**
		 * The new note goes first in the matching business's notes; m_list holds the same objects,
		 * so notifying redraws the note icon and button.
		 */
		private void onReceiveNoteAdded(Context context, Intent intent) {
			BusinessNote note = (BusinessNote) intent.getParcelableExtra("note");
			Business[] businesses = Data.myBookSession().getBusinesses();
			if (note == null || note.ypid == null || businesses == null)
				return;

			for (Business business : businesses) {
				if (business.impression != null && note.ypid.equals(business.impression.ypId)) {
					insertNote(business, note, 0);
					break;
				}
			}

			if (m_observer != null) {
				m_observer.onChanged();
			}
		}

		/**
		 * Removes the note from the matching business and redraws; a business without notes is
		 * left alone.
		 */
		private void onReceiveNoteRemoved(Context context, Intent intent) {
			BusinessNote note = (BusinessNote) intent.getParcelableExtra("note");
			Business[] businesses = Data.myBookSession().getBusinesses();
			if (note == null || note.ypid == null || businesses == null)
				return;

			for (Business business : businesses) {
				if (business.impression != null && note.ypid.equals(business.impression.ypId)) {
					removeNote(business, note);
					break;
				}
			}

			if (m_observer != null) {
				m_observer.onChanged();
			}
		}

		/**
		 * Copies the new membership onto every loaded copy of the business, then reloads only
		 * while started and only if businesses are loaded.
		 */
		private void onReceiveBusinessAdded(Context context, Intent intent) {
			Business business = (Business) intent.getParcelableExtra("business");
			String ypid = business.impression.ypId;
			Business[] businesses = Data.myBookSession().getBusinesses();
			if (businesses != null) {
				for (Business item : businesses) {
					if (item.impression.ypId.equals(ypid)) {
						item.inMyBook = business.inMyBook;
						item.collections = business.collections;
					}
				}
				if (m_isStarted) {
					execBG(0, false);
				}
			}
		}

		/**
		 * Mirrors the added case: membership is copied onto loaded copies and the list reloads
		 * while the screen is started.
		 */
		private void onReceiveBusinessRemoved(Context context, Intent intent) {
			Business business = (Business) intent.getParcelableExtra("business");
			String ypid = business.impression.ypId;
			Business[] businesses = Data.myBookSession().getBusinesses();
			if (businesses != null) {
				for (Business item : businesses) {
					if (item.impression.ypId.equals(ypid)) {
						item.inMyBook = business.inMyBook;
						item.collections = business.collections;
					}
				}
				if (m_isStarted) {
					execBG(0, false);
				}
			}
		}
	}
}
