package com.pelnonix.android.ypmobile.pta;

/**
 * One grade (team) a promotion can credit, and whether the user picked it.
 */
public class PTAGradeModel {
    private final String mName;
    private boolean mSelected;

    public PTAGradeModel(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
