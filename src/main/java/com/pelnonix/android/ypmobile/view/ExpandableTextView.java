package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * TextView that shows at most m_maxLines of m_fullText with a trailing view (m_view2) after the
 * last visible row; toggle() switches to the full text. m_view2 must have
 * RelativeLayout.LayoutParams.
 */
public class ExpandableTextView extends TextView {
    private int m_maxLineWidth;
    private int m_maxLines;
    private TextView m_view2;
    private int m_view2Width;
    private int m_view2Height;
    // true when doing "full text" mode, false when "chopped text" mode
    private boolean m_showingFullText;
    private Spanned m_fullText;
    private boolean m_done;
    
    public ExpandableTextView(Context context) {
        super(context);
    }
    
    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Must be called before toggle(). It starts in chopped mode.
     */
    public void setup(int maxLineWidth, Spanned fullText, int maxLines, TextView view2) {
        // stash the params
        m_maxLineWidth = maxLineWidth;
        m_fullText = fullText;
        m_maxLines = maxLines;
        m_view2 = view2;
        // measure view2 for future re-calcs
        measureView2Width();
        // show "chopped text"
        m_showingFullText = false;
        showLongText();
    }
    
    public void toggle(String more, String showLess) {
        m_showingFullText = !m_showingFullText;
        // update view2 string based on new show/hide state
        m_view2.setText(m_showingFullText ? showLess : more);
        // measure view2 for future re-calcs
        measureView2Width();
        showLongText();
    }
    
    private void measureView2Width() {
        // UNSPECIFIED measures view2 at its natural size, independent of its parent.
        int spec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        m_view2.measure(spec, spec);
        m_view2Width = m_view2.getMeasuredWidth();
        // record the height for padding layout, implied by m_view2's height
        m_view2Height = m_view2.getMeasuredHeight();
    }

    private void showLongText() {
        m_done = false;
        // set max lines
        setMaxLines(m_showingFullText ? 65536 : m_maxLines);
        setText(m_fullText);
    }
 
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        // m_done limits checkLayout to once per showLongText(). The setText in the truncation path
        // does not reset it, so it cannot re-trigger itself.
        if (!m_done) {
            m_done = true;
            checkLayout();
        }
 
    }
     
    private void checkLayout() {
        Layout lay = getLayout();
        // There is nothing to measure before the first layout or setup().
        if (lay == null || m_fullText == null) {
            return;
        }
        int lines = lay.getLineCount();
        
        if (m_showingFullText) {
            showTailingViewForFullText(lay, lines);
        } else {
            showTailingViewForConcisedText(lay, lines);
        }
    }
    
    private void showTailingViewForConcisedText(Layout lay, int numRows) {
        // clear any bottom padding left over from full text mode
        setPadding(0, 0, 0, 0);
        // if the text needs fewer rows than the maximum, hide the tailing view
        if (numRows < m_maxLines) {
            m_view2.setVisibility(View.GONE);
        } else {
            int curRow = m_maxLines - 1;
            int endPos = lay.getLineEnd(curRow);
            // The text ends within the allowed rows, so the trailing view is not needed.
            if (endPos >= m_fullText.length()) {
                // curRow is already the last row, tailing view should not be shown
                m_view2.setVisibility(View.GONE);
            } else {
                m_view2.setVisibility(View.VISIBLE);   
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)m_view2.getLayoutParams(); 
                // Right-aligns the trailing view within maxLineWidth. For example, a width of 1000
                // px and a 120 px view give leftMargin 880.
                lp2.leftMargin = m_maxLineWidth - m_view2Width;
                // Character offset on the last visible row just left of the trailing view.
                int idx = lay.getOffsetForHorizontal(curRow, lp2.leftMargin - 1);
                
                float lineWidth = lay.getLineWidth(curRow);
                
                // judge if the width of current line exceeds (total width - tailing view width)              
                if (lineWidth >= m_maxLineWidth - m_view2Width) {
                    // overlapping, truncate current row
                    String truncatedString = m_fullText.subSequence(0, idx - 2) + "...";
                    setText(truncatedString);
                }
            }
        }
    }

    private void showTailingViewForFullText(Layout lay, int numRows) {
        // place the tailing view relative to the last row
        int curRow = numRows - 1;
        float curLineWidth = lay.getLineWidth(curRow);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)m_view2.getLayoutParams();       
        
        // if current line has enough space for tailing view (left margin including), show the tailing view
        if (curLineWidth < m_maxLineWidth - m_view2Width) {
            setPadding(0, 0, 0, 0);
            lp2.leftMargin = (int)curLineWidth;    
        } else {
            // not enough space for the tailing view, show it in the next line
            setPadding(0, 0, 0, m_view2Height);
            lp2.leftMargin = 0;
        }
    }
}
