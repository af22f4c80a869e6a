/*
 * Single-method callback interface; implementers decide what onButtonClose does.
 */
package com.pelnonix.android.ypmobile.listeners;

public interface ButtonClickListener {

    void onButtonClose();

}
