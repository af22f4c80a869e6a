/*
 * Lets the user choose which collections the business in the "business" extra belongs to, then
 * saves that choice. On a fresh start the selection is seeded from the business's own collections,
 * and the list of available collections is fetched and stored in the shared MyBookSession. The two
 * grids are rebuilt from that session list whenever the session reports the "organize" key. Cell
 * clicks toggle codes in m_categories, and Done sends them to an add task, or to a delete task
 * when nothing is selected, before returning a result. Adding a custom collection first needs a
 * signed-in user, then opens another screen whose result is appended to the selection and triggers
 * a refetch.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOrganizeGetTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.MyBookBitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.MyBookOrganizeGridItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task codes below are handed to execBG or execUI, and runTask maps each one to its handler; as a
 * session listener, the screen receives the fetched collection list through onSessionChanged.
 */
public class MyBookOrganizeActivity extends YPActivity implements View.OnClickListener, Session.Listener {
	
	// task codes
	private static final int TASK_CATEGORIES_REQUEST = 0;
	private static final int TASK_CATEGORIES_UPDATE = 1;
	private static final int TASK_SEND_CATEGORIES = 2;
	private static final int TASK_SPINNER = 3;
	private static final int TASK_SIGN_IN_BEFORE_LAUNCH = 4;
	private static final int TASK_LAUNCH_ACTIVITY = 5;
	private static final int TASK_FINISH = 6;

	// request codes
	private static final int REQUEST_ADD_CATEGORY = 0;

	// instance
	private boolean m_requestFinished;
	/**
	 * Collections currently selected for the business, matched by code rather than identity; it
	 * survives recreation through the saved state, as does m_requestFinished, which records that
	 * the fetched list already sits in the session.
	 */
	private ArrayList<FavoriteCategory> m_categories;
	/**
	 * Taken from the session when one is there, so icon downloads are shared with later instances
	 * of this screen; created and stored in the session on first use.
	 */
	private BitmapCache m_bitmapCache;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Data.myBookSession().addListener(this);

		// Restored state takes priority: the intent's collections are copied in only on a fresh
		// start, so a recreated screen keeps the user's unsaved toggles.
		if (state != null) {
			m_requestFinished = state.getBoolean("requestFinished");
			m_categories = state.getParcelableArrayList("categories");
		}
		if (m_categories == null) {
			m_categories = new ArrayList<FavoriteCategory>();
		}

		m_bitmapCache = Data.myBookSession().getBitmapCache();
		if (m_bitmapCache == null) {
			m_bitmapCache = new MyBookBitmapCache();
			Data.myBookSession().setBitmapCache(m_bitmapCache);
		}

		Business business = getIntent().getParcelableExtra("business");
		boolean selectPrimary = getIntent().getBooleanExtra("selectPrimary", false);

		setContentView(R.layout.mybook_organize);

		// In primary-selection mode only the description text changes here; the primary collection
		// itself is preselected later in runTaskCategoriesUpdate.
		if (selectPrimary) {
			View desc = findViewById(R.id.desc);
			//noinspection ConstantConditions
			((TextView) desc).setText("Select collection(s) to add the business to.");
		}

