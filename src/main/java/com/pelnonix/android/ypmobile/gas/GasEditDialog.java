/*
 * Dialog for choosing the preferred fuel grade and the result filter, good deal or nearest.
 * onCreate reads the current values from RecordKeeper to check the matching toggles. onClick keeps
 * each toggle group single-choice while recording the choice in public fields. It never writes
 * RecordKeeper: on OK it sets m_bOKButtonClicked only when the choice differs from the stored
 * values, and the caller reads m_enumGasGrade and m_nEPLResultFilter after dismissal. Every
 * handled button click is tracked by its id.
 */
package com.pelnonix.android.ypmobile.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

public class GasEditDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Page name sent with each tracked click.
     */
    private static final String PAGE = "homepage_edit_mode";

    ToggleButton m_gradeViewRegular;
    ToggleButton m_gradeViewMidgrade;
    ToggleButton m_gradeViewPremium;
    ToggleButton m_gradeViewDiesel;
    
    ToggleButton m_typeViewGoodDeal;
    ToggleButton m_typeViewNearest;

    public GasStationDetails.GasTypes m_enumGasGrade;
    public int         m_nEPLResultFilter;

    /**
     * Filter numbers compared with RecordKeeper's stored filter; EPLGasWidget treats any value
     * other than 1 as the price-based pick.
     */
    public final int GAS_EPL_RESULT_FILTER_NGD = 0;
    public final int GAS_EPL_RESULT_FILTER_NEAR = 1;

    /**
     * True only when OK was pressed and the grade or filter differs from what RecordKeeper holds;
     * Cancel and an unchanged OK leave it false.
     */
    public boolean    m_bOKButtonClicked = false;

    private YPCST ypcst;

    public GasEditDialog(Activity context) {
        super(context);

        setTitle("Change Gas Settings");
        
        // Each dialog gets its own YPCST, which sends request "632" at construction, before the
        // dialog is shown.
        ypcst = new YPCST();
        ypcst.sendRequest("632");
    }

    @Override
    public void onClick(View v) {
        YPApplication application = YPApplication.getApplication();

        boolean bOKClick = false;

        String clickId = null;

        switch(v.getId()){
            case R.id.gas_grade_regular:
                m_enumGasGrade = GasStationDetails.GasTypes.Unleaded;
                handleGradeBtnClick((ToggleButton) v);
                clickId = "1801";
                break;
            case R.id.gas_grade_midgrade:
                m_enumGasGrade = GasStationDetails.GasTypes.Midgrade;
                handleGradeBtnClick((ToggleButton) v);
                clickId = "1802";
                break;
            case R.id.gas_grade_premium:
                m_enumGasGrade = GasStationDetails.GasTypes.Premium;
                handleGradeBtnClick((ToggleButton) v);
                clickId = "1803";
                break;
            case R.id.gas_grade_diesel:
                m_enumGasGrade = GasStationDetails.GasTypes.Diesel;
                handleGradeBtnClick((ToggleButton) v);
                clickId = "1804";
                break;
            case R.id.gas_type_gooddeal:
                m_nEPLResultFilter = GAS_EPL_RESULT_FILTER_NGD;
                handleFilterBtnClick((ToggleButton) v);
                clickId = "1807";
                break;
            case R.id.gas_type_nearest:
                m_nEPLResultFilter = GAS_EPL_RESULT_FILTER_NEAR;
                handleFilterBtnClick((ToggleButton) v);
                clickId = "1808";
                break;
            case R.id.gas_button_ok:
                int nOldGasGrade = RecordKeeper.getInstance().getGasGrade(true);
                int nOldResultFilter = RecordKeeper.getInstance().getGasEPLResultFilter();
                // Compared by enum ordinal because RecordKeeper keeps the grade as an int.
                if ((nOldGasGrade != m_enumGasGrade.ordinal()) || (nOldResultFilter != m_nEPLResultFilter)) {
                    m_bOKButtonClicked = true;
                }
                clickId = "1810";
                bOKClick = true;
                // falls through to dismiss the dialog
            case R.id.gas_button_cancel:
                dismiss();
                // Keeps "1810" for OK; only a direct Cancel reports "1809".
                if (!bOKClick) {
                    clickId = "1809";
                }
                break;
        }

        // Unknown view ids leave clickId null, so nothing is tracked.
        if (null != clickId) {
            application.getOmniLogger().track(new String[][]{
                    {"prop6", clickId},
                    {"eVar6", clickId},
                    {"prop8", PAGE},
                    {"eVar8", PAGE},
            });
            ypcst.sendLinkClick(clickId);
        }
    }

    /**
     * Clears all four, then checks the clicked one. A ToggleButton flips its own state before
     * onClick runs, so re-checking keeps a tapped, already-checked button on and the group
     * single-choice.
     */
    private void handleGradeBtnClick(ToggleButton tb) {
        m_gradeViewRegular.setChecked(false);
        m_gradeViewMidgrade.setChecked(false);
        m_gradeViewPremium.setChecked(false);
        m_gradeViewDiesel.setChecked(false);

        tb.setChecked(true);
    }

    /**
     * Same single-choice rule for the two filter toggles.
     */
    private void handleFilterBtnClick(ToggleButton tb) {
        m_typeViewGoodDeal.setChecked(false);
        m_typeViewNearest.setChecked(false);
        tb.setChecked(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.gas_edit_dialog);

        m_gradeViewRegular = (ToggleButton) this.findViewById(R.id.gas_grade_regular);
        m_gradeViewMidgrade = (ToggleButton) this.findViewById(R.id.gas_grade_midgrade);
        m_gradeViewPremium = (ToggleButton) this.findViewById(R.id.gas_grade_premium);
        m_gradeViewDiesel = (ToggleButton) this.findViewById(R.id.gas_grade_diesel);
        
        m_gradeViewRegular.setOnClickListener(this);
        m_gradeViewMidgrade.setOnClickListener(this);
        m_gradeViewPremium.setOnClickListener(this);
        m_gradeViewDiesel.setOnClickListener(this);
        
        m_typeViewGoodDeal = (ToggleButton) this.findViewById(R.id.gas_type_gooddeal);
        m_typeViewNearest = (ToggleButton) this.findViewById(R.id.gas_type_nearest);

        m_typeViewGoodDeal.setOnClickListener(this);
        m_typeViewNearest.setOnClickListener(this);

        this.findViewById(R.id.gas_button_cancel).setOnClickListener(this);
        this.findViewById(R.id.gas_button_ok).setOnClickListener(this);

        // The stored int selects the enum by ordinal and, through the switch, the toggle to check;
        // 0 and any unlisted value check Regular.
        int nGasGrade = RecordKeeper.getInstance().getGasGrade(true);
        m_enumGasGrade = GasStationDetails.GasTypes.values()[nGasGrade];
        switch (nGasGrade) {
            case 1:
                m_gradeViewMidgrade.setChecked(true);
                break;
            case 2:
                m_gradeViewPremium.setChecked(true);
                break;
            case 3:
                m_gradeViewDiesel.setChecked(true);
                break;
            default:
                m_gradeViewRegular.setChecked(true);
                break;
        }

        // An unknown stored filter checks Good Deal, but m_nEPLResultFilter keeps the stored
        // number until a filter toggle is tapped.
        m_nEPLResultFilter = RecordKeeper.getInstance().getGasEPLResultFilter();
        switch (m_nEPLResultFilter) {
            case GAS_EPL_RESULT_FILTER_NGD:
                m_typeViewGoodDeal.setChecked(true);
                break;
            case GAS_EPL_RESULT_FILTER_NEAR:
                m_typeViewNearest.setChecked(true);
                break;
            default:
                m_typeViewGoodDeal.setChecked(true);
                break;
        }

    }
}
