/*
 * Shows a header line saying the menu search terms were found in some number of dishes, counted
 * from the snippet's MENU_TEXT array, and makes the menu button visible.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class MIPMenuSearchHeader extends LinearLayout {

    public MIPMenuSearchHeader(Context context) {
        super(context);
        init();
    }

    public MIPMenuSearchHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.mip_card_menu_search, this);
    }

    /**
     * The text is assembled as HTML and rendered through Html.fromHtml, so the terms appear bold,
     * colored and in curly quotes.
     */
    public void update(String menuSearchTerms, JSONObject menuSearchSnippet) {
        JSONArray menuTextList = menuSearchSnippet.optJSONArray("MENU_TEXT");
        TextView tv = (TextView) findViewById(R.id.mip_card_menu_search_text);
        StringBuilder sbTerms = new StringBuilder();
        sbTerms.append("<font color='#C83A14'><b>\u201C");
        sbTerms.append(menuSearchTerms);
        sbTerms.append("\u201D</b></font> found in <b>" + menuTextList.length());
        View menuButton = findViewById(R.id.mip_card_menu_search_button);
        menuButton.setVisibility(View.VISIBLE);
        // Exactly one entry reads as dish, while zero or more than one reads as dishes; for
        // example, 3 entries give found in 3 dishes.
        if (menuTextList.length() == 1) {
            sbTerms.append("</b> dish");
        } else {
            sbTerms.append("</b> dishes");
        }
        tv.setText(Html.fromHtml(sbTerms.toString()));
    }

}
