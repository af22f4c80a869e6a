/*
 * Runs MyBook onboarding as an intro page with a get-started button, then a tour page that steps
 * through questions fetched from the server. For each question the user can add a business or skip
 * it. The fetch is queued with execBG and its result is stored in the shared MyBookSession, and
 * the session's change callback sets m_requestFinished and queues TASK_QUESTIONS_UPDATE with
 * execUI. That update copies the questions in and resolves a get-started tap made before the fetch
 * ended. Page, question index and flags survive recreation through the instance state, and leaving
 * marks onboarding seen and opens the all-business screen.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.MyBookAddIntent;
import com.pelnonix.android.ypmobile.intent.MyBookAllBusinessIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookAnswerQuestionTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookOnboardQuestionsGetTask;
import com.pelnonix.android.ypmobile.util.ShrinkTextViewListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookOnboardingActivity extends YPActivity implements View.OnClickListener, Session.Listener
{
	/**
	 * Visible page: 0 shows the intro view, 1 the explanation view, and any other value hides
	 * both; getADMSPageName maps it to a logging page name.
	 */
	private int m_page;
	/**
	 * Questions copied from MyBookSession after it reports them; null before that or when the
	 * fetch failed.
	 */
	private MyBookQuestion[] m_questions;
	/**
	 * Index into m_questions of the question on screen; setupQuestions resets it to 0 when it is
	 * out of range.
	 */
	private int m_question;
	/**
	 * Set once the session reports onboarding questions, whether the fetch stored questions or
	 * null.
	 */
	private boolean m_requestFinished;
	/**
	 * Remembers a get-started tap made before the fetch finished, so runTaskQuestionsUpdate can
	 * act on it.
	 */
	private boolean m_pendingGetStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registered before the fetch is queued below, so its session change reaches this
		// activity; removed again in onDestroy.
		Data.myBookSession().addListener(this);

		if (savedInstanceState != null)
		{
			m_page = savedInstanceState.getInt("page");
			m_questions = restoreQuestions(savedInstanceState);
			m_question = savedInstanceState.getInt("question");
			m_requestFinished = savedInstanceState.getBoolean("requestFinished");
			m_pendingGetStarted = savedInstanceState.getBoolean("pendingGetStarted");
		}

		setContentView(R.layout.mybook_onboarding);

		View decor = getWindow().getDecorView();
		ViewUtil.addOnClickListeners(decor, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(decor);

		// Runs after state is restored, so the restored page and question decide what is shown.
		setupPages();
		setupQuestionViews();
		setupQuestions();

		// Only on first creation; a recreated activity keeps its restored questions and queues no
		// new request.
		if (savedInstanceState == null)
		{
			// start getting questions from server.
			execBG(TASK_QUESTIONS_REQUEST);
			
			logADMSPageView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("page", m_page);
		outState.putParcelableArray("questions", m_questions);
		outState.putInt("question", m_question);
		outState.putBoolean("requestFinished", m_requestFinished);
		outState.putBoolean("pendingGetStarted", m_pendingGetStarted);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		Data.myBookSession().removeListener(this);
		
		// Clears the shared questions only when the activity is leaving for good, not when it is
		// destroyed to be recreated.
		if (isFinishing())
		{
			Data.myBookSession().setOnboardingQuestions(null);
		}
	}

	/**
	 * The saved array comes back typed as Parcelable[], so each element is cast on its own;
	 * returns null when no questions were saved.
	 */
	private MyBookQuestion[] restoreQuestions(Bundle savedInstanceState)
	{
		Parcelable[] questions = savedInstanceState.getParcelableArray("questions");

		if (questions == null)
		{
			return null;
		}

		MyBookQuestion[] result = new MyBookQuestion[questions.length];

		for (int i = 0; i < result.length; i++)
			result[i] = (MyBookQuestion)questions[i];

		return result;
	}

	/**
	 * Only pages 0 and 1 have views, so after continueToNextPage takes m_page past 1 neither is
	 * visible.
	 */
	private void setupPages()
	{
		findViewById(R.id.content_container).setBackgroundColor(Color.BLACK);
		
		View view = findViewById(R.id.intro_view);
		view.setVisibility(m_page == 0 ? View.VISIBLE : View.GONE);

		view = findViewById(R.id.explanation_view);
		view.setVisibility(m_page == 1 ? View.VISIBLE : View.GONE);
	}

	private void setupQuestionViews()
	{
		View view = findViewById(R.id.question_text);

		ViewTreeObserver observer = view.getViewTreeObserver();
		// The listener is attached once and stays for the activity's lifetime, seeing every later
		// layout of the question text.
		observer.addOnGlobalLayoutListener(new ShrinkTextViewListener((TextView)view));
	}

	/**
	 * Example: with 3 questions and m_question 2, the counter reads "3 of 3" and the done label
	 * becomes "Done »". With no questions it shows "1 of 1", the default question and a null
	 * category.
	 */
	private void setupQuestions()
	{
		int total = m_questions != null ? m_questions.length : 0;
		int current = m_question;

		if (current < 0 || current >= total)
		{
			current = 0;
			m_question = 0;
		}
		
		View counter = findViewById(R.id.question_counter);
		
		if (total > 0)
		{			
			((TextView)counter).setText((current+1) + " of " + total);

			// Set Done if it is last question
			if (current == m_questions.length - 1)
			{
				TextView doneLabel = (TextView)findViewById(R.id.done_label);
				doneLabel.setText("Done \u00bb");
			}
		}
		else
			((TextView)counter).setText("1 of 1");

		String question = "What's your favorite local business?";
		String category = null;
		View questionText = findViewById(R.id.question_text);

		// False whenever there are no questions, since current is then 0 and total 0.
		if (current < total)
		{
			question = m_questions[current].question;
			category = m_questions[current].collection;
		}
		
		((TextView)questionText).setText(question);
		
		((TextView)questionText).setTextSize(16);

		// Question and category are tagged on the view for the click logging set up in onCreate.
		Bundle clickData = new Bundle();
		clickData.putString("question", question);
		clickData.putString("category", category);
		findViewById(R.id.question_text).setTag(R.id.tag_logging_clickdata, clickData);
	}

	/**
	 * Hides the info view if it is showing, advances one page and logs a page view under the new
	 * page's name.
	 */
	private void continueToNextPage()
	{
		View info = findViewById(R.id.info_view);

		if (info.getVisibility() == View.VISIBLE)
		{
			info.setVisibility(View.GONE);
		}

		m_page++;
		setupPages();
		
		logADMSPageView();
	}

	private void continueToNextQuestion()
	{
		int total = m_questions != null ? m_questions.length : 0;

		// With no questions total - 1 is -1, so this goes straight to finishing.
		if (m_question < total - 1)
		{
			m_question++;
			setupQuestions();
		}
		else
		{
			continueToMyBookAndFinish();
		}
	}

	private void continueToMyBookAndFinish()
	{
		// Marks onboarding seen before opening the all-business screen and closing this one.
		Data.appSettings().myBookOnboardingSeen().set(true);
		getIntent().getBooleanExtra("backEnabled", false);
		MyBookAllBusinessIntent intent = new MyBookAllBusinessIntent(this);
		startActivity(intent);
		
		finish();
	}

	//
	// Clicks
	//

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.get_started_button:
				onClickStart(view);
				break;
			case R.id.question_text:
				onClickQuestion(view);
				break;
			case R.id.done_label:
				onClickQuestionSkip(view);
				break;
			case R.id.close_button:
			// Close buttons and the info view all end onboarding the same way.
			case R.id.info_view:
			case R.id.explanation_close_button:
				onClickClose(view);
				break;
		}
	}

	private void onClickClose(View view)
	{
		continueToMyBookAndFinish();
	}

	/**
	 * Sets the seen flag even when the tap has to wait for the fetch.
	 */
	private void onClickStart(View view)
	{
		Data.appSettings().myBookOnboardingSeen().set(true);
		
		// If the request is finished, start. Otherwise indicate we tapped start.
		if (!m_requestFinished) {
			m_pendingGetStarted = true;
			return;
		} else if (m_questions == null || m_questions.length == 0) {
			continueToMyBookAndFinish();
		} else {
			continueToNextPage();
		}
	}

	private void onClickQuestion(View view)
	{
		MyBookQuestion question = null;

		// With no questions a null question is passed to the add screen.
		if (m_questions != null)
			question = m_questions[m_question];

		MyBookAddIntent intent = new MyBookAddIntent(this);
		intent.setLoggingPageName("mybook_tour");
		intent.setBackHasSuggestions(true);
		intent.setQuestion(question);
		startActivityForResult(intent, REQUEST_QUESTION);
	}

	/**
	 * Reports a skip only when a question is in range, then advances in either case.
	 */
	public void onClickQuestionSkip(View view)
	{
		if (m_questions != null && m_question < m_questions.length)
			execBG(TASK_QUESTION_SKIPPED, m_questions[m_question]);

		continueToNextQuestion();
	}

	//
	// Activity Result
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_QUESTION:
				onActivityResultQuestion(resultCode, data);
				break;
		}
	}

	private void onActivityResultQuestion(int resultCode, Intent data)
	{
		// On success, reports the question answered, adds the returned "business" extra, shows a
		// toast and advances.
		if (resultCode == RESULT_OK)
		{
			if (m_questions != null && m_question < m_questions.length)
				execBG(TASK_QUESTION_ANSWERED, m_questions[m_question]);

			execBG(TASK_BUSINESS_ADD_REQUEST, data.getParcelableExtra("business"));
			Toast.makeText(this, "Successfully added!", Toast.LENGTH_LONG).show();

			continueToNextQuestion();
		}
		else if (resultCode == 1)
		{
			finish();
		}
	}

	//
	// Tasks
	//

	@Override
	public void runTask(int id, Object... params)
	{
		switch (id)
		{
			case TASK_QUESTIONS_REQUEST:
				runTaskQuestionsRequest(params);
				break;
			case TASK_QUESTIONS_UPDATE:
				runTaskQuestionsUpdate(params);
				break;
			case TASK_QUESTION_ANSWERED:
				runTaskQuestionAnswered(params);
				break;
			case TASK_QUESTION_SKIPPED:
				runTaskQuestionSkipped(params);
				break;
			case TASK_BUSINESS_ADD_REQUEST:
				runTaskBusinessAddRequest(params);
				break;
		}
	}

	/**
	 * Any failure, such as a failed request or a missing "questions" key, leaves questions null.
	 */
	private void runTaskQuestionsRequest(Object... params)
	{
		MyBookQuestion[] questions = null;

		try
		{
			MyBookOnboardQuestionsGetTask task = new MyBookOnboardQuestionsGetTask(this);
			JSONObject response = task.execute();
			JSONArray questionsArray = response.getJSONArray("questions");

			questions = MyBookQuestion.parseArray(questionsArray);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a failure, so the session still reports completion and a pending
			// get-started tap is resolved rather than left waiting.
			Data.myBookSession().setOnboardingQuestions(questions);
		}
	}

	/**
	 * Runs through execUI after the session reports questions, so it can change views.
	 */
	private void runTaskQuestionsUpdate(Object... params)
	{
		m_questions = Data.myBookSession().getOnboardingQuestions();
		
		// Check if the button was clicked already.
		if (m_pendingGetStarted)
		{
			m_pendingGetStarted = false;
			
			// If we have no questions, goto my book.
			if (m_questions == null || m_questions.length == 0)
			{
				continueToMyBookAndFinish();
				// Returning here skips setupQuestions, since the activity is finishing.
				return;
			}
			
			// Otherwise continue!
			continueToNextPage();
		}
		
		// Refreshes the counter and question text with the newly received questions.
		setupQuestions();
	}

	/**
	 * Sends an answered mark for the question's id; failures are only printed.
	 */
	private void runTaskQuestionAnswered(Object... params)
	{
		MyBookQuestion question = (MyBookQuestion)params[0];

		try
		{
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(this);
			task.setQuestionId(question.id);
			task.setAnswered();
			task.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as runTaskQuestionAnswered but marks the question skipped.
	 */
	private void runTaskQuestionSkipped(Object... params)
	{
		MyBookQuestion question = (MyBookQuestion)params[0];

		try
		{
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(this);
			task.setQuestionId(question.id);
			task.setSkipped();
			task.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The collection comes from the suggestion's collection or the business's primaryCollection.
	 * For any other type nothing is sent, yet the broadcast and click log still happen; an
	 * exception from execute skips both.
	 */
	private void runTaskBusinessAddRequest(Object... params)
	{
		try
		{
			Object business = params[0];
			if (business instanceof AutoSuggestBusiness) {
				AutoSuggestBusiness suggest = (AutoSuggestBusiness) params[0];
				MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
				task.setCollection(suggest.collection);
				task.setBusiness(suggest);
				task.execute();
			} else if (business instanceof Business) {
				Business br = (Business) params[0];
				String collection = br.primaryCollection;
				MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(this);
				task.setCollection(collection);
				task.setBusiness(br);
				task.execute();
			}
			YPBroadcast.myBookChanged(this);
			
			logADMSClickAddBusiness();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Session Changed Listener
	//

	@Override
	public void onSessionChanged(Session session, String key)
	{
		// Only the onboardQuestions key of a MyBookSession counts; the flag is set here and the
		// update itself is queued with execUI.
		if (session instanceof MyBookSession && "onboardQuestions".equals(key)) {
			m_requestFinished = true;
			execUI(TASK_QUESTIONS_UPDATE);
		}
	}
	
	//
	// Logging
	//
	
	private String getADMSPageName()
	{
		String admsPageName = null;
		
		switch (m_page)
		{
			case 0:
				admsPageName = ADMS_PAGE_NAME_MYBOOK_INTRO;
				break;
			case 1:
				admsPageName = ADMS_PAGE_NAME_MYBOOK_TOUR;
				break;
		}
		
		return admsPageName;
	}

	private void logADMSPageView()
	{
		String admsPageName = getADMSPageName();
		
		Bundle logData = new Bundle();
		logData.putString("pageName", admsPageName);

		Log.admsPageView(this, logData);
	}
	
	/**
	 * Puts the current page name in both prop8 and eVar8, next to the fixed add-to-MyBook values.
	 */
	private void logADMSClickAddBusiness()
	{
		String admsPageName = getADMSPageName();
		
		Bundle logData = new Bundle();
		logData.putString("prop6", ADMS_PROP6_478);
		logData.putString("eVar6", ADMS_EVAR6_478);
		logData.putString("prop8", admsPageName);
		logData.putString("eVar8", admsPageName);
		logData.putString("events", ADMS_EVENTS_ADD_TO_MYBOOK);
		
		Log.admsClick(this, logData);
	}

	/**
	 * Task ids dispatched by runTask.
	 */
	private final static int TASK_QUESTIONS_REQUEST     = 0;
	private final static int TASK_QUESTIONS_UPDATE      = 1;
	private final static int TASK_QUESTION_ANSWERED     = 2;
	private final static int TASK_QUESTION_SKIPPED      = 3;
	private final static int TASK_BUSINESS_ADD_REQUEST  = 4;

	/**
	 * Request code for the add screen, matched in onActivityResult.
	 */
	private final static int REQUEST_QUESTION = 0;
	
	private final static String ADMS_PAGE_NAME_MYBOOK_INTRO = "mybook_intro";
	private final static String ADMS_PAGE_NAME_MYBOOK_TOUR = "mybook_tour";
	
	private final static String ADMS_PROP6_478 = "478";
	private final static String ADMS_EVAR6_478 = "478";
	private final static String ADMS_EVENTS_ADD_TO_MYBOOK = "event3,event52";
}