		View root = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(root, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(root);

		// Set after the bulk pass, so it replaces any listener that pass gave this view and routes
		// the view straight to onClick.
		findViewById(R.id.remove_link).setOnClickListener(this);

		// After recreation the fetched list is already in the session, so the grids are rebuilt
		// from it directly and the spinner is hidden, with no new request.
		if (state != null && m_requestFinished) {
			execUI(TASK_CATEGORIES_UPDATE);
			execUI(TASK_SPINNER, false);
		}

		// Only a first creation animates the page in and starts the fetch; the business extra must
		// be present, since its fields are read without a null check.
		if (state == null) {
			setupAnimation();

			if (business.collections != null) {
				Collections.addAll(m_categories, business.collections);
			}

			execBG(TASK_CATEGORIES_REQUEST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("requestFinished", m_requestFinished);
		state.putParcelableArrayList("categories", m_categories);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the addListener in onCreate, so the session stops calling back into this
		// activity once it is destroyed.
		Data.myBookSession().removeListener(this);
	}

	private void setupAnimation() {
		Animation a =
			new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								   Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		// The page slides up from one full height below its place over 600 ms.
		a.setStartTime(Animation.START_ON_FIRST_FRAME);
		a.setDuration(600);

		View root = findViewById(R.id.organize_page);
		root.startAnimation(a);
	}

	/**
	 * Builds the dotted add cell that runTaskCategoriesUpdate places first in grid1; its id is
	 * organize_add, so onClick sends taps on it to onClickAddCategory.
	 */
	private View createAddCategoryItem() {
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.dotted_border);
		button.setOnClickListener(this);
		button.setId(R.id.organize_add);

		int padding = ViewUtil.convertDp(4, this);
		FrameLayout wrapper = new FrameLayout(this);
		wrapper.setPadding(padding, padding, padding, padding);
		wrapper.addView(button);

		// The params are read only after addView, because adding the button to the FrameLayout is
		// what gives it the FrameLayout.LayoutParams used for the gravity cast; read before that,
		// they would be null.
		ViewGroup.LayoutParams params = button.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;

		return wrapper;
	}

	/**
	 * Linear scan by code, so every entry in m_categories must have a non-null code.
	 */
	private boolean categoriesContain(FavoriteCategory category) {
		for (FavoriteCategory c : m_categories) {
			if (c.code.equals(category.code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first entry with the same code and returns whether one was found; removing
	 * by index inside the loop is fine because the loop exits right after.
	 */
	private boolean categoriesRemove(FavoriteCategory category) {
		int count = m_categories.size();
		for (int i = 0; i < count; i++) {
			FavoriteCategory c = m_categories.get(i);
			if (c.code.equals(category.code)) {
				m_categories.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Every branch falls through to logClick with the view's id and tag, but only cancel and
		// done actually produce log events there.
		switch (v.getId()) {
			case R.id.organize_item: {
				onClickItem(v);
				break;
			}
			case R.id.organize_add: {
				onClickAddCategory(v);
				break;
			}
			// Clearing every checked cell and then saving sends the reduced selection, which
			// becomes a delete when it ends up empty.
			case R.id.remove_link: {
				onClickRemoveLink();
				onClickDone();
				break;
			}
			case R.id.cancel: {
				onClickCancel(v);
				break;
			}
			case R.id.done: {
				onClickDone();
				break;
			}
		}
		logClick(v.getId(), v.getTag());
	}

	private void onClickCancel(View v) {
		finish();
	}

	private void onClickDone() {
		// The selection is copied into an array, so the send works on a snapshot that later clicks
		// on the list cannot change.
		FavoriteCategory[] array = new FavoriteCategory[m_categories.size()];
		m_categories.toArray(array);
		execBG(TASK_SEND_CATEGORIES, new Object[] { array });
	}

	private void onClickItem(View v) {
		// The tag is the FavoriteCategory set when the cell was built; the check state is flipped
		// first and then mirrored into m_categories, so the list follows what the cell shows.
		FavoriteCategory category = (FavoriteCategory) v.getTag();
		MyBookOrganizeGridItem item = (MyBookOrganizeGridItem) v;
		item.setChecked(!item.isChecked());
		if (item.isChecked()) {
			m_categories.add(category);
			logMyBookCollectionSelect(true);
		} else {
			categoriesRemove(category);
			logMyBookCollectionSelect(false);
		}
	}

	private void onClickAddCategory(View v) {
		// The intent and request code go through the sign-in task, which launches the add screen
		// only once there is a signed-in user.
		Intent intent = new AddMyBookCategoryIntent(this);
		execBG(TASK_SIGN_IN_BEFORE_LAUNCH, intent, REQUEST_ADD_CATEGORY);
		logMyBookCollectionAddCustom();
	}

	/**
	 * Unchecks every checked cell in both grids and drops its category; selected codes that have
	 * no cell in the grids stay in m_categories.
	 */
	private void onClickRemoveLink() {
		ViewGroup[] grids = new ViewGroup[] {
			(ViewGroup) findViewById(R.id.grid1),
			(ViewGroup) findViewById(R.id.grid2)
		};
		for (int g = 0; g < grids.length; g++) {
			int cols = grids[0].getChildCount();
			for (int c = 0; c < cols; c++) {
				View v = grids[g].getChildAt(c);
				if (v instanceof MyBookOrganizeGridItem) {
					MyBookOrganizeGridItem item = (MyBookOrganizeGridItem) v;
					if (item.isChecked()) {
						item.setChecked(false);
						FavoriteCategory category = (FavoriteCategory) v.getTag();
						categoriesRemove(category);
					}
				}
			}
		}
	}

	@Override
	public void runTask(int task, Object... params) {
		switch (task) {
			case TASK_CATEGORIES_REQUEST: {
				runTaskCategoriesRequest(params);
				break;
			}
			case TASK_CATEGORIES_UPDATE: {
				runTaskCategoriesUpdate(params);
				break;
			}
			case TASK_SEND_CATEGORIES: {
				runTaskSendCategories(params);
				break;
			}
			case TASK_SPINNER: {
				runTaskShowSpinner(params);
				break;
			}
			case TASK_SIGN_IN_BEFORE_LAUNCH: {
				runTaskSignInBeforeLaunch(params);
				break;
			}
			case TASK_LAUNCH_ACTIVITY: {
				runTaskLaunchActivity(params);
				break;
			}
			case TASK_FINISH: {
				runTaskFinish(params);
				break;
			}
		}
	}

	/**
	 * Fetches with the spinner shown and drops collections whose code is "coupons". On any
	 * exception the stack trace is printed, and the session receives whatever categories held at
	 * that point, possibly null, which the rebuild shows as the no-content state.
	 */
	private void runTaskCategoriesRequest(Object... params) {
		FavoriteCategory[] categories = null;
		try {
			execUI(TASK_SPINNER, true);
			MyBookOrganizeGetTask task = new MyBookOrganizeGetTask(this);
			JSONObject json = task.execute();
			JSONArray array = json.getJSONArray("collections");
			categories = FavoriteCategory.parseArray(array);

			// leave out the "coupons" category
			List<FavoriteCategory> list = new ArrayList<FavoriteCategory>();
			for (FavoriteCategory category : categories) {
				if (!"coupons".equals(category.code)) {
					list.add(category);
				}
			}
			categories = new FavoriteCategory[list.size()];
			list.toArray(categories);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Placed in finally, so the session is always updated and the spinner always hidden,
			// even when the request or the parsing throws.
			Data.myBookSession().setOrganize(categories);
			execUI(TASK_SPINNER, false);
		}
	}

	private void runTaskCategoriesUpdate(Object... params) {
		// Null means the fetch failed and shows the no-content view; an empty array hides that
		// view but still leaves both grids empty and the remove link unchanged.
		FavoriteCategory[] Categories = Data.myBookSession().getOrganize();

		View no_content = findViewById(R.id.no_content);
		no_content.setVisibility(Categories == null ? View.VISIBLE : View.GONE);

		ViewGroup[] grids = new ViewGroup[] {
			(ViewGroup) findViewById(R.id.grid1),
			(ViewGroup) findViewById(R.id.grid2)
		};
		// Both grids are cleared on every rebuild, so a repeated session update redraws the cells
		// instead of appending duplicates.
		grids[0].removeAllViews();
		grids[1].removeAllViews();

		if (Categories == null || Categories.length == 0) {
			return;
		}

		findViewById(R.id.remove_link).setVisibility(View.VISIBLE);

		// inject primary category
		if (getIntent().getBooleanExtra("selectPrimary", false)) {
			// Only in primary-selection mode, and only for a business not yet saved, is its
			// primary collection preselected, and only when the fetched list has that code and it
			// is not already selected; doing this before the reorder moves it to the top as well.
			Business business = getIntent().getParcelableExtra("business");
			if (!business.inMyBook && business.primaryCollection != null) {
				String primary = business.primaryCollection;
				for (int i = 0; i < Categories.length; i++) {
					if (Categories[i].code.equals(primary)) {
						FavoriteCategory category = Categories[i];
						if (!categoriesContain(category)) {
							m_categories.add(category);
						}
						break;
					}
				}
			}
		}

		// move assigned categories to top of list
		int count = m_categories.size();
		// Stable move-to-front: each selected code is searched from pos onward and shifted into
		// slot pos. For the list [A,B,C,D] and the selection [C,A], C moves to slot 0, giving
		// [C,A,B,D] with pos 1; A is then found at slot 1 and stays, and pos becomes 2. Selected
		// codes missing from the list are skipped.
		int pos = 0;
		for (int i = 0; i < count; i++) {
			FavoriteCategory category = m_categories.get(i);
			for (int j = pos; j < Categories.length; j++) {
				if (category.code.equals(Categories[j].code)) {
					FavoriteCategory temp = Categories[j];
					for (int k = j; k > pos; k--) {
						Categories[k] = Categories[k - 1];
					}
					Categories[pos] = temp;
					pos++;
					break;
				}
			}
		}

		// add category cells
		View add_wrapper = createAddCategoryItem();
		// The add cell takes the first slot of grid1, so category i goes to grids[(i + 1) % 2]:
		// category 0 to grid2, 1 to grid1, 2 to grid2, keeping the cells alternating between the
		// two grids.
		grids[0].addView(add_wrapper);
		((LinearLayout.LayoutParams) add_wrapper.getLayoutParams()).weight = 1;
		for (int i = 0; i < Categories.length; i++) {
			FavoriteCategory category = Categories[i];
			MyBookOrganizeGridItem item = new MyBookOrganizeGridItem(this);
			item.setOnClickListener(LogClickListener.get(this));
			item.setId(R.id.organize_item);
			item.setText(category.name, category.count);
			item.setTag(category);
			item.setCountVisibility(false);

			// A bundled image for the code wins; otherwise the icon URL is loaded through the
			// shared cache, and when there is neither, the image is set to resource 0.
			int categoryImage = UIUtil.getMyBookCategoryImage(this, category.code);
			if (categoryImage > 0) {
				item.setImageResource(categoryImage);
			} else if (category.icon != null) {
				item.setImageUrl(category.icon, m_bitmapCache);
			} else {
				item.setImageResource(0);
			}

			boolean check = categoriesContain(category);
			item.setChecked(check);

			grids[(i + 1) % grids.length].addView(item);
			((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;
		}

		// add padding
		count = grids[0].getChildCount();
		// grid2 is filled with invisible placeholders up to grid1's child count, so the weight-1
		// cells line up. With 4 categories, grid1 holds the add cell plus categories 1 and 3 while
		// grid2 holds 0 and 2, so one placeholder is added.
		for (int g = 1; g < grids.length; g++) {
			int c = grids[g].getChildCount();
			while (c < count) {
				MyBookOrganizeGridItem item = new MyBookOrganizeGridItem(this);
				item.setVisibility(View.INVISIBLE);
				grids[g].addView(item);
				((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;
				c++;
			}
		}
	}

	private void runTaskSendCategories(Object... params) {
		try {
			execUI(TASK_SPINNER, true);

			// params[0] is the array snapshot made in onClickDone; it is turned into the list of
			// codes sent by the add task.
			FavoriteCategory[] categories = (FavoriteCategory[]) params[0];
			String[] collections = new String[categories.length];
			for (int i = 0; i < collections.length; i++) {
				collections[i] = categories[i].code;
			}
			Business business = getIntent().getParcelableExtra("business");

			// A non-empty selection saves the business under those codes, while an empty one
			// removes it from the book; each path records the change in mipSession by ypId and
			// broadcasts it.
			if (categories != null && categories.length > 0) {
				// add business to my book
				MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
				task.setBusiness(business);
				task.setCollections(collections);
				task.execute();
				Data.mipSession().setMyBookBusinessAdded(business.impression.ypId);
				YPBroadcast.myBookBusinessAdded(this, business, -1);
			} else {
				// delete business from my book
				MyBookBusinessesDeleteTask task = new MyBookBusinessesDeleteTask(this);
				task.setYpid(business.impression.ypId);
				task.execute();
				Data.mipSession().setMyBookBusinessDeleted(business.impression.ypId);
				YPBroadcast.myBookBusinessRemoved(this, business, -1);
				logMyBookRemove();
			}
			YPBroadcast.myBookChanged(this);

			// Finishing is reached only when the add or delete task did not throw; on an exception
			// the screen stays open and the finally block just hides the spinner.
			execUI(TASK_FINISH, RESULT_OK, categories);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			execUI(TASK_SPINNER, false);
		}
	}

	private void runTaskSignInBeforeLaunch(Object... params) {
		try {
			// Prompts for sign-in only when there is no user or the user is not signed in; if the
			// user is still not signed in afterwards, nothing is launched.
			User user = Data.appSession().getUser();
			if (user == null || !user.isSignedInToYP()) {
				// ask the user to sign in
				JoinLandingActivityTask join = new JoinLandingActivityTask(this);
				user = join.execute();
			}
			if (user != null && user.isSignedInToYP()) {
				// Params are the intent and request code. Forward to LAUNCH_ACTIVITY.
				execUI(TASK_LAUNCH_ACTIVITY, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskLaunchActivity(Object... params) {
		Intent intent = (Intent) params[0];
		// A missing or negative request code starts the activity without expecting a result.
		int requestCode = params.length > 1 ? (Integer) params[1] : -1;
		if (requestCode >= 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	private void runTaskShowSpinner(Object... params) {
		boolean show = (Boolean) params[0];
		View spinner = findViewById(R.id.spinner);
		spinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void runTaskFinish(Object... params) {
		int result = (Integer) params[0];
		FavoriteCategory[] categories = (FavoriteCategory[]) params[1];
		Business business = getIntent().getParcelableExtra("business");

		// A business not yet in the book with a non-empty selection gets the added toast, an empty
		// selection gets the removed toast, and re-filing a business already in the book shows no
		// toast.
		boolean add = categories != null && categories.length > 0;

		CharSequence toast = null;

		if (!business.inMyBook && add) {
			toast = UIUtil.formatMybookAdded(categories);
		} else if (!add) {
			toast = UIUtil.formatMybookRemoved(business);
		}
		if (toast != null) {
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}

		YPBroadcast.myBookBusinessOrganized(this, business, -1, categories);

		Intent intent = new Intent();
		intent.putExtra("business", business);
		intent.putExtra("categories", categories);
		// invokedByAdd2MyBook tells the caller that the business was not in the book when this
		// screen opened.
		intent.putExtra("invokedByAdd2MyBook", !business.inMyBook);
		setResult(result, intent);
		finish();
	}

	@Override
	public void onSessionChanged(Session session, String key) {
		// Only the MyBookSession "organize" key matters here: it marks the fetch as finished and
		// rebuilds the grids.
		if (session instanceof MyBookSession) {
			if ("organize".equals(key)) {
				m_requestFinished = true;
				execUI(TASK_CATEGORIES_UPDATE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ADD_CATEGORY: {
				onActivityResultAddCategory(resultCode, data);
				break;
			}
		}
	}

	private void onActivityResultAddCategory(int resultCode, Intent data) {
		// A newly created collection is appended as selected, and the list is fetched again so
		// that its cell appears checked; a cancelled result changes nothing.
		if (resultCode == RESULT_OK) {
			FavoriteCategory category = data.getParcelableExtra("category");
			m_categories.add(category);
			execBG(TASK_CATEGORIES_REQUEST);
		}
	}

	/**
	 * Builds Adms and YPCST bundles only for the cancel and done ids, each with its own fixed link
	 * type; done also attaches the business to the YPCST event, and any other id logs nothing.
	 */
	private void logClick(int id, Object... params) {
		Business business = getIntent().getParcelableExtra("business");
		String admsPageName = getIntent().getStringExtra("admsPageName");

		Bundle adms = null;
		Bundle ypcst = null;

		switch (id) {
			case R.id.cancel:
				// log Adms
				adms = new Bundle();
				adms.putString("prop6", "265");
				adms.putString("eVar6", "265");
				adms.putString("prop8", admsPageName);
				adms.putString("eVar8", admsPageName);

				// log YPCST
				ypcst = new Bundle();
				ypcst.putString("linkType", "265");
				break;

			case R.id.done:
				// log Adms
				adms = new Bundle();
				adms.putString("prop6", "1898");
				adms.putString("eVar6", "1898");
				adms.putString("prop8", admsPageName);
				adms.putString("eVar8", admsPageName);

				// log YPCST
				ypcst = new Bundle();
				ypcst.putString("linkType", "1898");
				ypcst.putParcelable("business", business);
				break;
		}

		if (adms != null) {
			Log.admsClick(this, adms);
		}

		if (ypcst != null) {
			Log.ypcstClick(this, ypcst);
		}
	}

	/**
	 * Logged on every tap of the add cell, whether or not sign-in succeeds afterwards, with the
	 * business's category code as prop65.
	 */
	private void logMyBookCollectionAddCustom()	{
		Business business = getIntent().getParcelableExtra("business");
		String admsPageName = getIntent().getStringExtra("admsPageName");

		// log adms
		String linkType = "537";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkType);
		adms.putString("eVar6", linkType);
		adms.putString("prop8", admsPageName);
		adms.putString("eVar8", admsPageName);
		adms.putString("prop65", LogUtil.getCategoryCode(business));
		Log.admsClick(this, adms);

		// log ypcst
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", linkType);
		Log.ypcstClick(this, ypcst);
	}

	private void logMyBookCollectionSelect(boolean addedToCollection)	{
		Business business = getIntent().getParcelableExtra("business");
		String admsPageName = getIntent().getStringExtra("admsPageName");

		// log adms
		// link type depends on whether the collection was selected or deselected
		String linkType = addedToCollection ? "477" : "515";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkType);
		adms.putString("eVar6", linkType);
		adms.putString("prop8", admsPageName);
		adms.putString("eVar8", admsPageName);
		adms.putString("prop65", LogUtil.getCategoryCode(business));
		Log.admsClick(this, adms);

		// log ypcst
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", linkType);
		Log.ypcstClick(this, ypcst);
	}

	/**
	 * Logs the removal with its own link type and an extra events value, and also attaches the
	 * business to the YPCST event; it is called only from the delete path of
	 * runTaskSendCategories.
	 */
	private void logMyBookRemove() {
		Business business = getIntent().getParcelableExtra("business");
		String admsPageName = getIntent().getStringExtra("admsPageName");

		// log adms
		String linkType1 = "1774";
		Bundle adms = new Bundle();
		adms.putString("prop6", linkType1);
		adms.putString("eVar6", linkType1);
		adms.putString("prop8", admsPageName);
		adms.putString("eVar8", admsPageName);
		adms.putString("prop65", LogUtil.getCategoryCode(business));
		adms.putString("events", "event57");
		Log.admsClick(this, adms);

		// log ypcst
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", linkType1);
		ypcst.putParcelable("business", business);
		Log.ypcstClick(this, ypcst);
	}
}
