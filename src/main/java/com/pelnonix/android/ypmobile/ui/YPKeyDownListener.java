/*
 * Single-method callback that takes a key code and KeyEvent and returns a boolean.
 */
package com.pelnonix.android.ypmobile.ui;

import android.view.KeyEvent;

public interface YPKeyDownListener {
  boolean onKeyDown(int keyCode, KeyEvent event);
}
