/*
 * Lets the user pick one or more teams of a promo and, once at least one is picked, saves the
 * promo to the session and passes the chosen names to PTAUtils.updateUser. onCreate builds a
 * PTAGradeModel for each team name in the "pta_promo" extra and hands the list to PTAGradeAdapter.
 * The adapter reports selection changes back through onGradeStateChanged, and the Done handler
 * reads the adapter's current list. The user profile, attributes and referral code passed to
 * updateUser come from the same launching intent.
 */
package com.pelnonix.android.ypmobile.pta;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.util.PTAUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to select the grade
 */
public class PTASelectGradeActivity extends YPMenuActivity implements View.OnClickListener, PTAGradeSelectedListener {
    private ListView mGradeListView;

    private PTAGradeAdapter mAdapter;
    private Promo mPromo;
    private Button mDoneButton;
    private TextView mErrorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pta_select_grade_activity);

        Intent intent = getIntent();
        // The promo extra must be present with a non-null teamType, since onCreate, onResume and
        // the error text all dereference it.
        mPromo = intent.getParcelableExtra("pta_promo");
        List<PTAGradeModel> modelArrayList = new ArrayList<>();

        // A null or empty teamNames gives an empty list, so no team rows are shown.
        if (mPromo.teamNames != null && mPromo.teamNames.length > 0) {
            for (String name: mPromo.teamNames) {
                PTAGradeModel gradeModel = new PTAGradeModel(name);
                modelArrayList.add(gradeModel);
            }
        }

        mDoneButton = (Button) findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(this);

        mErrorTextView = (TextView) findViewById(R.id.tv_error_message);

        // Show the legal info with clickable links
        updateLegalInfo();

        String headerLabel = String.format(getString(R.string.select_grade), mPromo.teamType.toLowerCase());

        TextView headerView = (TextView) getLayoutInflater().inflate(R.layout.pta_grade_header_text, null);
        headerView.setText(headerLabel);

        mGradeListView = (ListView) findViewById(R.id.lv_grade);
        // The header is added before setAdapter, which older Android versions require; its text
        // uses the team type in lower case.
        mGradeListView.addHeaderView(headerView);
        mGradeListView.setHeaderDividersEnabled(false);
        mAdapter = new PTAGradeAdapter(this, modelArrayList);
        mAdapter.setGradeSelectedListener(this);
        mGradeListView.setAdapter(mAdapter);
    }

    private void updateLegalInfo() {
        TextView legalTextView = (TextView) findViewById(R.id.tv_pta_legal_info);
        legalTextView.setVisibility(View.VISIBLE);
        legalTextView.setText(PTAUtils.getLegalInfo(this));
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar mToolbar = getActionBarToolbar();
        enableToolbarBackButton();
        // Capitalizes only the first letter, so "grade" becomes "Grade"; an empty teamType would
        // make substring throw.
        String teamType =  mPromo.teamType.substring(0, 1).toUpperCase() + mPromo.teamType.substring(1);
        String title = String.format(getString(R.string.title_select_team), teamType);
        mToolbar.setTitle(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                // Collects the names of the selected rows; with none selected the promo is not
                // saved and the error text is shown instead.
                List<PTAGradeModel> modelArrayList = mAdapter.getUpdatedGradeList();
                List<String> modelList = new ArrayList<>();
                for (PTAGradeModel gradeModel : modelArrayList) {
                    if(gradeModel.isSelected()) {
                        modelList.add(gradeModel.getName());
                    }
                }

                if (modelList.size() > 0) {
                    Data.appSession().addPromo(mPromo);
                    UserProfile lUserProfile = getIntent().getParcelableExtra("pta_user");
                    String referralCode = getIntent().getStringExtra("referralCode");
                    List<UserPTAAttribute> lUserPTAAttributeList = getIntent().getParcelableArrayListExtra(
                        "pta_user_attributes");
                    PTAUtils ptaUtils = new PTAUtils(this);
                    ptaUtils.updateUser(mPromo, lUserProfile, lUserPTAAttributeList, modelList, false, null,
                        referralCode);
                } else {
                    updateErrorScreen();
                }

                break;
        }
    }

    public void updateErrorScreen() {
        String baseErrorString = getResources().getString(R.string.select_grade_error);
        mErrorTextView.setVisibility(View.VISIBLE);
        // Fills the error format with the lower-cased team type, matching the header wording.
        String errorString = String.format(baseErrorString, mPromo.teamType.toLowerCase());
        mErrorTextView.setText(errorString);
    }

    @Override
    public void onGradeStateChanged() {
        List<PTAGradeModel> modelArrayList = mAdapter.getUpdatedGradeList();
        for (PTAGradeModel gradeModel : modelArrayList) {
            if (gradeModel.isSelected()) {
                mDoneButton.setBackgroundResource(R.drawable.button_green_states);
                break;
            } else {
                mDoneButton.setBackgroundResource(R.drawable.button_blue_states);
            }
        }
    }
}
