/*
 * Callback fired by PTAGradeAdapter each time a grade row's check state flips.
 */
package com.pelnonix.android.ypmobile.pta;

public interface PTAGradeSelectedListener {
    void onGradeStateChanged();
}
