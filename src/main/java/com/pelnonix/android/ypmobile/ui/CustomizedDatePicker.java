/*
 * Dialog that lets the user pick a date, reports it through OnDateChangedListener and then
 * dismisses itself. onCreate inflates the layout, wires both buttons to onClick and sets the
 * picker to today's date. The Today button reports the date captured at that moment, while the
 * submit button reports whatever the picker shows. Months follow Calendar numbering, starting at 0
 * for January.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.pelnonix.android.ypmobile.R;

import java.util.Calendar;

//==================
public class CustomizedDatePicker extends Dialog implements android.view.View.OnClickListener
{
    private DatePicker m_pDatePicker;
    private Button m_pBtnToday;
    private Button m_pBtnSubmit;
    /**
     * The date is captured once in onCreate and is not refreshed while the dialog stays open.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private OnDateChangedListener m_pCallback;

    //----------------------
    public interface OnDateChangedListener
    {
        /**
         * monthOfYear is zero-based, as taken from Calendar.MONTH or DatePicker.getMonth().
         */
        public void onDateChanged(CustomizedDatePicker view, int year, int monthOfYear, int dayOfmonth);
    }
    
    //------------------------------------------------------
    public CustomizedDatePicker(Context context, OnDateChangedListener callBack)
    {
        super(context);
        // May be null; the buttons then only dismiss the dialog.
        m_pCallback = callBack;
    }
    
    //------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customizeddatepicker);
        setTitle("Jump To:");

        m_pDatePicker = (DatePicker)findViewById(R.id.date_picker_dialog);
        m_pBtnToday = (Button)findViewById(R.id.datepicker_today_button);
        m_pBtnSubmit = (Button)findViewById(R.id.datepicker_showevent_button);
        m_pBtnToday.setOnClickListener(this);
        m_pBtnSubmit.setOnClickListener(this);
        
        // initialize to current date
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        m_pDatePicker = (DatePicker)findViewById(R.id.date_picker_dialog);
        m_pDatePicker.updateDate(mYear, mMonth, mDay);
    }
    
    //------------------------------------------------------
    public void updateDate(int inYear, int inMonth, int inDay)
    {
        // m_pDatePicker is assigned only in onCreate, so this must be called after the dialog has
        // been created, for example after show().
        m_pDatePicker.updateDate(inYear, inMonth, inDay);
    }
    
    //------------------------------------------------------
    public void onClick(View view)
    {
        // Today reports the stored creation-time date rather than reading the picker, so any
        // scrolling the user did is ignored.
        if(view == m_pBtnToday)
        {
            if(m_pCallback != null)
            {
                m_pCallback.onDateChanged(this, mYear, mMonth, mDay);
            }
            this.dismiss();
        }

        else if(view ==m_pBtnSubmit)
        {
            if(m_pCallback != null)
            {
                m_pCallback.onDateChanged(this,m_pDatePicker.getYear(), m_pDatePicker.getMonth(), m_pDatePicker.getDayOfMonth());
            }
            this.dismiss();
        }
    }
}
