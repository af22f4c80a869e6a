/*
 * Lets the user pick a fuel grade and a sort order for gas station results, starting from the
 * "grade" and "sort" strings in the launching Intent. onCreate maps each string to a radio button
 * id held in m_gradeId and m_sortId. onCheckedChanged keeps those ids current and logs changes,
 * and Done turns them back into lowercase strings returned as the result.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.log.SRPLogging;

/**
 * Filter screen for gas stations: fuel grade and sort order.
 *
 */
public class GasFilterActivity extends YPMenuActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Ids of the checked radio buttons are the screen's only state until Done converts them.
     */
    private int m_sortId;

    private int m_gradeId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SRPLogging.setFilterPageName(2);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gas_filters_activity);

        View content = getWindow().getDecorView();
        ViewUtil.adjustTextViewMargins(content);


        //grade
        String grade = getIntent().getStringExtra("grade");
        // Matching ignores case, and any unrecognized or missing grade falls back to regular. So
        // "Premium" is returned as "premium" and an unknown value as "regular".
        if ("midgrade".equalsIgnoreCase(grade)) {
            m_gradeId = R.id.midgrade_radio_btn;
        } else if ("premium".equalsIgnoreCase(grade)) {
            m_gradeId = R.id.premium_radio_btn;
        } else if ("diesel".equalsIgnoreCase(grade)) {
            m_gradeId = R.id.diesel_radio_btn;
        } else {
            m_gradeId = R.id.regular_radio_btn;
        }
        ((RadioButton) findViewById(m_gradeId)).setChecked(true);
        ((RadioGroup) findViewById(R.id.gradeGroup)).setOnCheckedChangeListener(this);

        //sort
        String sort = getIntent().getStringExtra("sort");
        // Only "price" selects price sorting. Anything else, including no extra, sorts by
        // distance.
        if ("price".equalsIgnoreCase(sort)) {
            m_sortId = R.id.price_radio_btn;
        } else {
            m_sortId = R.id.distance_radio_btn;
        }
        ((RadioButton) findViewById(m_sortId)).setChecked(true);
        ((RadioGroup) findViewById(R.id.sortGroup)).setOnCheckedChangeListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        SRPLogging.setFilterPageName(2);
        getActionBarToolbar();
        setDualToolBarItemsVisibility(true);
    }

    /**
     * Shows Cancel, Reset and Done, all handled by onClick, and hides the default toolbar items. A
     * false argument does nothing.
     */
    private void setDualToolBarItemsVisibility(boolean isVisible) {
        if (isVisible) {
            Resources res = getResources();
            showDualActionToolBarItem(R.id.menu_dual_left_button, res.getString(android.R.string.cancel), this);
            showDualActionToolBarItem(R.id.menu_dual_right_button, res.getString(R.string.filter_view_reset_button), this);
            showDualActionToolBarItem(R.id.menu_dual_done_button, res.getString(R.string.done_button), this);
            showToolbarDefaultItems(false);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Only a button that is now checked is acted on, and the group's id decides which field
        // changes.
        View radioButton = radioGroup.findViewById(i);
        Checkable checkable = (Checkable) radioButton;
        if (checkable.isChecked()) {
            switch (radioGroup.getId()) {
                case R.id.gradeGroup:
                    onCheckedChangedGrade(radioGroup, i);
                    break;
                case R.id.sortGroup:
                    onCheckedChangedSort(radioGroup, i);
                    break;
                default:
                    break;
            }
        }
    }

    private void onCheckedChangedGrade(RadioGroup radioGroup, int id) {
        // Logging fires only on a real change, so re-checking the current button, for example
        // Reset when already at the defaults, logs nothing.
        if (id != m_gradeId) {
            m_gradeId = id;
            SRPLogging.loggingFilterClick(this, m_gradeId, false);
        }
    }

    private void onCheckedChangedSort(RadioGroup radioGroup, int id) {
        if (id != m_sortId) {
            m_sortId = id;
            SRPLogging.loggingFilterClick(this, m_sortId, false);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_dual_done_button: //done
                Intent intent = new Intent();

                //grade
                String grade = "";
                if (m_gradeId == R.id.midgrade_radio_btn) {
                    grade = "midgrade";
                } else if (m_gradeId == R.id.premium_radio_btn) {
                    grade = "premium";
                } else if (m_gradeId == R.id.diesel_radio_btn) {
                    grade = "diesel";
                } else {
                    grade = "regular";
                }
                intent.putExtra("grade", grade);

                //sort
                String sort = "";
                if (m_sortId == R.id.price_radio_btn) {
                    sort = "price";
                } else {
                    sort = "distance";
                }
                intent.putExtra("sort", sort);


                // The result is set before finish so the caller receives it. The Done click is
                // logged after finish is requested.
                setResult(RESULT_OK, intent);
                finish();

                SRPLogging.loggingFilterClick(this, R.id.menu_dual_done_button, false);
                break;

            case R.id.menu_dual_left_button: //cancel
                // No result is set, so the caller gets the Activity default, RESULT_CANCELED.
                finish();
                break;

            // Reset only checks regular and distance. The groups' listener then updates the ids
            // and logs, and nothing is returned until Done.
            case R.id.menu_dual_right_button: //reset
                ((RadioButton) findViewById(R.id.regular_radio_btn)).setChecked(true);
                ((RadioButton) findViewById(R.id.distance_radio_btn)).setChecked(true);
                break;
        }
    }
}
