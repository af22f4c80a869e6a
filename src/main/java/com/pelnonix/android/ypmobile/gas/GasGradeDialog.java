/*
 * Untitled dialog with four grade toggles. It preselects the grade passed in, closes on the first
 * tap, and leaves the tapped grade in the public m_gasType for the caller to read. Its static
 * helpers turn a GasTypes value, or its ordinal, into the label text that GasRightAreaView also
 * shows.
 */
package com.pelnonix.android.ypmobile.gas;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.R;

public class GasGradeDialog extends AlertDialog implements View.OnClickListener {

	ToggleButton m_gradeViewRegular;
    ToggleButton m_gradeViewMidgrade;
    ToggleButton m_gradeViewPremium;
    ToggleButton m_gradeViewDiesel;
    
    public GasStationDetails.GasTypes m_gasType;
	
    public GasGradeDialog(Context context, GasStationDetails.GasTypes gasType) {
	    super(context);
	    // Window features must be requested before content is set, which happens in onCreate, so
	    // this is done in the constructor.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    m_gasType = gasType;
	    
    }

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.gas_grade_dialog);
        
        m_gradeViewRegular = (ToggleButton) this.findViewById(R.id.gas_grade_chooser_regular);
        m_gradeViewMidgrade = (ToggleButton) this.findViewById(R.id.gas_grade_chooser_midgrade);
        m_gradeViewPremium = (ToggleButton) this.findViewById(R.id.gas_grade_chooser_premium);
        m_gradeViewDiesel = (ToggleButton) this.findViewById(R.id.gas_grade_chooser_diesel);
        
        m_gradeViewRegular.setOnClickListener(this);
        m_gradeViewMidgrade.setOnClickListener(this);
        m_gradeViewPremium.setOnClickListener(this);
        m_gradeViewDiesel.setOnClickListener(this);
        
        // Unleaded and any other value check Regular.
        switch(m_gasType) {
        case Diesel:
            m_gradeViewDiesel.setChecked(true);
            break;
        case Premium:
            m_gradeViewPremium.setChecked(true);
            break;
        case Midgrade:
            m_gradeViewMidgrade.setChecked(true);
            break;
        case Unleaded:
        default:
            m_gradeViewRegular.setChecked(true);
            break;
        }

    }

    @Override
    public void onClick(View v) {
        
        // Every tap dismisses, so the toggles' checked states are never tidied. A tap on an
        // unlisted id still dismisses, with m_gasType unchanged.
        switch(v.getId()){
        case R.id.gas_grade_chooser_regular:
            m_gasType = GasStationDetails.GasTypes.Unleaded;
            break;
        case R.id.gas_grade_chooser_midgrade:
            m_gasType = GasStationDetails.GasTypes.Midgrade;
            break;
        case R.id.gas_grade_chooser_premium:
            m_gasType = GasStationDetails.GasTypes.Premium;
            break;
        case R.id.gas_grade_chooser_diesel:
            m_gasType = GasStationDetails.GasTypes.Diesel;
            break;
        }
        this.dismiss();
        
    }

    /**
     * Unleaded and any other constant map to "Regular"; a null argument throws
     * NullPointerException at the switch.
     */
    static public String getGasGradeButtonLabel(GasStationDetails.GasTypes enumGasType) {
        String s = null;

                switch(enumGasType) {
                case Unleaded:
                default:
                    s = "Regular";
                    break;

                case Midgrade:
                    s = "Midgrade";
                    break;

                case Premium:
                    s = "Premium";
                    break;

                case Diesel:
                    s = "Diesel";
                    break;
                }



        return s;
    }
    
    /**
     * Looks the constant up by ordinal, so the number must be from 0 to values().length - 1, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static public String getGasGradeButtonLabel(int nGasType) {
        return (getGasGradeButtonLabel(GasStationDetails.GasTypes.values()[nGasType]));
    }
    
}
