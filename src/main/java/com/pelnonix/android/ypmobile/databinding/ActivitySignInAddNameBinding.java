package com.pelnonix.android.ypmobile.databinding;

import android.widget.Button;

import com.pelnonix.android.ypmobile.view.YPEditTextView;

/**
 * Nothing here assigns these public fields; they start null.
 */
public final class ActivitySignInAddNameBinding {
  public Button signInAddNameContinueBtn;

  public YPEditTextView signInAddNameFirst;

  public YPEditTextView signInAddNameLast;
}
