/*
 * Single-method callback interface; implementers decide how to react to onFormTextChanged.
 */
package com.pelnonix.android.ypmobile.listeners;

public interface FormErrorTextListener {

    void onFormTextChanged();

}
